/*
 * Collects identifiers of the Android device into one shared DeviceInfo, turns them into a signed
 * form body for registration, and checks registration codes either through native code or by
 * starting background tasks that talk to the registration service. The constructor that takes a
 * context fills the device info at once. setOemId and setDongleId can then add caller-supplied ids
 * before registerDeviceAsync or verifyRegCodeOnlineAsync is called. Each async call stores its
 * listener in a field that the started task reads later, so an instance holds one registration
 * listener and one verify listener at a time. Network work runs on new plain threads, and listener
 * callbacks are made from those threads.
 */
package com.soldalio.verificationlibrary;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CiVerificationLib 
{
	/**
	 * Holds the identifiers that are sent to the service and passed to the native signature and
	 * verification calls. Every string field starts empty rather than null, and the length checks
	 * in prepareHttpData and VerifyOnlineTask rely on that.
	 */
	public class DeviceInfo
	{	
		public DeviceInfo()
		{
		}
		
		/**
		 * Sent as the ver parameter; 1 and 0 give "ver=1.0".
		 */
		public final int deviceVersionMajor = 1;
		public final int deviceVersionMinor = 0;

		public String	oemId = "";
        public String   dongleId = "";
		public String	deviceId = "";
		public String	serialNum = "";
		public String	macAddr = "";
		public String	androidId = "";
		public String	model = "";
		public String	cpuSerial = "";
		/**
		 * Filled by prepareHttpData from genSignature's output, and time is stamped just before
		 * that call, so the info passed to the native code carries the same time value that is
		 * sent.
		 */
		public String	signature = "";
		public String   time = "";	// String of System.currentTimeMillis()
		/**
		 * Set by RegisterDeviceTask from the service reply, or from a locally saved code that
		 * passed verifyRegCodeLocal; a non-empty value is what makes that task report success.
		 */
		public String   regCode = "";
	}

	// Send device info to server for recording.

	public static abstract class RegisterListener {
		public RegisterListener() {}

		/**
		 * Called on the worker thread started by registerDeviceAsync, not on the caller's thread.
		 */
		public abstract void onRegisterSuccess(String regCode);
		// errorCode refers to the "ErrorCode_" definitions
		public abstract void onRegisterFailure(int errorCode, String errorMessage);
	}
	/**
	 * Written by registerDeviceAsync and read by RegisterDeviceTask only when it reports, so a
	 * second registration started before the first finishes replaces the listener that the first
	 * task will call.
	 */
	CiVerificationLib.RegisterListener mRegListener;

	// Let server to verify reg code with device info.
	public static abstract class VerifyListener {
		public VerifyListener() {}

		public abstract void onVerifySuccess(String regCode);
		// errorCode refers to the "ErrorCode_" definitions
		public abstract void onVerifyFailure(int errorCode, String errorMessage);
	}
	/**
	 * Written by verifyRegCodeOnlineAsync and read by VerifyOnlineTask when it reports, with the
	 * same replacement behaviour as mRegListener.
	 */
	CiVerificationLib.VerifyListener mVerifyListener;

	static {
		// Runs once, when the class is first initialized; if the library cannot be loaded, the
		// class cannot be initialized and none of the native methods below are usable.
		System.loadLibrary("civerification");
	}

	/**
	 * Returns raw signature bytes for the given info, or null, which prepareHttpData treats as
	 * failure and answers with a null body.
	 */
	public native byte [] genSignature(CiVerificationLib.DeviceInfo devInfo);
	private native int verifyRegCode(CiVerificationLib.DeviceInfo devInfo, String regCode);
	private native byte [] getCpuInfo();

	/**
	 * The tasks pass the same values as literals: -1 for ConnectionFailure and -3 for
	 * InvalidRegResult.
	 */
	static final public int ErrorCode_OK						= 0;
	static final public int ErrorCode_ConnectionFailure			= -1;
	static final public int ErrorCode_JasonFailure				= -2;
	static final public int ErrorCode_InvalidRegResult			= -3;

	/**
	 * Of these, this class itself sets only ErrorCode_Verify_BadArgument; any other value from
	 * verifyRegCodeLocal is whatever the native verifyRegCode returns.
	 */
	static final public int ErrorCode_Verify_RegCodeMismatch	= -11;
	static final public int ErrorCode_Verify_BadArgument		= -12;
	static final public int ErrorCode_Verify_UnknownDigestVersion = -13;
	static final public int ErrorCode_Verify_UnknownDeviceInfoVersion = -14;

	// Returns version of this library(major).(minor).
	public String libVersion()
	{
		return String.valueOf(mLibVersionMajor) + "." + String.valueOf(mLibVersionMinor);
	}
	// Devices send message to server.
	private final String mServerUri = "https://server.example:9090/lcservice";
	String mUriReg = "https://server.example:9090/lcservice/v1/keymgr/regdevice";
	/**
	 * Ends in "?" so that VerifyOnlineTask can append "ver=..." directly as the first query
	 * parameter.
	 */
	String mUriVerify = "https://server.example:9090/lcservice/v1/keymgr/verifyreg?";

	/**
	 * While this is true, processLocalString encodes every outgoing id. Because mEnableDecoding is
	 * false, processHttpMessage uses the reply's Res text as plain bytes.
	 */
	private final boolean mEnableEncoding = true;
	private final boolean mEnableDecoding = false;

	private final int mLibVersionMajor = 1;
	private final int mLibVersionMinor = 0;
	/**
	 * Checks a code against the current device info in native code, with no network access.
	 * Returns ErrorCode_Verify_BadArgument for null or empty input and otherwise whatever
	 * verifyRegCode returns; RegisterDeviceTask accepts a code only when this is 0.
	 */
	public int verifyRegCodeLocal(String regCode)
	{
		int result = CiVerificationLib.ErrorCode_OK;

		if (regCode == null || regCode.length() <= 0)
		{
			result = CiVerificationLib.ErrorCode_Verify_BadArgument;
		}
		else
		{
			result = verifyRegCode(mDeviceInfo, regCode);
		}

		return result;
	}
	
	/**
	 * Returns false without starting anything when the code is null or empty or the listener is
	 * null. Otherwise it starts a VerifyOnlineTask thread and returns true, and the outcome
	 * arrives later through the listener.
	 */
	@Deprecated
	public boolean verifyRegCodeOnlineAsync(String regCode, CiVerificationLib.VerifyListener listener)
	{
		boolean result = false;
		if (regCode == null || regCode.length() <= 0)
		{
			result = false;
		}
		else if (listener == null)
		{
			result = false;
		}
		else
		{
			// Must be stored before the thread starts, because the task reads the listener from
			// this field rather than keeping its own copy.
			mVerifyListener = listener;
			(new Thread(new VerifyOnlineTask(this, regCode))).start();
			result = true;
		}

		return result;
	}
	/**
	 * Returns the shared instance itself, so changes made later by refreshDeviceInfo and
	 * prepareHttpData are visible through it.
	 */
	public DeviceInfo getDeviceInfo()
	{
		return mDeviceInfo;
	}
	/**
	 * Created once per library instance, updated in place, and shared by every method and by both
	 * task types.
	 */
	DeviceInfo mDeviceInfo = new DeviceInfo();
	
	// Both system initialize and "refresh" call this function.
	public void refreshDeviceInfo()
	{
		// Without a context, as after the no-argument constructor, the telephony and Wi-Fi ids
		// keep their current values and only the build and CPU fields are filled.
		if (mCtx != null)
		{
			TelephonyManager tm = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId may return null, and null is turned into an empty string so that the
			// length checks elsewhere never meet null.
			mDeviceInfo.deviceId = tm.getDeviceId();
			if (mDeviceInfo.deviceId == null)
				mDeviceInfo.deviceId = "";
			
			WifiManager wifi = (WifiManager)mCtx.getSystemService(Context.WIFI_SERVICE);
			if (!wifi.isWifiEnabled())
			{
			}
			// macAddr is assigned only when the connection info reports a non-null address;
			// otherwise it keeps its earlier value, which starts empty.
			WifiInfo info = wifi.getConnectionInfo();
			if (info.getMacAddress() != null)
			{
				mDeviceInfo.macAddr = info.getMacAddress();
				if (mDeviceInfo.macAddr == null)
					mDeviceInfo.macAddr = "";
			}
		}
		
		mDeviceInfo.serialNum = android.os.Build.SERIAL != null ? android.os.Build.SERIAL : "";
		mDeviceInfo.androidId = android.provider.Settings.Secure.ANDROID_ID != null ? android.provider.Settings.Secure.ANDROID_ID : "";
		mDeviceInfo.model = android.os.Build.MODEL != null ? android.os.Build.MODEL : "";

		// Reset first so that a CPU report with no Serial line leaves the field empty instead of
		// stale.
		mDeviceInfo.cpuSerial = "";
		byte [] cpuInfo = getCpuInfo();
		if (cpuInfo != null)
		{
			// Each line is split on ":" and only lines with exactly two parts are used, so a value
			// containing another colon is skipped. The last line whose key equals Serial, ignoring
			// case, wins; for example "Serial : 00ab" gives cpuSerial "00ab".
			String strCpuInfo = new String(cpuInfo);
			BufferedReader reader = new BufferedReader(new StringReader(strCpuInfo));
			
			while(true)
			{
				String item = null;
				try
				{
					item = reader.readLine();
				}
				catch (IOException e)
				{
					// After a read error item stays null, so the null check below ends the loop.
					e.printStackTrace();
				}
				if (item == null)
					break;
				
				Log.d("CPU info", item);
				item = item.trim();
				StringTokenizer t = new StringTokenizer(item, ":");
				if (t.countTokens() == 2)
				{
					String id = t.nextToken().trim();
					String value = t.nextToken().trim();
					if (id.compareToIgnoreCase("Serial") == 0)
					{
						mDeviceInfo.cpuSerial = value;
					}
				}
			}
		}
	}
	
	Context mCtx = null;
	/**
	 * The context arrives as Object and is cast here, so an argument that is not a Context throws
	 * ClassCastException. The device info is filled immediately.
	 */
	public CiVerificationLib(Object ctx)
	{
		mCtx = (Context)ctx;
		Log.d("Edition", "productionJAR");
		Log.d("Server", mServerUri);
		refreshDeviceInfo();
	}
	/**
	 * Leaves mCtx null and the device info at its empty defaults. The tasks build
	 * LocalRegCodeSetting and the SSL context from mCtx, so those paths expect the constructor
	 * that takes a context.
	 */
	public CiVerificationLib()
	{
	}

	/**
	 * Null is stored as empty to keep DeviceInfo's strings non-null; setDongleId below follows the
	 * same rule.
	 */
	public void setOemId(String oemId)
	{
		if (oemId == null)
			mDeviceInfo.oemId = "";
		else
			mDeviceInfo.oemId = oemId;
	}
	public void setDongleId(String dongleId)
	{
		if (dongleId == null)
			mDeviceInfo.dongleId = "";
		else
			mDeviceInfo.dongleId = dongleId;
	}
	/**
	 * Returns null when none of the six ids from oemId to androidId is set (model and cpuSerial
	 * alone do not count) or when genSignature returns null. Otherwise it returns "ver=1.0"
	 * followed by each non-empty id as name=encoded value, joined by "&", for example
	 * "ver=1.0&device_id=...&sig=...&time=...".
	 */
	final String prepareHttpData()
	{
		String httpMsg = null;
		if (	   mDeviceInfo.oemId.length() <= 0 && mDeviceInfo.dongleId.length() <= 0
				&& mDeviceInfo.deviceId.length() <= 0 && mDeviceInfo.serialNum.length() <= 0 
				&& mDeviceInfo.macAddr.length() <= 0 && mDeviceInfo.androidId.length() <= 0)
		{
		}
		else
		{
			httpMsg = "ver=" + String.valueOf(mDeviceInfo.deviceVersionMajor) + "." + String.valueOf(mDeviceInfo.deviceVersionMinor);
			
			if (mDeviceInfo.oemId.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "track_id=" + processLocalString(mDeviceInfo.oemId);
			}
            if (mDeviceInfo.dongleId.length() > 0)
            {
                httpMsg += "&";
                httpMsg += "dongle=" + processLocalString(mDeviceInfo.dongleId);
            }
			if (mDeviceInfo.deviceId.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "device_id=" + processLocalString(mDeviceInfo.deviceId);
			}
			if (mDeviceInfo.serialNum.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "serial_num=" + processLocalString(mDeviceInfo.serialNum);
			}
			if (mDeviceInfo.macAddr.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "mac_addr=" + processLocalString(mDeviceInfo.macAddr);
			}
			if (mDeviceInfo.androidId.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "android_id=" + processLocalString(mDeviceInfo.androidId);
			}
			if (mDeviceInfo.model.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "device_model=" + processLocalString(mDeviceInfo.model);
			}
			if (mDeviceInfo.cpuSerial.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "cpu_serial=" + processLocalString(mDeviceInfo.cpuSerial);
			}
			
			// Signature
        	Calendar calendar = new GregorianCalendar();
        	// Milliseconds since the epoch as a decimal string. It is written into mDeviceInfo
        	// before genSignature runs so that the signed info and the sent time match.
        	mDeviceInfo.time = "" + calendar.getTime().getTime();

			byte [] encodedData = genSignature(mDeviceInfo);
			if (encodedData == null)
			{
				return null;
			}
			mDeviceInfo.signature = CiBase64.base64Encode(encodedData);

			// sig and time are appended only as a pair, and only when the encoded signature is
			// non-empty; the signature does not pass through processLocalString.
			if (mDeviceInfo.signature.length() > 0)
			{
				httpMsg += "&";
				httpMsg += "sig=" + mDeviceInfo.signature;

				httpMsg += "&";
				httpMsg += "time=" + mDeviceInfo.time;
			}
		}
		
		return httpMsg;
	}
	
	// Builds a TLS context trusting the certificates of the bundled key store.
	final SSLContext createSSLSocketContext()
	{
		// This is true for the literal used, so the key store and its password are looked up by
		// name through getRawID and getStringID rather than through the R class.
		boolean addJarPrefix = "productionJAR".toLowerCase().indexOf("jar") != -1 ? true : false;
		SSLContext context = null;
		KeyStore sslKs = null;
		try
		{
			sslKs = KeyStore.getInstance("BKS");
		}
		catch (KeyStoreException e1)
		{
			e1.printStackTrace();
			return null;
		}
		
		InputStream in = null;
		if (addJarPrefix)
		{
			// getIdentifier returns 0 when the app package has no raw resource of that name, and
			// in that case setup ends with null.
			int outRawId = getRawID(mCtx, "verification_lib_store");
			if (outRawId == 0)
			{
				return null;
			}
			in = mCtx.getResources().openRawResource(outRawId);
		}
		else
			in = mCtx.getResources().openRawResource(R.raw.verification_lib_store);
		
		try
		{
			if (addJarPrefix)
			{
				int outStringID = getStringID(mCtx, "verification_lib_store_pass");
				// The key store password is read from a string resource of the host app.
				sslKs.load(in, mCtx.getResources().getString(outStringID).toCharArray());
			}
			else
				sslKs.load(in, mCtx.getResources().getString(R.string.verification_lib_store_pass).toCharArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (CertificateException e)
		{
			e.printStackTrace();
			return null;
		}
		
		try
		{
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}

		String tmfAlg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = null;
		try
		{
			tmf = TrustManagerFactory.getInstance(tmfAlg);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}
		try
		{
			// Trust decisions use only the certificates in the loaded store, not the platform's
			// default trust anchors.
			tmf.init(sslKs);
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			return null;
		}

		try
		{
			context = SSLContext.getInstance("TLS");
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			return null;
		}
		try
		{
			// With no key managers, no client certificate is presented; with a null random source
			// the provider uses its default.
			context.init(null, tmf.getTrustManagers(), null);
		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
			context = null;
		}
        
        // Null on any failure, which RegisterDeviceTask reports as "SSL failure".
        return context;
	}
	
	private int getStringID(Context ctx, String id)
	{
		return ctx.getResources().getIdentifier(id, "string", ctx.getPackageName());
	}
	private int getRawID(Context ctx, String id)
	{
		return ctx.getResources().getIdentifier(id, "raw", ctx.getPackageName());
	}
	
	/**
	 * With decoding off, this returns the text's bytes in the platform default charset.
	 */
	final byte [] processHttpMessage(String data)
	{
		if (mEnableDecoding)
		{
			return CiBase64.base64Decode(data);
		}
		else
			return data.getBytes();
	}
	
	// Encrypt here if necessary.
	final String processLocalString(String data)
	{
		// When encoding is on, returns CiBase64.base64Encode applied to the string's
		// default-charset bytes.
		if (mEnableEncoding)
		{
			String encoded = CiBase64.base64Encode(data.getBytes());
			return encoded;
		}
		else
			return data;
	}

	/**
	 * Returns false only for a null listener. Otherwise it stores the listener and starts a
	 * RegisterDeviceTask thread, returning true before any network work happens.
	 */
	public boolean registerDeviceAsync(RegisterListener listener)
	{
		boolean result = true;
		
		if (listener == null)
		{
			result = false;
		}
		else
		{
			mRegListener = listener;
			
			// Started
			(new Thread(new RegisterDeviceTask(this))).start();
		}

		return result;
	}
}
