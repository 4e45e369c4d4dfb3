/*
 * Checks a registration code online on a worker thread. It puts the device ids and the code into
 * the query string of the verify address, reads a JSON reply, and reports success only when Res is
 * "ok" or "0", ignoring case. Every other outcome after a request, including a parse error or an
 * HTTP error status, ends in onVerifyFailure with code -3. A device info with none of the six ids
 * set gets -1 with no request made. The listener is read from the owner when the result is
 * reported, not captured at start.
 */
package com.soldalio.verificationlibrary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class VerifyOnlineTask implements Runnable {
    final CiVerificationLib owner;
    VerifyOnlineTask(CiVerificationLib ci, String regCode) {
        owner = ci;
        this.regCode = regCode;
    }
    @Override
    public void run() {
        try {
            // Waits one second first; an interrupt only cuts the wait short.
            Thread.sleep(1000, 0);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        // Same emptiness rule as prepareHttpData: model and cpuSerial alone do not count.
        if (owner.mDeviceInfo.oemId.length() <= 0 && owner.mDeviceInfo.dongleId.length() <= 0
                && owner.mDeviceInfo.deviceId.length() <= 0 && owner.mDeviceInfo.serialNum.length() <= 0
                && owner.mDeviceInfo.macAddr.length() <= 0 && owner.mDeviceInfo.androidId.length() <= 0)
            owner.mVerifyListener.onVerifyFailure(-1, "Invalid device info");
        else {
            // Builds, for example, the verify address followed by
            // "ver=1.0&device_id=<encoded>&reg_code=<code>". The oem id is sent under the name
            // "oem" here, while registration sends it as "track_id". Model, CPU serial, signature
            // and time are not sent.
            String httpUri = (owner.mUriVerify + "ver=" + String.valueOf(owner.mDeviceInfo.deviceVersionMajor)) + "." + String.valueOf(owner.mDeviceInfo.deviceVersionMinor);
            if (owner.mDeviceInfo.oemId.length() > 0) {
                httpUri += "&";
                httpUri += "oem=" + owner.processLocalString(owner.mDeviceInfo.oemId);
            }
            if (owner.mDeviceInfo.dongleId.length() > 0) {
                httpUri += "&";
                httpUri += "dongle=" + owner.processLocalString(owner.mDeviceInfo.dongleId);
            }
            if (owner.mDeviceInfo.deviceId.length() > 0) {
                httpUri += "&";
                httpUri += "device_id=" + owner.processLocalString(owner.mDeviceInfo.deviceId);
            }
            if (owner.mDeviceInfo.serialNum.length() > 0) {
                httpUri += "&";
                httpUri += "serial_num=" + owner.processLocalString(owner.mDeviceInfo.serialNum);
            }
            if (owner.mDeviceInfo.macAddr.length() > 0) {
                httpUri += "&";
                httpUri += "mac_addr=" + owner.processLocalString(owner.mDeviceInfo.macAddr);
            }
            if (owner.mDeviceInfo.androidId.length() > 0) {
                httpUri += "&";
                httpUri += "android_id=" + owner.processLocalString(owner.mDeviceInfo.androidId);
            }
            httpUri += "&";
            // The code is appended as given and does not pass through processLocalString.
            httpUri = httpUri + "reg_code=" + regCode;
            URL url = null;
            try {
                url = new URL(httpUri);
            }
            catch (MalformedURLException ex) {
                ex.printStackTrace();
            }
            String errString = null;
            String errCode = null;
            boolean isReged = false;
            HttpURLConnection urlConnection = null;
            try {
                // No custom socket factory is set here, so an HTTPS address is checked against the
                // platform's default trust store, unlike registration.
                urlConnection = (HttpURLConnection)url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setChunkedStreamingMode(0);
                // An HTTP error status makes getInputStream throw IOException, which leads to the
                // error-stream branch below.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                byte buffer[] = new byte[256];
                String strReceived = "";
                while (true) {
                    try {
                        int len = 0;
                        len = in.read(buffer);
                        if (len <= 0) break;
                        strReceived += new String(buffer, 0, len);
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                Log.d("Http response", strReceived);
                try {
                    JSONObject jsonRoot = new JSONObject(strReceived);
                    String jsonRes = jsonRoot.getString("Res");
                    // For example, {"Res":"OK"} passes, while {"Res":"1"} sets isReged false with
                    // no error text, which gives the message "Reg code mismatched".
                    if (jsonRes.compareToIgnoreCase("ok") == 0 || jsonRes.compareToIgnoreCase("0") == 0)
                        isReged = true;
                    else {
                        isReged = false;
                    }
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                    errString = "Unknown JSON error";
                    // errCode here is text that only goes into the message; the listener still
                    // receives -3.
                    errCode = "-1";
                }
            }
            catch (IOException ex) {
                InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
                byte buffer[] = new byte[256];
                int len = 0;
                try {
                    // Only the first read of the error body, at most 256 bytes, is parsed.
                    len = in.read(buffer);
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                    errString = "Unknown urlConnection error";
                    errCode = "-1";
                }
                if (len > 0) {
                    Log.d("Http response", new String(buffer, 0, len));
                    try {
                        JSONObject jsonRoot = new JSONObject(new String(buffer, 0, len));
                        // A body missing either key throws here, and the message becomes the HTTP
                        // status and reason instead.
                        errString = jsonRoot.getString("ErrString");
                        errCode = jsonRoot.getString("ErrCode");
                        Log.d("ErrCode", errCode);
                        Log.d("ErrString", errString);
                    }
                    catch (JSONException jsonex) {
                        jsonex.printStackTrace();
                        errString = "Unknown internal error";
                        try {
                            errString = Integer.toString(urlConnection.getResponseCode()) + " " + urlConnection.getResponseMessage();
                        }
                        catch (IOException iex) {}
                    }
                }
            }
            finally {
                urlConnection.disconnect();
            }
            // The message is built from a leading space plus the code and the text, so errCode "5"
            // and errString "expired" give " 5 expired". With neither set, it becomes "Reg code
            // mismatched".
            if (!isReged) {
                String errMessage = "";
                if (errCode != null && errCode.length() > 0)
                    errMessage = errMessage + " " + errCode;
                if (errString != null && errString.length() > 0)
                    errMessage = errMessage + " " + errString;
                if (errMessage.length() == 0)
                    errMessage = "Reg code mismatched";
                owner.mVerifyListener.onVerifyFailure(-3, errMessage);
            }
            else
                owner.mVerifyListener.onVerifySuccess(regCode);
        }
    }
    /**
     * Returned unchanged to onVerifySuccess.
     */
    final String regCode;
}
