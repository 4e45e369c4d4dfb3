package standin;

import com.soldalio.usbtuner.Bridge;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libCiUSBTuner, the native glue between the tuner bridge and the engine: it keeps
 * the Bridge and its buffers handed in by Bridge.Init, so the engine stand-in can pull the stream
 * through Bridge.ReadData.
 */
@Implements(Bridge.class)
public class TunerGlue {
    private static volatile Bridge bridge;
    private static volatile ByteBuffer[] buffers;

    @Implementation
    protected static int NInitLibrary(Bridge b, ByteBuffer[] recvDataBfr) {
        bridge = b;
        buffers = recvDataBfr;
        return 0;
    }

    @Implementation
    protected static int NDeInitLibrary() {
        bridge = null;
        buffers = null;
        return 0;
    }

    public static Bridge bridge() {
        return bridge;
    }

    public static ByteBuffer buffer(int index) {
        ByteBuffer[] b = buffers;
        return b == null ? null : b[index];
    }
}
