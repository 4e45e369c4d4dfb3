/*
 * Drives the Cipl engine against an attached USB tuner carrying one broadcast channel, and checks
 * the call order the engine demands, its command strings and their replies, and the split-blob
 * parser. Events and subtitle notices go into a blocking queue that the test polls with a timeout.
 * The thread of each event is recorded to show that delivery happens off the calling thread.
 */
package com.soldalio.cipl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UsbTuner;

@RunWith(RobolectricTestRunner.class)
public class CiplTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Thread> eventThreads = new LinkedBlockingQueue<>();

    /**
     * Joins the session name and payload with a space so the pair can be compared as one string;
     * subtitle callbacks enqueue only their size and record no thread.
     */
    private final CiplCallback callback = new CiplCallback() {
        @Override
        public void eventCallback(String[] event) {
            eventThreads.add(Thread.currentThread());
            events.add(event[0] + " " + event[1]);
        }

        @Override
        public void subtitleCallback(int[] rgb, int width, int height, int orgWidth, boolean toShow) {
            events.add("subtitle " + width + "x" + height);
        }

        @Override
        public void videoFrameCallback(String session, long[] textures, int width, int height, int[] crop) {
        }
    };

    @Test
    public void opensRunsASessionAndDeliversEventsThroughNotifyThread() throws Exception {
        UsbTuner.attach(RuntimeEnvironment.getApplication(), true, true, "474:35:News:0");
        Cipl cipl = new Cipl();
        assertEquals(CiplError.CI_SOK, cipl.loadLibrary("CiplJni"));
        assertEquals(CiplError.CI_SOK, cipl.createManager());
        assertEquals(CiplError.CI_SOK, cipl.openManager(RuntimeEnvironment.getApplication(), (char) 0x1A));
        assertEquals(CiplError.CI_SOK, cipl.setEventCallback(callback));
        assertEquals(CiplError.CI_SOK, cipl.createSession("tv", 0));
        // A second session with the same name is refused.
        assertEquals(CiplError.CI_EFAIL, cipl.createSession("tv", 0));
        assertEquals(CiplError.CI_SOK, cipl.setWindow("tv", new Object()));
        assertEquals(CiplError.CI_SOK, cipl.setWindow("tv", "1"));
        assertEquals(CiplError.CI_SOK, cipl.setDisplayWindow("tv", "1", null));
        assertEquals(CiplError.CI_SOK, cipl.setMgrEnv("lang", "chi"));
        assertEquals("chi", cipl.getMgrEnv("lang"));

        // Play fails while no url is set. After "set url", the origin reads back, and row 0 of the
        // service blob has the name in column 1 and the frequency in column 7.
        assertEquals(CiplError.CI_EFAIL, cipl.convertReturnToError(cipl.execute("tv", "play")));
        cipl.execute("tv", "set url dtmb://474");
        assertEquals("dtmb://474", cipl.execute("tv", "get origin")[1]);
        CSplitBlob service = new CSplitBlob(cipl.execute("tv", "show service 1")[1], (char) 0x1A);
        assertEquals("News", service.getItem(0, 1));
        assertEquals("474", service.getItem(0, 7));
        // Rewind is refused on this live source.
        assertEquals(CiplError.CI_EFAIL, cipl.convertReturnToError(cipl.execute("tv", "rewind")));

        assertEquals(CiplError.CI_SOK, cipl.convertReturnToError(cipl.execute("tv", "play")));
        assertEquals("tv CIPL_SDK_Status\tplaying dtmb://474", events.poll(5, TimeUnit.SECONDS));
        // The status event arrived on a thread other than the test's own.
        assertNotEquals(Thread.currentThread(), eventThreads.take());
        assertEquals(CiplError.CI_SOK, cipl.convertReturnToError(cipl.execute("tv", "select subtitle 0")));
        assertEquals("subtitle 160x24", events.poll(5, TimeUnit.SECONDS));
        assertEquals(CiplError.CI_SOK, cipl.convertReturnToError(cipl.execute("tv", "stop")));
        // After a close, the manager can be opened twice in a row, and the session created earlier
        // still plays without being created again.
        assertEquals(CiplError.CI_SOK, cipl.closeManager());
        assertEquals(CiplError.CI_SOK, cipl.openManager(RuntimeEnvironment.getApplication(), (char) 0x1A));
        assertEquals(CiplError.CI_SOK, cipl.openManager(RuntimeEnvironment.getApplication(), (char) 0x1A));
        cipl.execute("tv", "play");
        assertEquals("tv CIPL_SDK_Status\tplaying dtmb://474", events.poll(5, TimeUnit.SECONDS));

        // Teardown runs in reverse order of setup: session, manager close and destroy, then the
        // library.
        assertEquals(CiplError.CI_SOK, cipl.destroySession("tv"));
        assertEquals(CiplError.CI_SOK, cipl.closeManager());
        assertEquals(CiplError.CI_SOK, cipl.destroyManager());
        assertEquals(CiplError.CI_SOK, cipl.freeLibrary());
    }

    @Test
    public void refusesCallsOutOfOrder() {
        Cipl cipl = new Cipl();
        assertEquals(CiplError.CI_EUNEXPECTED, cipl.createManager());
        assertEquals(CiplError.CI_EUNEXPECTED, cipl.createSession("tv", 0));
        assertEquals(CiplError.CI_EUNEXPECTED, cipl.convertReturnToError(cipl.execute("tv", "play")));
        assertNull(cipl.getMgrEnv("lang"));
        assertEquals(CiplError.CI_EFAIL, cipl.convertReturnToError(null));
        assertEquals(CiplError.CI_EUNEXPECTED, cipl.freeLibrary());
    }

    @Test
    public void splitsRowsAndColumnsThroughTheEscapeChar() {
        // Tab splits columns and newline splits rows, while the escape char followed by t, n or
        // itself gives a literal tab, newline or escape char. Here row 0 is "a\tb" and "c\nd", row
        // 1 holds the escape char plus "e", and anything past the last row or column is null.
        char esc = (char) 0x1A;
        CSplitBlob blob = new CSplitBlob("a" + esc + "tb\tc" + esc + "nd\n" + esc + esc + "e\n", esc);
        assertTrue(blob.isArray());
        assertEquals(2, blob.getNumberRows());
        assertEquals(2, blob.getNumberCols(0));
        assertEquals("a\tb", blob.getItem(0, 0));
        assertEquals("c\nd", blob.getItem(0, 1));
        assertEquals(esc + "e", blob.getItem(1, 0));
        assertNull(blob.getItem(1, 1));
        assertNull(blob.getRow(2));
        assertEquals("x\ty", CSplitBlob.unescapeString("x" + esc + "ty", esc));
        // Pairs are read left to right: esc esc gives esc, then a plain t; esc esc again gives
        // esc, then esc n gives a newline. The result is esc, t, esc, newline, both through the
        // blob and through unescapeString.
        String pairs = "" + esc + esc + "t" + esc + esc + esc + "n";
        assertEquals(esc + "t" + esc + "\n", new CSplitBlob(pairs, esc).getItem(0, 0));
        assertEquals(esc + "t" + esc + "\n", CSplitBlob.unescapeString(pairs, esc));
        // Without an escape char the blob still splits on tab but reports isArray false.
        CSplitBlob plain = new CSplitBlob("one\ttwo");
        assertEquals(false, plain.isArray());
        assertEquals("two", plain.getItem(0, 1));
    }
}
