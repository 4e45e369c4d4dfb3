/*
 * Runs one registration on a worker thread. It builds the signed form body from the owner's device
 * info, posts it over HTTPS using the owner's bundled trust store, and takes the code from the Res
 * field of a JSON reply. When the request fails, a readable error body marks the device as
 * rejected in the local setting, while an unreadable one falls back to the locally saved code,
 * which is accepted only if verifyRegCodeLocal returns 0. A non-empty owner regCode at the end is
 * saved and reported as success; otherwise onRegisterFailure receives an error code and message.
 */
package com.soldalio.verificationlibrary;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterDeviceTask implements Runnable {
    final CiVerificationLib owner;
    RegisterDeviceTask(CiVerificationLib ci) {
        owner = ci;
    }
    @Override
    public void run() {
        int errCode = -3;
        int len = 0;
        try {
            // Waits one second before starting; an interrupt only cuts the wait short.
            Thread.sleep(1000, 0);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        String httpMsg = owner.prepareHttpData();
        if (httpMsg == null) {
            // prepareHttpData returns null when no id is set or the signature fails; -1 is the
            // value of ErrorCode_ConnectionFailure.
            owner.mRegListener.onRegisterFailure(-1, "Invalid device info");
            return;
        }
        URL url;
        try {
            url = new URL(owner.mUriReg);
        }
        catch (MalformedURLException ex) {
            ex.printStackTrace();
            owner.mRegListener.onRegisterFailure(-1, "Invalid server address");
            return;
        }
        // Result used when the server gave no error body
        int fallbackCode = 0;
        String errString = null;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection)url.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
                // Each check is delegated to the default hostname verifier, so host names are
                // checked as usual while the socket factory is replaced.
                httpsConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
                // A null context fails the whole registration instead of falling back to the
                // platform trust store; the return still runs the finally block, which
                // disconnects.
                SSLContext context = owner.createSSLSocketContext();
                if (context == null) {
                    owner.mRegListener.onRegisterFailure(-1, "SSL failure");
                    return;
                }
                httpsConnection.setSSLSocketFactory(context.getSocketFactory());
            }
            urlConnection.setDoOutput(true);
            // The declared length is the string's char count while the writer encodes with the
            // default charset, so the two match only when every char encodes to one byte.
            urlConnection.setFixedLengthStreamingMode(httpMsg.length());
            OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
            out.write(httpMsg);
            out.flush();
            // An HTTP error status makes getInputStream throw IOException, which moves control to
            // the catch block that reads the error stream.
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            byte buffer[] = new byte[256];
            String strReceived = "";
            while (true) {
                try {
                    int read = in.read(buffer);
                    if (read <= 0) break;
                    strReceived += new String(buffer, 0, read);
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
                // A reply without Res throws JSONException, and that also records a rejected
                // registration in the local setting.
                owner.mDeviceInfo.regCode = new String(owner.processHttpMessage(jsonRes));
                errCode = 0;
                errString = null;
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                LocalRegCodeSetting setting = new LocalRegCodeSetting(owner, owner.mCtx);
                try {
                    setting.saveSetting(false, "");
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
                errString = "Unknown JSON error";
                errCode = -3;
            }
        }
        catch (IOException ex) {
            // Only the first read of the error body, at most 256 bytes, is used.
            InputStream in = new BufferedInputStream(urlConnection.getErrorStream());
            byte buffer[] = new byte[256];
            try {
                len = in.read(buffer);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                // No answer from server: fall back to the locally saved result
                LocalRegCodeSetting setting = new LocalRegCodeSetting(owner, owner.mCtx);
                // A saved positive result whose code passes native verification is reused with
                // fallbackCode 0. A saved negative result, or a saved code that fails
                // verification, gives -3. With no file, the exception message is used with -1.
                if (setting.isExist() && setting.isRegged()) {
                    String regCode = setting.getRegCode();
                    Log.w("Verify local reg code", regCode);
                    if (owner.verifyRegCodeLocal(regCode) == 0) {
                        owner.mDeviceInfo.regCode = regCode;
                        fallbackCode = 0;
                    }
                    else {
                        errString = "Invalid register code";
                        fallbackCode = -3;
                    }
                }
                else if (setting.isExist()) {
                    errString = "Register was rejected previously";
                    fallbackCode = -3;
                }
                else {
                    errString = ex.getMessage();
                    fallbackCode = -1;
                }
            }
            // Any non-empty error body counts as a rejection and errCode stays at its initial -3.
            // For example, {"ErrCode":"7","ErrString":"denied"} gives the message "7 denied"; a
            // body that is not such JSON gives the HTTP status and reason instead.
            if (len > 0) {
                Log.d("Http response", new String(buffer, 0, len));
                try {
                    JSONObject jsonRoot = new JSONObject(new String(buffer, 0, len));
                    errString = jsonRoot.getString("ErrCode") + " " + jsonRoot.getString("ErrString");
                }
                catch (JSONException jsonex) {
                    jsonex.printStackTrace();
                    errString = "Unknown server error";
                    try {
                        errString = Integer.toString(urlConnection.getResponseCode()) + " " + urlConnection.getResponseMessage();
                    }
                    catch (IOException iex) {}
                }
                LocalRegCodeSetting setting = new LocalRegCodeSetting(owner, owner.mCtx);
                try {
                    setting.saveSetting(false, "");
                }
                catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
            else
                errCode = fallbackCode;
        }
        finally {
            urlConnection.disconnect();
        }
        // This reads the shared regCode, so a code set by an earlier run on the same instance also
        // counts as success here.
        if (owner.mDeviceInfo.regCode != null && owner.mDeviceInfo.regCode.length() > 0) {
            LocalRegCodeSetting setting = new LocalRegCodeSetting(owner, owner.mCtx);
            try {
                setting.saveSetting(true, owner.mDeviceInfo.regCode);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            owner.mRegListener.onRegisterSuccess(owner.mDeviceInfo.regCode);
            return;
        }
        // A null or empty errString becomes "Unknown error", for example after a JSON parse
        // failure that left errString unset.
        String errMessage = errString == null || errString.length() == 0 ? "Unknown error" : errString;
        owner.mRegListener.onRegisterFailure(errCode, errMessage);
    }
}
