package com.soldalio.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.UsbTuner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final Bridge bridge = Bridge.getBridge();

    // Init waits for the permission broadcast, which arrives on the main looper.
    private boolean init() throws InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        // Calling Init on the test thread would block the very looper it waits on. The worker runs
        // it instead, while this thread idles the main looper and rechecks the worker every 10 ms
        // until it ends.
        Thread t = new Thread(() -> result.set(bridge.Init(usb, context, 0, 0)));
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(10);
        }
        return result.get();
    }

    /**
     * DeInit runs even when Init failed or was never reached, as in the refusal test, so tests do
     * not depend on each other's end state.
     */
    @After
    public void tearDown() {
        bridge.DeInit();
    }

    @Test
    public void findsTunesAndStreamsPacketsUntilStopped() throws Exception {
        // No permission up front, but the user grants it when asked; one unencrypted channel is on
        // air at 474 MHz with strength 35.
        UsbTuner.attach(context, false, true, "474:35:News:0");
        assertTrue(init());
        assertTrue(bridge.IsAttached());
        assertTrue(bridge.Tune(474, 8000, 1));
        assertEquals(80, bridge.GetSignalQuality());
        assertEquals(0, bridge.GetBer());
        assertEquals(17, bridge.GetSnr());
        assertTrue(bridge.StartTSData());
        int index = -1;
        // Polls up to 200 times at 10 ms, about two seconds, because ReadData gives -1 until a
        // filled buffer is ready.
        for (int i = 0; i < 200 && index < 0; i++) {
            Thread.sleep(10);
            index = bridge.ReadData();
        }
        assertTrue(index >= 0);
        ByteBuffer data = bridge.m_DataBuffer[index];
        assertEquals(0x47, data.get(0));
        // 0x47 is the transport-stream sync byte; finding it again 188 bytes in shows the buffer
        // holds more than one whole packet.
        assertEquals(0x47, data.get(UsbTuner.PACKET_SIZE));
        assertTrue(bridge.StopTSData());
        assertTrue(bridge.DeInit());
        assertFalse(bridge.IsAttached());

        // DeInit while dumping ends the dump thread as well
        assertTrue(init());
        assertTrue(bridge.Tune(474, 8000, 1));
        assertTrue(bridge.StartTSData());
        assertTrue(bridge.DeInit());
        // Checks every live thread of the dump-thread type and gives each up to a second to exit
        // after DeInit.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof Bridge.TSDumpThread) {
                t.join(1000);
                assertFalse(t.isAlive());
            }
        }
    }

    @Test
    public void refusesWithoutDeviceOrPermissionOrLock() throws Exception {
        assertFalse(init());
        assertFalse(bridge.Tune(474, 8000, 1));

        // The user refuses the permission dialog this time, so Init fails and the device does not
        // count as valid.
        UsbTuner.attach(context, false, false, "474:35:News:0");
        assertFalse(init());
        assertFalse(bridge.isValidDevice());

        // Permission is granted up front, so Init succeeds. But 482 MHz has nothing on air, so
        // there is no lock: quality is -1, BER is 9999 and streaming and reading refuse.
        UsbTuner.attach(context, true, false, "474:35:News:0");
        assertTrue(init());
        assertFalse(bridge.Tune(482, 8000, 1));
        assertEquals(-1, bridge.GetSignalQuality());
        assertEquals(9999, bridge.GetBer());
        assertFalse(bridge.StartTSData());
        assertEquals(-1, bridge.ReadData());
        // 16384 is the largest read size accepted; one byte more is refused with -1.
        assertEquals(-1, bridge.SetReadSize(16385));
        assertEquals(16384, bridge.SetReadSize(16384));
    }
}
