package com.soldalio.verificationlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
    private RegistrationServer server;

    /**
     * Turns each outcome into one string, "ok" plus the code on success or the error code, a space
     * and the message on failure, so a single assertEquals checks code and message together.
     */
    private final CiVerificationLib.RegisterListener registered = new CiVerificationLib.RegisterListener() {
        @Override
        public void onRegisterSuccess(String regCode) {
            results.add("ok " + regCode);
        }

        @Override
        public void onRegisterFailure(int errorCode, String errorMessage) {
            results.add(errorCode + " " + errorMessage);
        }
    };

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a fresh library each time. A null uri keeps the library's own registration address,
     * which the unreachable-server test relies on failing with code -1.
     */
    private String register(String uri) throws InterruptedException {
        CiVerificationLib lib = new CiVerificationLib(context);
        lib.setOemId("HDIC DTMB");
        if (uri != null) {
            lib.mUriReg = uri;
        }
        // registerDeviceAsync only reports whether the request started; the outcome arrives later
        // through the listener, and poll yields null if none comes within 20 s.
        assertTrue(lib.registerDeviceAsync(registered));
        return results.poll(20, TimeUnit.SECONDS);
    }

    // Plays until the licence gate refuses, or returns null when it lets play go on for the whole wait.
    private static String[] playUntilRefused(Cipl cipl, long millis) throws InterruptedException {
        // The deadline uses nanoTime, so wall-clock changes do not shorten or stretch it. For
        // example, 10000 ms sets end to now plus 10,000,000,000 ns, and play is retried every 100
        // ms until then.
        for (long end = System.nanoTime() + millis * 1000000; System.nanoTime() < end; Thread.sleep(100)) {
            String[] rc = cipl.execute("tv", "play");
            // The first refused answer is returned unchanged so callers can check its error name
            // in rc[0] and message in rc[1].
            if (!cipl.convertReturnToError(rc).succeeded()) {
                return rc;
            }
        }
        return null;
    }

    private Cipl openEngine(LinkedBlockingQueue<String> events) {
        Cipl cipl = new Cipl();
        cipl.loadLibrary("CiplJni");
        cipl.createManager();
        cipl.openManager(context, (char) 0x1A);
        cipl.setEventCallback(new CiplCallback() {
            @Override
            public void eventCallback(String[] event) {
                // Keeps only the second element of each event, the text whose fields are
                // tab-separated.
                events.add(event[1]);
            }

            @Override
            public void subtitleCallback(int[] rgb, int width, int height, int orgWidth, boolean toShow) {
            }

            @Override
            public void videoFrameCallback(String session, long[] textures, int width, int height, int[] crop) {
            }
        });
        cipl.createSession("tv", 0);
        cipl.execute("tv", "set url dtmb://474");
        return cipl;
    }

    @Test
    public void aRejectionIsSavedAndThenRefusesPlay() throws Exception {
        server = new RegistrationServer();
        // The server answers 403 with ErrCode 403, and the library reports that as -3 followed by
        // the code and message.
        assertEquals("-3 403 Device not registered", register(server.url("/lcservice/v1/keymgr/regdevice")));
        // No address is set this time, yet the library fails at once with the rejection kept from
        // the call above.
        assertEquals("-3 Register was rejected previously", register(null));

        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        Cipl cipl = openEngine(events);
        // Play is expected to fail with CI_ELICENSE within 10 s, carrying the same message the
        // registration gave.
        String[] rc = playUntilRefused(cipl, 10000);
        assertEquals(CiplError.CI_ELICENSE.errname(), rc[0]);
        assertEquals("Register was rejected previously", rc[1]);
        String event;
        // Skips unrelated events such as status until the licence failure arrives, or until 5 s
        // pass with no event, which leaves null and fails the assert.
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event != null && !event.startsWith("CIPL_SDK_LicenseFailed"));
        assertEquals("CIPL_SDK_LicenseFailed\t-3\tRegister was rejected previously", event);
    }

    @Test
    public void anUnreachableServerWithNothingSavedLetsPlayGoOn() throws Exception {
        // With the default address unreachable the code is -1 and no rejection is kept, so play
        // keeps succeeding for the whole 3 s and the helper returns null.
        assertTrue(register(null).startsWith("-1 "));
        assertNull(playUntilRefused(openEngine(new LinkedBlockingQueue<>()), 3000));
    }

    @Test
    public void verifiesOnlineAgainstTheServer() throws Exception {
        server = new RegistrationServer();
        CiVerificationLib lib = new CiVerificationLib(context);
        lib.setOemId("HDIC DTMB");
        lib.mUriVerify = server.url("/lcservice/v1/keymgr/verifyreg?");
        CiVerificationLib.VerifyListener listener = new CiVerificationLib.VerifyListener() {
            @Override
            public void onVerifySuccess(String regCode) {
                results.add("ok " + regCode);
            }

            @Override
            public void onVerifyFailure(int errorCode, String errorMessage) {
                results.add(errorCode + errorMessage);
            }
        };
        // An empty code or a null listener is refused with false instead of starting a request.
        assertFalse(lib.verifyRegCodeOnlineAsync("", listener));
        assertFalse(lib.verifyRegCodeOnlineAsync("ABC", null));
        assertTrue(lib.verifyRegCodeOnlineAsync("ABC", listener));
        assertEquals("-3 403 Device not registered", results.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void checksCodesAndBuildsTheRequestBody() {
        CiVerificationLib lib = new CiVerificationLib(context);
        // These local checks use no network: an empty code is a bad argument, and "ABC" does not
        // match this device's code.
        assertEquals(CiVerificationLib.ErrorCode_Verify_BadArgument, lib.verifyRegCodeLocal(""));
        assertEquals(CiVerificationLib.ErrorCode_Verify_RegCodeMismatch, lib.verifyRegCodeLocal("ABC"));
        lib.setOemId("HDIC DTMB");
        lib.setDongleId(null);
        String body = lib.prepareHttpData();
        // The body starts with a fixed version and a track_id, and a null dongle id leaves the
        // dongle field out altogether.
        assertTrue(body, body.startsWith("ver=1.0&track_id=SERJQyBEVE1C&"));
        assertFalse(body.contains("dongle="));
        // The signature and time in the body must be the same values getDeviceInfo reports.
        assertTrue(body.contains("&sig=" + lib.getDeviceInfo().signature + "&time=" + lib.getDeviceInfo().time));
        assertEquals("1.0", lib.libVersion());
        // A library built without a Context yields null instead of a body.
        assertNull(new CiVerificationLib().prepareHttpData());
    }
}
