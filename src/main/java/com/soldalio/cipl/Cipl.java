/*
 * Wraps a native player manager reached through JNI, holding opaque handles in m_library and
 * m_manager, where 0 means none. Calls must follow the order loadLibrary, createManager, then the
 * methods that need a manager, and finally destroyManager and freeLibrary; any method called
 * without its handle returns CI_EUNEXPECTED instead of reaching native code. Native events reach
 * eventCallback and are forwarded to uiCallback either directly or through a queue drained by
 * NotifyThread. The "play" command is gated by an asynchronous device registration whose result is
 * written into CiVerificationResult by the RegisterListener callbacks.
 */
package com.soldalio.cipl;

import com.soldalio.verificationlibrary.CiVerificationLib;
import com.soldalio.verificationlibrary.CiVerificationLib.RegisterListener;

import java.util.concurrent.LinkedBlockingQueue;

public class Cipl extends RegisterListener implements CiplCallback {
    private native long NCreateManager(long library);
    private native int NCloseManager(long manager);
    private native long NLoadLibrary(String libname);
    private native int NFreeLibrary(long library);
    private native int NCreateSession(long manager, String session, int type);
    private native int NDestroySession(long manager, String session);
    private native int NDestroyManager(long manager);
    private native int NOpenManager(long manager, int flags, int escape);
    private native int NSetEventCallback(long manager, CiplCallback callback);
    private native int NSetWindow(long manager, String session, Object window);
    /**
     * This native takes the session before the manager, unlike the other session calls, so keep
     * that order at call sites.
     */
    private native int NSetDisplayWindow(String session, long manager,
        String display_mode, Object window);
    private native int NSetMgrEnv(long manager, String key, String value);
    private native String NGetMgrEnv(long manager, String key);
    private native String[] NExecute(long manager, String session, String cmd);

    /**
     * Tracks one device registration: checking is true while an async request is in flight,
     * verified becomes true once a callback has arrived, and resultPass decides whether play is
     * allowed.
     */
    private class CiVerificationResult {
        public CiVerificationResult(Cipl cipl, Object context) {
            m_cipl = cipl;
            verified = false;
            checking = false;
            resultPass = true;
            errorCode = 0;
            errorDescription = null;
            registerCode = null;
            oemid = null;
            m_verifylib = new CiVerificationLib(context);
            lastRegTick = 0;
        }

        public void setOemId(String oemId) {
            oemid = oemId;
            if (m_verifylib != null) {
                m_verifylib.setOemId(oemId);
            }
        }

        public void registerDeviceAsync(RegisterListener listener) {
            if (m_verifylib != null) {
                m_verifylib.registerDeviceAsync(listener);
            }
        }

        Cipl m_cipl;
        boolean verified;
        boolean checking;
        boolean resultPass;
        int errorCode;
        String errorDescription;
        String registerCode;
        String oemid;
        long lastRegTick;
        CiVerificationLib m_verifylib;
    }

    // Delivers events to the UI callback on a separate thread
    private class NotifyThread extends Thread {
        /**
         * Posted events are delivered one at a time, in the order they were posted, on this thread
         * rather than on the caller's thread.
         */
        public NotifyThread(Cipl cipl) {
            m_cipl = cipl;
        }

        public void postMessage(String[] event) {
            m_queue.offer(event);
        }

        /**
         * The flag is set before the interrupt so that take() wakes and the loop ends. Events
         * still queued at that point are dropped.
         */
        public void exit() {
            m_exit = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!m_exit) {
                String[] event;
                try {
                    event = m_queue.take();
                } catch (InterruptedException e) {
                    break;
                }
                // uiCallback is read for each event, so a callback replaced by setEventCallback
                // applies to later events. While it is null, events are discarded.
                CiplCallback callback = m_cipl.uiCallback;
                if (callback != null) {
                    callback.eventCallback(event);
                }
            }
        }

