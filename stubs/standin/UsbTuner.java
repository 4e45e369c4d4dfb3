package standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the USB DTMB tuner, a device these machines lack. It attaches a 0x04b4:0x1004
 * device (one interface, bulk IN endpoint 0x82) to the UsbManager and answers the control
 * transfers of com.soldalio.usbtuner.Bridge from what is on air: 0xFC sets the frequency
 * (4 bytes, big-endian kHz), 0xEA answers the lock, 0xEB the field strength, 0xE8 the SNR,
 * 0xE9 the BER, 0xAB and 0xAC start and stop the stream. Queued bulk requests complete with
 * 188-byte transport-stream packets only while streaming on a locked frequency.
 *
 * What is on air is the system property tuner.onair, channels separated by ',', each
 * MHz:strength:name:encrypted (1 or 0), or DEFAULT_ON_AIR when it is not set.
 */
public final class UsbTuner {
    public static final String DEFAULT_ON_AIR = "474:35:News:0,602:22:Sports:0,714:12:Movies:1";
    public static final int PACKET_SIZE = 188;

    public static final class Channel {
        public final int mhz;
        public final int strength;
        public final String name;
        public final boolean encrypted;

        Channel(String spec) {
            String[] f = spec.trim().split(":");
            mhz = Integer.parseInt(f[0]);
            strength = Integer.parseInt(f[1]);
            name = f[2];
            encrypted = f.length > 3 && f[3].equals("1");
        }
    }

    private static final Object lock = new Object();
    private static List<Channel> onAir = new ArrayList<>();
    private static boolean userGrants;
    private static int tunedKHz;
    private static boolean streaming;
    private static boolean closed;
    private static final LinkedList<UsbRequest> pending = new LinkedList<>();
    private static final LinkedList<UsbRequest> done = new LinkedList<>();
    private static final Map<UsbRequest, ByteBuffer> buffers = new IdentityHashMap<>();
    private static int continuity;

    private UsbTuner() {
    }

    /**
     * Attaches the tuner with what the property says is on air. Without permission, a request for
     * it is answered with userGrants, as a person would answer the dialog.
     */
    public static UsbDevice attach(Context context, boolean permission, boolean userGrants) {
        return attach(context, permission, userGrants, System.getProperty("tuner.onair", DEFAULT_ON_AIR));
    }

