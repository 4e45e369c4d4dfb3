/*
 * A single shared Bridge finds one USB tuner by vendor and product ID, obtains permission, opens
 * it and claims the interface that has bulk IN endpoint 0x82. Vendor control transfers tune by
 * frequency, read lock, SNR, BER and field strength, and switch transport-stream reception on and
 * off. Data flows through a pool of 100 direct 16 KB buffers: TSDumpThread queues a UsbRequest for
 * each empty buffer and moves completed ones to a ready list, and ReadData hands the consumer the
 * index of the next ready buffer. Calls are expected in the order CheckDevice/Init, Tune,
 * StartTSData, repeated ReadData, StopTSData, then DeInit.
 */
package com.soldalio.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Bridge {

	private static final int DEVICE_VID = 0x4b4;
	private static final int DEVICE_PID = 0x1004;

	/**
	 * Address 0x82 has the IN direction bit 0x80 set on endpoint number 2; Init searches every
	 * interface for this address.
	 */
	private static final int EP2_IN = 0x82;
	private static final int EP2_OUT = 0x2;

	private static final String TAG = "Bridge";

	/**
	 * CheckDeviceID can only yield TUNER_TYPE_DVBT or TUNER_TYPE_ERROR for a device.
	 */
	public static final int TUNER_TYPE_ERROR = -1;
	public static final int TUNER_TYPE_DVBT = 0;
	public static final int TUNER_TYPE_ISDBT = 1;
	public static final int TUNER_TYPE_DVBT2 = 2;
	// retuner type
	private static int m_TunerType = TUNER_TYPE_ERROR;

	/**
	 * Created eagerly, so the first use of the class runs the constructor, which loads the native
	 * library and allocates all buffers.
	 */
	private static Bridge m_Instance = new Bridge();
	UsbDeviceConnection mConnection = null;

	private UsbDevice mDevice = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mEP2 = null;
	private boolean mInitializing = false;
	/**
	 * True only when the app holds USB permission for mDevice; set by CheckDevice and by the
	 * permission receiver.
	 */
	boolean mIsValidDevice = false;

	private boolean m_Attached = false;

	private static final String ACTION_USB_PERMISSION = "com.soldalio.USB_PERMISSION";
	/**
	 * Stores the grant result and then raises bCheckPermission, which ends the polling loop in
	 * Init.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				mIsValidDevice = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				bCheckPermission = true;
			}
		}
	};

	/**
	 * Standard bmRequestType values: 0x40 is a host-to-device vendor request to the device, 0xC0
	 * the device-to-host form used for every read.
	 */
	private static final int REQUEST_COMMAND_WRITE = 0x40;
	private static final int REQUEST_COMMAND_READ = 0xC0;
	private static final int GET_SIGNAL_SNR = 0xE8;
	private static final int GET_SIGNAL_BER = 0xE9;
	private static final int GET_SIGNAL_LOCKRESULT = 0xEA;
	private static final int SET_SIGNAL_BYFREQ = 0xFC;
	private static final int GET_FIELD_STRENGTH = 0xEB;
	private static final int GET_FW_VERSION = 0xED;
	private static final int GET_PRIVATE_ID = 0xEE;
	private static final int GET_MFR_STR = 0xf1;
	private static final int FIXED_VALUE = 0xfe;

	private static final int CON_TS_RECV_ON = 0xAB;
	private static final int CON_TS_RECV_OFF = 0xAC;
	private static final int CON_DEVICE_STANDBY_ON = 0xAE;
	private static final int CON_DEVICE_STANDBY_OFF = 0xAD;
	private static final int GET_DEMO_LOCKRESULT = 0xec;
	private static final int SET_SIGNAL_BYCH = 0xfd;

	private static final int FREQ_UNLOCK = 0x00;
	private static final int FREQ_LOCKED = 0x01;

	/**
	 * 100 buffers of 16384 bytes give 1,638,400 bytes of direct memory, allocated once and reused
	 * for every session.
	 */
	private static final int BUFFER_COUNT = 100;
	private static final int BUFFER_SIZE = 16 * 1024; // 16K
	/**
	 * Request i is bound to buffer i through its client data, so a completed request identifies
	 * its buffer by index.
	 */
	UsbRequest[] m_request;

	/**
	 * Volatile because the receiver writes it on another thread while Init polls it.
	 */
	volatile boolean bCheckPermission = false;

	public boolean isInitializing() {
		return mInitializing;
	}
	public boolean isValidDevice(){
		return mIsValidDevice;
	}
	/**
	 * Volatile because Tune writes it while the dump thread reads it to decide whether to queue
	 * transfers.
	 */
	volatile boolean mLockState = false;

	/**
	 * Synchronized lists because the dump thread and ReadData modify them concurrently;
	 * ResetBufferState starts every buffer in the empty list.
	 */
	List<ByteBuffer> m_EmptyList = Collections.synchronizedList(new LinkedList<>());
	List<ByteBuffer> m_ReadyList = Collections.synchronizedList(new LinkedList<>());
	/**
	 * Buffer last handed out by ReadData; the consumer keeps it until the next ReadData call
	 * returns it to the empty list.
	 */
	private ByteBuffer m_InUseBuffer = null;

	ByteBuffer[] m_DataBuffer;

	private TSDumpThread m_DumpThread = null;

	private int m_enablePidFilter;

	private String mStrOEMId;

	private Bridge() {
		m_enablePidFilter = 1;
		mStrOEMId = "HDIC DTMB";
		System.loadLibrary("CiUSBTuner");

		m_DataBuffer = new ByteBuffer[BUFFER_COUNT];

		for (int i = 0; i < m_DataBuffer.length; i++) {
			m_DataBuffer[i] = ByteBuffer.allocateDirect(BUFFER_SIZE);
		}
		m_request = new UsbRequest[BUFFER_COUNT];
		for (int i = 0; i < m_request.length; i++) {
			m_request[i] = new UsbRequest();
		}
	}

	public static Bridge getBridge() {
		return m_Instance;
	}

	/**
	 * Returns 0x7FFF for a null manager during initialization, TUNER_TYPE_DVBT while initializing
	 * or when a matching device is found, and TUNER_TYPE_ERROR when no attached device matches.
	 */
	public int CheckDevice(UsbManager usbmanager){
		int nRet = Bridge.TUNER_TYPE_ERROR;
		if (usbmanager == null && mInitializing){
			return 0x7FFF;
		}

		if (mInitializing)
		{
			Log.i(TAG, "Tuner is initializing... type: "+m_TunerType);
			return Bridge.TUNER_TYPE_DVBT;
		}

		if(usbmanager != null){
			HashMap<String, UsbDevice> deviceList = usbmanager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice device = deviceIterator.next();

				if (device == null) {
					continue;
				}

				// Overwritten for each device scanned, so a scan with no match leaves the type at
				// TUNER_TYPE_ERROR; the first match wins and ends the scan.
				m_TunerType = CheckDeviceID(device.getVendorId(), device.getProductId());
				if (m_TunerType != TUNER_TYPE_ERROR) {
					mDevice = device;
					if (usbmanager.hasPermission(mDevice)) {
						mIsValidDevice = true;
					} else {
						mIsValidDevice = false;
					}
					return Bridge.TUNER_TYPE_DVBT;
				}
			}
		}
		return nRet;
	}

	/**
	 * Only the single vid/pid pair maps to a tuner type; any other product from the same vendor is
	 * logged and rejected.
	 */
	private int CheckDeviceID(int vid, int pid) {
		int retDeviceType = TUNER_TYPE_ERROR;

		if (vid == DEVICE_VID) {
			switch (pid) {
			case DEVICE_PID:
				retDeviceType = TUNER_TYPE_DVBT;
				break;
			default:
				break;
			}
			Log.i(TAG, "vid: " + vid + " pid:" + pid);
		}

		return retDeviceType;
	}

	/**
	 * Synchronized with ReadData so the consumer never sees the lists halfway through a reset; the
	 * buffer held by the consumer is simply forgotten.
	 */
	final synchronized void ResetBufferState() {
		m_EmptyList.clear();
		m_ReadyList.clear();
		m_InUseBuffer = null;
		for (int nIndex = 0; nIndex < m_DataBuffer.length; nIndex++) {
			m_EmptyList.add(m_DataBuffer[nIndex]);
		}
	}

	/**
	 * Asks the dump thread to exit (waiting up to 500 ms) before touching the connection; the rest
	 * runs only when checkInit passes, and it returns false otherwise.
	 */
	public boolean DeInit() {
		boolean bRet = false;

		Log.i(TAG, "DeInit");

		if ( m_DumpThread != null)
		{
			m_DumpThread.ExitDump();
			m_DumpThread = null;
		}
		if (checkInit()){
			if (mConnection != null)
			{
				mConnection.close();
			}
			mEP2 = null;
			mInterface = null;
			mConnection = null;
			int i ;
			for (i = 0; i < m_request.length; i++)
			{
				// Each request is cancelled and untagged before being closed.
				m_request[i].cancel();
				m_request[i].setClientData(null);
				m_request[i].close();
			}
			NDeInitLibrary();
			mIsValidDevice = false;
			m_Attached = false;
			m_TunerType = TUNER_TYPE_ERROR;
			bRet = true;
		}
		return bRet;
	}

	public String GetDriverVersion() {
		return null;
	}

	public int GetDeviceType() {

		return m_TunerType;
	}

	public int GetMaxBufferSize() {

		return BUFFER_SIZE;
	}

	public String getOEMId() {
		return mStrOEMId;
	}

	private void CheckOEMId(byte[] pbyOEM) {
	}

	/**
	 * Requires both a completed Init (m_Attached) and a recognised tuner type.
	 */
	private boolean checkInit() {
		boolean bRet = false;
		if (IsAttached() && m_TunerType != TUNER_TYPE_ERROR) {
			bRet = true;
		} else {
			Log.e(TAG, "Device not initialized!");
		}
		return bRet;
	}

	// verifies the checksum of the manufacturer string read from the tuner
	private boolean checkTunerAuthorize() {
		// A read of other than 16 bytes returns true; otherwise the first nCount bytes are XORed
		// together, XORed with byte 15 and compared with byte 14, e.g. nCount 3 and bytes 01 02 04
		// give 07, and with seed 10 byte 14 must be 17.
		boolean bRet = false;
		byte[] data = new byte[16];
		int nLen = mConnection.controlTransfer(REQUEST_COMMAND_READ, GET_MFR_STR,
				FIXED_VALUE, 0, data, data.length, 0);
		if (nLen != data.length) {
			Log.i(TAG, "GET_MFR_STR get bytes: " + nLen);
			Log.w(TAG, "Tuner can not be verified!");
			bRet = true;
		} else {
			for (int i = 0; i < data.length; i++) {
				Log.i(TAG, "MFR_STR[" + i + "]: " + data[i]);
			}
			byte[] head = new byte[6];
			System.arraycopy(data, 0, head, 0, head.length);
			byte nId = data[6];
			byte[] middle = new byte[3];
			System.arraycopy(data, 7, middle, 0, middle.length);
			byte nField10 = data[10];
			byte nField11 = data[11];
			byte nCount = data[12];
			byte nField13 = data[13];
			byte nChecksum = data[14];
			byte nSeed = data[15];
			// A count above 15 fails the check; a negative count skips the loop so only the seed
			// is compared.
			if (nCount <= 15) {
				byte nXor = 0;
				for (int i = 0; i < nCount; i++) {
					nXor ^= data[i];
				}
				byte nVerify = (byte) (nXor ^ nSeed);
				Log.i(TAG, "verify: " + nVerify);
				Log.i(TAG, "cheksum: " + nChecksum);
				if (nVerify == nChecksum) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * True when GetBer's decimal composite exceeds 80.
	 */
	private boolean GetBerErr() {
		int ber = GetBer();
		final int MAX_BER_ERR = 80;
		return ber > MAX_BER_ERR;
	}

	private boolean ClearPIDFilter() {

		return true;
	}

	/**
	 * The lock result is read once, immediately after the tune command; nRate is only logged.
	 */
	public boolean Tune(int nFreq, int nRate, int nAutoFilter) {
		boolean bRet = false;
		if (checkInit()) {
			mLockState = false;
			Log.i(TAG, "Tune: " + nFreq + "@" + nRate);
			byte[] freqBytes = new byte[4];
			// The value is multiplied by 1000 and sent big-endian, e.g. 474000 becomes 474,000,000
			// = 0x1C40AA80, sent as 1C 40 AA 80; the product must fit in an int.
			int nFreqKHZ = nFreq * 1000;
			freqBytes[0] = (byte) (nFreqKHZ >> 24);
			freqBytes[1] = (byte) (nFreqKHZ >> 16);
			freqBytes[2] = (byte) (nFreqKHZ >> 8);
			freqBytes[3] = (byte) nFreqKHZ;
			mConnection.controlTransfer(REQUEST_COMMAND_WRITE,
					SET_SIGNAL_BYFREQ, FIXED_VALUE, 0, freqBytes, 4, 0);
			// get the signal info form device.
			byte[] data = new byte[1];
			// Transfer results are not checked, so a failed read leaves data[0] at zero, which
			// counts as unlocked; any nonzero byte means locked.
			mConnection.controlTransfer(REQUEST_COMMAND_READ,
					GET_SIGNAL_LOCKRESULT, FIXED_VALUE, 0, data, 1, 0);
			Log.i(TAG, "Tune Status: " + nFreq + "@" + nRate + "==" + data[0]);
			if (data[0] == FREQ_UNLOCK) {
				mLockState = false;
			} else {
				mLockState = true;
			}

			bRet = mLockState;
		}
		return bRet;
	}

	/**
	 * Closes the connection, requests and native library through DeInit before clearing
	 * m_Attached.
	 */
	public void SetDetach() {
		Log.i(TAG, "SetDetach");
		DeInit();
		m_Attached = false;
	}

	/**
	 * Reports the bucketed value from GetStrength, not a separate measurement.
	 */
	public int GetSignalQuality() {
		return GetStrength();
	}

	/**
	 * Only the first of the two bytes read is returned, as a signed value from -128 to 127.
	 */
	public int GetSnr() {
		byte[] data = new byte[2];
		mConnection.controlTransfer(REQUEST_COMMAND_READ, GET_SIGNAL_SNR,
				FIXED_VALUE, 0, data, data.length, 0);
		return data[0];
	}

	/**
	 * The three bytes act as base-100 digits, e.g. 0, 1, 23 gives 123; bytes are signed, so values
	 * above 127 contribute negatively.
	 */
	public int GetBer() {
		byte[] data = new byte[3];
		mConnection.controlTransfer(REQUEST_COMMAND_READ, GET_SIGNAL_BER,
				FIXED_VALUE, 0, data, data.length, 0);
		return data[0] * 10000 + data[1] * 100 + data[2];
	}

	public int GetStrength() {
		int nQuality = -1;

		// get the signal info form device.
		byte[] data = new byte[4];
		mConnection.controlTransfer(REQUEST_COMMAND_READ, GET_FIELD_STRENGTH,
				FIXED_VALUE, 0, data, data.length, 0);
		// Bytes form a big-endian 32-bit integer, then map to buckets, e.g. 35 gives 80 and 12
		// gives 40; zero or negative gives -1.
		int nStrength = ((data[0] << 24) + ((data[1] & 0xFF) << 16) + ((data[2] & 0xFF) << 8) + (data[3] & 0xFF));
		if (nStrength > 40) {
			nQuality = 100;
		} else if (nStrength > 30) {
			nQuality = 80;
		} else if (nStrength > 15) {
			nQuality = 60;
		} else if (nStrength > 10) {
			nQuality = 40;
		} else if (nStrength > 0) {
			nQuality = 20;
		}

		return nQuality;
	}

	public long GetT2PlpNumbers(int[] pnBuff) {
		return 0;
	}

	public String GetExtraData() {
		return "";
	}

	/**
	 * Blocks the caller until permission is answered, then opens the device, finds the endpoint,
	 * starts the native library and an idle dump thread.
	 */
	public boolean Init(UsbManager usbManager, Context context,int nStreamType, int nStreamID) {
		boolean bRet = false;
		Log.i(TAG, "Start Init Tuner");
		if (CheckDevice(usbManager) == TUNER_TYPE_DVBT) {
			if (mDevice == null) {
				Log.i(TAG, "Can not find device");
			} else {
				if (!mIsValidDevice) {
					PendingIntent permissionIntent = PendingIntent.getBroadcast(
							context, 0, new Intent(ACTION_USB_PERMISSION), 0);
					// register a broadcast receiver to get usb permission
					IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
					context.registerReceiver(mUsbReceiver, filter);
					usbManager.requestPermission(mDevice, permissionIntent);
					bCheckPermission = false;
					// Polls every 100 ms; only the permission broadcast ends this loop.
					while (!bCheckPermission){					
						Log.i(TAG, "wait for permission");
						//pause until get permission mDevice
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					context.unregisterReceiver(mUsbReceiver);
				}
				if (mIsValidDevice) {
					// Set before opening so concurrent CheckDevice calls get the early answers.
					mInitializing = true;
					mConnection = usbManager.openDevice(mDevice);
					if (mConnection == null) {
						Log.i(TAG, "Init Tuner failed!");
						mInitializing = false;
					} else {
						final int countIntf = mDevice.getInterfaceCount();
						Log.i(TAG, "countIntf: "+countIntf);
						// Every interface holding endpoint 0x82 is claimed with force, detaching
						// any kernel driver; mInterface is left at the last interface examined.
						for (int nIndex = 0; nIndex < countIntf; nIndex++) {
							mInterface = mDevice.getInterface(nIndex);
							Log.i(TAG, "mInterface: "+mInterface);
							if (mInterface != null) {

								for (int nIndex1 = 0; nIndex1 < mInterface
										.getEndpointCount(); nIndex1++) {
									int nAddress = mInterface.getEndpoint(
											nIndex1).getAddress();
									Log.i(TAG, "EP Address: "+nAddress);
									if (nAddress == EP2_IN) {
										mEP2 = mInterface.getEndpoint(nIndex1);
										mConnection.claimInterface(mInterface, true);
										Log.i(TAG, "EP2 BufferSize "+mEP2.getMaxPacketSize());
									}
								}
							}
						}
						if (mInterface != null && mEP2 != null)
						{
							// The native side receives the same buffer array whose indices
							// ReadData returns.
							NInitLibrary(this, m_DataBuffer);
							for (int i = 0; i < m_request.length; i++) {
								m_request[i].initialize(mConnection, mEP2);
								m_request[i].setClientData(m_DataBuffer[i]);
							}

							ClearPIDFilter();
							
							// Set before the thread starts so checkInit passes for StartTSData;
							// the thread starts stopped and waits for StartDump.
							m_Attached = true;
							mInitializing = false;
							m_DumpThread = new TSDumpThread(this);
							m_DumpThread.start();
							
							Log.i(TAG, "Init Tuner OK!");
							bRet = true;
						} else
						{
							Log.i(TAG, "Can not get EndPoint!");
							mInitializing = false;
						}
					}
				} else {
					Log.i(TAG, "no permission");
				}
			}
		}
		return bRet;
	}

	public boolean SetPIDFilter(int[] pPIDs) {
		boolean bRet = false;
		if (checkInit()) {
			bRet = true;
		}
		return bRet;
	}

	public boolean IsAttached() {

		return m_Attached;
	}

	/**
	 * Returns the previous buffer to the empty list, then returns the index of the oldest ready
	 * buffer, or -1 when none is ready, e.g. with buffer 3 ready it returns 3 and recycles buffer
	 * 3 on the following call.
	 */
	public synchronized int ReadData() {
		if (m_InUseBuffer != null) {
			for (int i = 0; i < m_DataBuffer.length; i++) {
				if (m_InUseBuffer == m_DataBuffer[i]) {
					m_EmptyList.add(m_InUseBuffer);
					m_InUseBuffer = null;
				}
			}
			// A held reference that is not one of the pool buffers is dropped and the call returns
			// -1.
			if (m_InUseBuffer != null) {
				m_InUseBuffer = null;
				return -1;
			}
		}

		if (m_ReadyList.size() != 0) {
			m_InUseBuffer = m_ReadyList.remove(0);
			for (int i = 0; i < m_DataBuffer.length; i++) {
				if (m_InUseBuffer == m_DataBuffer[i]) {
					return i;
				}
			}
		}
		return -1;

	}

	public void PowerOff() {
		return;
	}

	public void PowerOn() {
		return;
	}

	/**
	 * Requires a lock from the last Tune; the device is told to send data before the dump thread
	 * is woken.
	 */
	public boolean StartTSData() {
		boolean bRet = false;

		Log.i(TAG, "StartTSData");
		if (checkInit()) {

			if (CheckLock()) {
				mConnection.controlTransfer(REQUEST_COMMAND_WRITE,
						CON_TS_RECV_ON, FIXED_VALUE, 0, null, 0, 0);
				m_DumpThread.StartDump();
				bRet = true;
			} else {
				Log.i(TAG, "Not locked");
			}
		}
		return bRet;
	}

	public boolean StopTSData() {
		boolean bRet = false;

		Log.i(TAG, "StopTSData");

		// Stops the dump thread first, waiting up to 500 ms, then turns reception off only when
		// initialized.
		if (m_DumpThread != null)
			m_DumpThread.StopDump();
		if (checkInit()) {
			ClearPIDFilter();
			mConnection.controlTransfer(REQUEST_COMMAND_WRITE,
					CON_TS_RECV_OFF, FIXED_VALUE, 0, null, 0, 0);
			bRet = true;
		}
		return bRet;
	}

	public boolean CheckLock() {
		return mLockState;
	}

	public int SetEnablePidFilter(int nFlag) {
		m_enablePidFilter = nFlag;
		return m_enablePidFilter;
	}

	private int nReadDataCount = 0;
	private long lReadTick = System.currentTimeMillis();
	private int mReadSize = BUFFER_SIZE;

	/**
	 * Sizes above BUFFER_SIZE return -1 and keep the old value; any other value, zero or negative
	 * included, is stored and echoed back.
	 */
	public int SetReadSize(int nSize) {
		int nRet = nSize;
		if (nSize > BUFFER_SIZE) {
			nRet = -1;
		} else {
			Log.i(TAG, "Set Read Data Size: " + nSize);
			mReadSize = nSize;
		}
		return nRet;
	}

	private static native int NInitLibrary(Bridge bridge,
			ByteBuffer[] recvDataBfr);

	private static native int NDeInitLibrary();

	/**
	 * Runs the transfer loop: sleeps on m_StartDataSync while stopped, then repeatedly queues
	 * empty buffers and moves completed ones to the ready list until stopped or told to exit.
	 */
	class TSDumpThread extends Thread  {
		final Bridge bridge;
		TSDumpThread(Bridge b) {
			bridge = b;
		}
		private volatile boolean m_fExitDumpThread = false;
		private volatile boolean m_fStopDump = true;
		private Object m_StartDataSync = new Object();
		private Object m_StopDataSync = new Object();
		private Object m_ThreadExitSync = new Object();
		/**
		 * Set at each start so the first buffer completed after a restart is recycled rather than
		 * delivered.
		 */
		private boolean m_fDropFrame = false;
		
		private int nDataCount = 0;
		private long lTick = System.currentTimeMillis();

		/**
		 * Matches by identity, so only the pool's own buffers get an index; anything else gives
		 * -1.
		 */
		private	int getBufferIndex(ByteBuffer bfr) {
			for (int nIndex = 0; nIndex < bridge.m_DataBuffer.length; nIndex++) {
				if (bfr == bridge.m_DataBuffer[nIndex])
					return nIndex;
			}
			return -1;
		}
		
		/**
		 * An idle thread is woken through the start monitor, a running one is stopped first; then
		 * waits up to 500 ms for run to signal its exit.
		 */
		public void ExitDump() {
			m_fExitDumpThread = true;
			if(m_fStopDump)
			{
				synchronized (m_StartDataSync) {
					m_StartDataSync.notify();
				}
			}
			else
				StopDump();
			synchronized (m_ThreadExitSync) {
				try {
					m_ThreadExitSync.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void StartDump()
		{
			synchronized (m_StartDataSync) {
				
				m_fStopDump  = false;
				m_StartDataSync.notify();
			}
		}
		
		/**
		 * Does nothing when already stopped; otherwise waits up to 500 ms for the run loop to
		 * acknowledge through m_StopDataSync.
		 */
		public void StopDump() {
			if (!m_fStopDump)
			{
				m_fStopDump = true;
				synchronized (m_StopDataSync)
				{
					try {
						m_StopDataSync.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Any interrupt ends the thread but still signals m_ThreadExitSync.
		 */
		@Override
		public void run() {
		
			// Counts requests queued but not yet returned by requestWait; it survives stop and
			// restart.
			int nRequestCount = 0;
			UsbRequest request;
			try {
				while (!m_fExitDumpThread) {
					synchronized (m_StartDataSync)
					{
						if (m_fStopDump && !m_fExitDumpThread)
						{
							m_StartDataSync.wait();
						}
					}
					// Collects requests still outstanding from the previous session before the
					// reset, so no queued buffer is also placed in the empty list.
					while (!m_fStopDump && nRequestCount != 0) {
						request = bridge.mConnection.requestWait();
						if(request != null && getBufferIndex((ByteBuffer) request.getClientData())!= -1){
							nRequestCount --;
						}
					}
					m_fDropFrame = true;
					
					bridge.ResetBufferState();					
					while (!m_fStopDump) {
						// While unlocked, the thread polls every 10 ms without queueing transfers.
						if (bridge.mLockState)
						{
							// Each empty buffer is queued for the full BUFFER_SIZE on the request
							// with its own index.
							while (!m_fStopDump && !bridge.m_EmptyList.isEmpty()) {
								ByteBuffer buffer = bridge.m_EmptyList.remove(0);
								if (buffer == null)
									break;
								int ndx = getBufferIndex(buffer);
								if(ndx != -1)
								{
									bridge.m_request[ndx].queue(buffer, BUFFER_SIZE);
									nRequestCount++;
								}
							}

							// With nothing outstanding, every buffer is ready or held by the
							// consumer, so the thread waits 10 ms for ReadData to free one.
							if (nRequestCount == 0){
								Thread.sleep(10);
								continue;
							}
							// Waits for one completion from the pool, then leaves to queue any
							// buffers freed meanwhile.
							while (!m_fStopDump) {
								request = bridge.mConnection.requestWait();
								if (request != null) {
									ByteBuffer buffer = (ByteBuffer) request.getClientData();
									if (getBufferIndex(buffer) != -1) {
										nRequestCount--;
										if (m_fStopDump)
											break;
										if (m_fDropFrame)
										{
											m_fDropFrame = false;
											bridge.m_EmptyList.add(buffer);
											break;
										}
										bridge.m_ReadyList.add(buffer);
										// Adds the buffer capacity, not the number of bytes
										// actually transferred.
										nDataCount += buffer.capacity();
										break;
									}
								}
							}
						}
						else
						{
							Thread.sleep(10);
						}
					}
					// Wakes a StopDump caller waiting on this monitor.
					synchronized (m_StopDataSync)
					{
						m_StopDataSync.notify();
					}
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			synchronized (m_ThreadExitSync)
			{
				m_ThreadExitSync.notify();
			}
		}
	}

}