        private final Cipl m_cipl;
        private final LinkedBlockingQueue<String[]> m_queue = new LinkedBlockingQueue<String[]>();
        /**
         * volatile so that an exit requested from another thread is seen by the run loop.
         */
        private volatile boolean m_exit = false;
    }

    /**
     * Creates the result holder on first use. The OEM id is read from the licence only when a
     * manager exists. A new registration starts only if none is in flight, and the method returns
     * whether one was started.
     */
    private boolean startCheckAuthorization(Object context,
        String browserSession) {
        boolean asyncCall = false;
        String oemid = null;
        if (m_verifylib == null) {
            m_verifylib = new CiVerificationResult(this, context);
        }
        if (m_manager != 0) {
            oemid = getOEMId(browserSession);
        }
        if (m_verifylib != null && m_verifylib.checking == false) {
            m_verifylib.setOemId(oemid);
            m_verifylib.checking = true;
            m_verifylib.registerDeviceAsync(this);
            m_verifylib.lastRegTick = System.currentTimeMillis();
            asyncCall = true;
        }
        return asyncCall;
    }

    /**
     * Denies only after a finished check that failed. Before any result arrives, or while a check
     * is running, play is allowed.
     */
    private boolean checkAuthorization(String browserSession) {
        boolean rc = true;
        if (m_verifylib != null) {
            if (m_verifylib.verified && !m_verifylib.resultPass) {
                rc = false;
            }
        }
        return rc;
    }

    private native void NPrint(String msg);

    public static void printBlob(String blob) {
        (new CSplitBlob(blob)).print();
    }

    public static void printBlob(String blob, char esc) {
        (new CSplitBlob(blob, esc)).print();
    }

    /**
     * The stopped notifier is replaced by a fresh, unstarted thread so that a later openManager
     * can start it again. The manager handle is kept, so destroyManager is still needed.
     */
    public CiplError closeManager() {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            if (m_notifier != null) {
                m_notifier.exit();
                m_notifier = new NotifyThread(this);
            }
            return CiplError.getError(NCloseManager(m_manager));
        }
    }

    /**
     * Element 0 holds an error name. A null or empty name means success; a null array means
     * failure.
     */
    public CiplError convertReturnToError(String[] rc) {
        if (rc == null) {
            return CiplError.CI_EFAIL;
        } else if (rc[0] == null || rc[0].length() == 0) {
            return CiplError.CI_SOK;
        } else {
            return CiplError.getError(rc[0]);
        }
    }

    /**
     * Needs a loaded library and no existing manager, so a second call without destroyManager is
     * rejected.
     */
    public CiplError createManager() {
        if (m_library == 0 || m_manager != 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            m_manager = NCreateManager(m_library);
            if (m_manager == 0) {
                return CiplError.CI_EFAIL;
            } else{
                return CiplError.CI_SOK;
            }
        }
    }

    public CiplError createSession(String session, int track){
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            return CiplError.getError(NCreateSession(m_manager,
                session, track));
        }
    }

    public CiplError destroyManager() {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            // The handle is cleared even when the native destroy reports an error.
            int rc = NDestroyManager(m_manager);
            m_manager = 0;
            return CiplError.getError(rc);
        }
    }

    public CiplError destroySession(String session) {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            return CiplError.getError(NDestroySession(m_manager, session));
        }
    }

    /**
     * When registered with the native side, this receives every event. In async mode the event is
     * queued to the notifier; otherwise it runs on the calling thread.
     */
    public void eventCallback(String[] event) {
        if (m_asyncNotify && m_notifier != null) {
            m_notifier.postMessage(event);
        } else {
            if (uiCallback != null) {
                uiCallback.eventCallback(event);
            }
        }
    }

    /**
     * Returns a triple whose first element is an error name. Without a manager, that triple
     * carries CI_EUNEXPECTED and empty strings.
     */
    public String[] execute(String session, String cmd) {
        String[] ret = null;
        if (m_manager == 0) {
            ret = new String[3];
            ret[0] = CiplError.CI_EUNEXPECTED.errname();
            ret[1] = "";
            ret[2] = "";
            return ret;
        }
        // "soldalio" starts a new check whenever none is in flight, while "play" starts one only
        // on first use.
        if (cmd.equalsIgnoreCase("soldalio") ||
            (cmd.equalsIgnoreCase("play") && m_verifylib == null)) {
            startCheckAuthorization(m_context, session);
        }
        // A failed check makes play return a licence error triple and skips the native call.
        if (cmd.equalsIgnoreCase("play") &&
            !checkAuthorization(session)) {
            ret = returnAuthorationErrDescr(session);
        } else {
            ret = NExecute(m_manager, session, cmd);
        }
        return ret;
    }

    public CiplError freeLibrary() {
        if (m_library == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            // The handle is cleared even when the native free fails.
            int rc = NFreeLibrary(m_library);
            m_library = 0;
            return CiplError.getError(rc);
        }
    }

    public String getMgrEnv(String key) {
        if (m_manager == 0) {
            return null;
        } else {
            return NGetMgrEnv(m_manager, key);
        }
    }

    public CiplError loadLibrary(String libname) {
        // A library that is already loaded is freed first, so only one handle is held.
        if (m_library != 0) {
            freeLibrary();
        }
        m_library = NLoadLibrary(libname);
        if (m_library == 0) {
            return CiplError.CI_EFAIL;
        } else {
            return CiplError.CI_SOK;
        }
    }

    /**
     * The holder is always created before registration starts, so m_verifylib is set here. Only
     * result -3 denies play; any other failure code leaves resultPass true.
     */
    @Override
    public void onRegisterFailure(int result, String description) {
        m_verifylib.verified = true;
        m_verifylib.errorCode = result;
        m_verifylib.errorDescription = description;
        m_verifylib.lastRegTick = System.currentTimeMillis();
        m_verifylib.checking = false;
        if (result == -3) {
            m_verifylib.resultPass = false;
        } else {
            m_verifylib.resultPass = true;
        }
    }

    @Override
    public void onRegisterSuccess(String code) {
        m_verifylib.verified = true;
        m_verifylib.resultPass = true;
        m_verifylib.registerCode = code;
        m_verifylib.lastRegTick = System.currentTimeMillis();
        m_verifylib.checking = false;
    }

    /**
     * The context is stored for later authorization checks, and the escape char for parsing
     * licence blobs. The notifier starts only while it is still in state NEW, so a second open
     * does not try to start it twice.
     */
    public CiplError openManager(Object context, char esc){
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
        	m_context = context;
        	m_escape = esc;
            if (m_notifier != null && m_notifier.getState() == Thread.State.NEW) {
                m_notifier.start();
            }
            return CiplError.getError(NOpenManager(m_manager, 0, m_escape));
        }
    }

    public CiplError setDisplayWindow(String session, String display_mode,
        Object window) {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            return CiplError.getError(NSetDisplayWindow(session, m_manager,
                display_mode, window));
        }
    }

    public CiplError setEventCallback(CiplCallback callback){
        return setEventCallback(callback, true);
    }

    /**
     * Whenever a notifier exists, this object is registered with the native side, so events pass
     * through eventCallback and follow the async flag. The given callback is registered directly
     * only when there is no notifier.
     */
    public CiplError setEventCallback(CiplCallback callback, boolean async){
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            m_asyncNotify = async;
            uiCallback = callback;
            if (callback != null && m_notifier == null) {
                return CiplError.getError(NSetEventCallback(m_manager,
                    callback));
            } else {
                return CiplError.getError(NSetEventCallback(m_manager,
                    this));
            }
        }
    }

    public CiplError setMgrEnv(String key, String value) {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            return CiplError.getError(NSetMgrEnv(m_manager, key, value));
        }
    }

    public CiplError setWindow(String session, Object window){
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        } else {
            return CiplError.getError(NSetWindow(m_manager, session, window));
        }
    }

    /**
     * Goes through execute, so it gets the same manager check and result conversion as any
     * command.
     */
    public CiplError setWindow(String session, String window) {
        if (m_manager == 0) {
            return CiplError.CI_EUNEXPECTED;
        }
        String cmd = "sethwnd internal " + window;
        return convertReturnToError(execute(session, cmd));
    }

    /**
     * Subtitle and frame callbacks are always forwarded synchronously on the native caller's
     * thread and never go through the notifier.
     */
    public void subtitleCallback(int[] rgb, int width, int height, int orgWidth, boolean toShow){
        if (uiCallback != null) {
            uiCallback.subtitleCallback(rgb, width, height, orgWidth, toShow);
        }
    }

    public void videoFrameCallback(String session, long[] textures, int width,
        int height, int[] crop) {
        if (uiCallback != null) {
            uiCallback.videoFrameCallback(session, textures, width, height, crop);
        }
    }

    /**
     * Runs "show license" and parses its second element with the manager's escape char, taking row
     * 0, column 2. The result is null on failure or when that cell is absent.
     */
    private String getOEMId(String session) {
        String oemId = null;
        if (m_manager == 0 || session == null) {
            return oemId;
        }
        String[] ret = NExecute(m_manager, session, "show license");
        CiplError viceErr = CiplError.getError(ret[0]);
        if (viceErr.succeeded()) {
            CSplitBlob blob = new CSplitBlob(ret[1], m_escape);
            oemId = blob.getItem(0, 2);
        }
        return oemId;
    }

    /**
     * Besides returning the error triple (CI_ELICENSE name, description, empty string), this posts
     * a "CIPL_SDK_LicenseFailed" event with the tab-separated code and description through
     * eventCallback, so the UI also learns of the failure.
     */
    private String[] returnAuthorationErrDescr(String session) {
    	if (m_verifylib != null && m_verifylib.verified &&
    		    !m_verifylib.resultPass) {
    			String errItem[] = new String[3];
    			errItem[0] = CiplError.CI_ELICENSE.errname();
    			String errDescription = m_verifylib.errorDescription;
    			errItem[1] = errDescription;
    			errItem[2] = "";
    			String event[] = new String[2];
    			event[0] = session;
    			event[1] = "CIPL_SDK_LicenseFailed" + '\t' + m_verifylib.errorCode + '\t' + errDescription;
    			eventCallback(event);
    			return errItem;
    		} else {
    		   return null;
    		}
    }

    private long m_manager = 0;
    private long m_library = 0;
    private char m_escape = (char)0;
    /**
     * Created here but not started until openManager.
     */
    private NotifyThread m_notifier = new NotifyThread(this);
    /**
     * Read by NotifyThread on its own thread for each event.
     */
    CiplCallback uiCallback = null;
    private boolean m_asyncNotify = true;
    private CiVerificationResult m_verifylib = null;
    private Object m_context = null;
    static {
        System.loadLibrary("CiplJni");
    }

};