    public static UsbDevice attach(Context context, boolean permission, boolean userGrants, String channels) {
        synchronized (lock) {
            onAir = new ArrayList<>();
            for (String spec : channels.split(",")) {
                if (!spec.trim().isEmpty()) {
                    onAir.add(new Channel(spec));
                }
            }
            UsbTuner.userGrants = userGrants;
            tunedKHz = 0;
        }
        UsbEndpoint endpoint = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "DTMB", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new Parcelable[] {endpoint});
        UsbConfiguration config = new UsbConfiguration(1, "DTMB", 0, 250);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04b4, 0x1004,
                UsbConstants.USB_CLASS_PER_INTERFACE, 0, 0, "Stand-in", "DTMB tuner", "1.0",
                new UsbConfiguration[] {config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** The channel on the tuned frequency, or null when nothing is on air there. */
    public static Channel tunedChannel() {
        synchronized (lock) {
            for (Channel channel : onAir) {
                if (channel.mhz * 1000 == tunedKHz) {
                    return channel;
                }
            }
            return null;
        }
    }

    /** The service number (1 for the first channel on air) on the tuned frequency, 0 for none. */
    public static int tunedService() {
        Channel channel = tunedChannel();
        synchronized (lock) {
            return channel == null ? 0 : onAir.indexOf(channel) + 1;
        }
    }

    /** The channel of service number n, or null. */
    public static Channel service(int n) {
        synchronized (lock) {
            return n >= 1 && n <= onAir.size() ? onAir.get(n - 1) : null;
        }
    }

    // Called with lock held: completes every pending request while the stream runs locked.
    private static void pump() {
        if (!streaming || tunedChannel() == null) {
            return;
        }
        int service = tunedService();
        while (!pending.isEmpty()) {
            UsbRequest request = pending.removeFirst();
            ByteBuffer buffer = buffers.remove(request);
            int length = Math.min(buffer.capacity(), buffer.limit());
            buffer.clear();
            for (int i = 0; i + PACKET_SIZE <= length; i += PACKET_SIZE) {
                buffer.put((byte) 0x47);
                buffer.put((byte) (0x40 | (service >> 8)));
                buffer.put((byte) service);
                buffer.put((byte) (0x10 | (continuity++ & 0x0F)));
                for (int j = 4; j < PACKET_SIZE; j++) {
                    buffer.put((byte) 0xFF);
                }
            }
            done.add(request);
        }
        lock.notifyAll();
    }

    /** UsbManager's shadow, with the person who answers the permission request. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            synchronized (lock) {
                closed = false;
                streaming = false;
                pending.clear();
                done.clear();
                buffers.clear();
            }
            return super.openDevice(device);
        }

        /**
         * Android asks the user in a system dialog and sends pi later. This stub answers at once
         * on the calling thread with userGrants, granting before it sends pi.
         */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            if (userGrants) {
                grantPermission(device);
            }
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, userGrants));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The tuner's end of an open connection. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        /**
         * Always claims the interface here, ignoring intf and force, unlike Android, whose
         * claimInterface returns false when the interface cannot be claimed.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            return true;
        }

        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index,
                byte[] buffer, int length, int timeout) {
            synchronized (lock) {
                if (closed) {
                    return -1;
                }
                Channel channel = tunedChannel();
                switch (request) {
                    case 0xFC:
                        tunedKHz = ((buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16)
                                | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                        pump();
                        return length;
                    case 0xEA:
                        buffer[0] = (byte) (channel != null ? 1 : 0);
                        return length;
                    case 0xEB:
                        int strength = channel != null ? channel.strength : 0;
                        buffer[0] = (byte) (strength >> 24);
                        buffer[1] = (byte) (strength >> 16);
                        buffer[2] = (byte) (strength >> 8);
                        buffer[3] = (byte) strength;
                        return length;
                    case 0xE8:
                        buffer[0] = (byte) (channel != null ? channel.strength / 2 : 0);
                        return length;
                    case 0xE9:
                        // Base-100 digits: no errors on air, 9999 off air.
                        buffer[0] = 0;
                        buffer[1] = (byte) (channel != null ? 0 : 99);
                        buffer[2] = (byte) (channel != null ? 0 : 99);
                        return length;
                    case 0xAB:
                        streaming = true;
                        pump();
                        return 0;
                    case 0xAC:
                        streaming = false;
                        return 0;
                    default:
                        return -1;
                }
            }
        }

        @Implementation
        protected UsbRequest requestWait() {
            synchronized (lock) {
                while (done.isEmpty() && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return done.isEmpty() ? null : done.removeFirst();
            }
        }

        @Implementation
        protected void close() {
            synchronized (lock) {
                closed = true;
                streaming = false;
                lock.notifyAll();
            }
        }
    }

    /** A bulk IN request on the tuner's endpoint. */
    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        UsbRequest real;

        /**
         * Always succeeds here without looking at the connection or endpoint, unlike Android's
         * UsbRequest.initialize, which returns false when setup fails.
         */
        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            return true;
        }

        /**
         * On Android, queue returns at once and the request completes later as the device sends
         * data. Here pump may fill and complete it inside queue itself, while the lock is held.
         */
        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            synchronized (lock) {
                if (closed) {
                    return false;
                }
                buffer.limit(Math.min(length, buffer.capacity()));
                buffers.put(real, buffer);
                pending.add(real);
                pump();
                return true;
            }
        }

        @Implementation
        protected boolean cancel() {
            synchronized (lock) {
                buffers.remove(real);
                return pending.remove(real);
            }
        }

        @Implementation
        protected void close() {
            cancel();
        }
    }
}
