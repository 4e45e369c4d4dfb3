package standin;

import com.soldalio.cipl.Cipl;
import com.soldalio.cipl.CiplCallback;
import com.soldalio.cipl.CiplError;
import com.soldalio.usbtuner.Bridge;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libCiplJni, the CIPL engine (a player and renderer these machines lack). It keeps
 * libraries, managers with their environment and event callback, and sessions with their values,
 * window and display mode. "play" pulls the stream through the tuner glue's Bridge.ReadData and
 * counts the seconds played; events go to the callback as {session, "CIPL_SDK_Name\targ..."}.
 * It decodes nothing and draws no video.
 */
@Implements(Cipl.class)
public class CiplEngine {
    public static final String VIDEO_INFO = "MPEG-2\nMain\n4:2:0\n720\n576\n16:9\n25\n4000000";
    private static final String[] AUDIO_TRACKS = {"chi", "eng"};
    private static final String[] SUBTITLE_TRACKS = {"chi"};
    private static final int SOK = CiplError.CI_SOK.ordinal();
    private static final int EFAIL = CiplError.CI_EFAIL.ordinal();

    private static final AtomicLong handles = new AtomicLong(0x100);
    private static final Set<Long> libraries = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Manager> managers = new ConcurrentHashMap<>();

    private static class Manager {
        final Map<String, String> env = new ConcurrentHashMap<>();
        final Map<String, Session> sessions = new ConcurrentHashMap<>();
        volatile CiplCallback callback;
        boolean open;
    }

    private static class Session {
        final String name;
        final Manager manager;
        final Map<String, String> values = new ConcurrentHashMap<>();
        Object window;
        String displayMode;
        Thread player;
        volatile boolean playing;
        volatile boolean paused;
        volatile long playedMs;
        volatile long bytes;
        int audio;
        int subtitle = -1;

        Session(String name, Manager manager) {
            this.name = name;
            this.manager = manager;
        }

        void post(String event) {
            CiplCallback callback = manager.callback;
            if (callback != null) {
                callback.eventCallback(new String[] {name, event});
            }
        }

        void play() {
            stop();
            playing = true;
            paused = false;
            player = new Thread(() -> {
                UsbTuner.Channel channel = UsbTuner.tunedChannel();
                post("CIPL_SDK_Status\tplaying " + values.get("url"));
                if (channel != null && channel.encrypted) {
                    post("CIPL_SDK_Encrypted\t" + channel.name);
                }
                while (playing) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (paused) {
                        continue;
                    }
                    playedMs += 40;
                    if (playedMs % 1000 == 0) {
                        frame();
                    }
                    Bridge bridge = TunerGlue.bridge();
                    int index = bridge == null ? -1 : bridge.ReadData();
                    ByteBuffer buffer = index < 0 ? null : TunerGlue.buffer(index);
                    if (buffer != null && buffer.get(0) == 0x47) {
                        bytes += buffer.position();
                    }
                }
            }, "cipl-play-" + name);
            player.start();
        }

        // Once a second: the decoded frame's size and, with a subtitle track on, its bitmap.
        void frame() {
            CiplCallback callback = manager.callback;
            if (callback == null) {
                return;
            }
            callback.videoFrameCallback(name, new long[] {0}, 720, 576, new int[] {0, 0, 720, 576});
            if (subtitle >= 0) {
                int[] rgb = new int[160 * 24];
                Arrays.fill(rgb, 0xFFFFFFFF);
                callback.subtitleCallback(rgb, 160, 24, 720, true);
            }
        }

        void stop() {
            playing = false;
            if (player != null && player != Thread.currentThread()) {
                try {
                    player.join(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            player = null;
        }
    }

    private static String[] answer(CiplError error, String blob) {
        return new String[] {error.succeeded() ? "" : error.errname(), blob, ""};
    }

    private static String rows(String[] tracks) {
        StringBuilder blob = new StringBuilder();
        for (int i = 0; i < tracks.length; i++) {
            blob.append(i).append('\t').append(tracks[i]).append('\n');
        }
        return blob.toString();
    }

    private static String get(Session s, String key) {
        switch (key) {
            case "position":
                return String.valueOf(s.playedMs / 1000);
            case "cservice":
                return String.valueOf(UsbTuner.tunedService());
            case "origin":
                return s.values.getOrDefault("url", "");
            case "videoinfo":
                return s.playing ? VIDEO_INFO : "";
            case "audio":
                return String.valueOf(s.audio);
            case "subtitle":
                return String.valueOf(s.subtitle);
            default:
                return s.values.getOrDefault(key, "");
        }
    }

    private static String[] execute(Manager m, Session s, String cmd) {
        String[] word = cmd.trim().split(" ", 3);
        String arg = word.length > 1 ? word[1] : "";
        String rest = word.length > 2 ? word[2] : "";
        switch (word[0]) {
            case "set":
                s.values.put(arg, rest);
                if (arg.equals("position")) {
                    s.playedMs = Long.parseLong(rest.trim()) * 1000;
                }
                return answer(CiplError.CI_SOK, "");
            case "get":
                return answer(CiplError.CI_SOK, get(s, arg));
            case "play":
                if (s.values.getOrDefault("url", "").isEmpty()) {
                    return answer(CiplError.CI_EFAIL, "no url");
                }
                s.play();
                return answer(CiplError.CI_SOK, "");
            case "stop":
                s.stop();
                return answer(CiplError.CI_SOK, "");
            case "pause":
            case "resume":
                if (!s.playing) {
                    return answer(CiplError.CI_EUNEXPECTED, "not playing");
                }
                s.paused = word[0].equals("pause");
                return answer(CiplError.CI_SOK, "");
            case "select":
                int n = Integer.parseInt(rest.trim());
                if (arg.equals("audio") && n >= 0 && n < AUDIO_TRACKS.length) {
                    s.audio = n;
                } else if (arg.equals("subtitle") && n >= -1 && n < SUBTITLE_TRACKS.length) {
                    s.subtitle = n;
                    if (n < 0 && m.callback != null) {
                        m.callback.subtitleCallback(new int[0], 0, 0, 720, false);
                    }
                } else {
                    return answer(CiplError.CI_EFAIL, "no such track");
                }
                return answer(CiplError.CI_SOK, "");
            case "sethwnd":
                s.window = rest;
                return answer(CiplError.CI_SOK, "");
            case "show":
                if (arg.equals("license")) {
                    Bridge bridge = TunerGlue.bridge();
                    return answer(CiplError.CI_SOK, "CIPL\t1.0\t" + (bridge == null ? "" : bridge.getOEMId()));
                } else if (arg.equals("audio")) {
                    return answer(CiplError.CI_SOK, rows(AUDIO_TRACKS));
                } else if (arg.equals("subtitle")) {
                    return answer(CiplError.CI_SOK, rows(SUBTITLE_TRACKS));
                } else if (arg.equals("service")) {
                    int number = Integer.parseInt(rest.trim());
                    UsbTuner.Channel c = UsbTuner.service(number);
                    if (c == null) {
                        return answer(CiplError.CI_EFAIL, "no such service");
                    }
                    return answer(CiplError.CI_SOK, number + "\t" + c.name + "\tTV\t"
                            + (c.encrypted ? 1 : 0) + "\t" + AUDIO_TRACKS.length + "\t"
                            + SUBTITLE_TRACKS.length + "\tDTMB\t" + c.mhz);
                }
                return answer(CiplError.CI_EFAIL, "unknown item");
            default:
                return answer(CiplError.CI_EFAIL, "unknown command");
        }
    }

    @Implementation
    protected long NLoadLibrary(String libname) {
        long handle = handles.incrementAndGet();
        libraries.add(handle);
        return handle;
    }

    @Implementation
    protected int NFreeLibrary(long library) {
        return libraries.remove(library) ? SOK : EFAIL;
    }

    @Implementation
    protected long NCreateManager(long library) {
        if (!libraries.contains(library)) {
            return 0;
        }
        long handle = handles.incrementAndGet();
        managers.put(handle, new Manager());
        return handle;
    }

    @Implementation
    protected int NOpenManager(long manager, int flags, int escape) {
        Manager m = managers.get(manager);
        if (m == null) {
            return EFAIL;
        }
        m.open = true;
        return SOK;
    }

    @Implementation
    protected int NCloseManager(long manager) {
        Manager m = managers.get(manager);
        if (m == null || !m.open) {
            return EFAIL;
        }
        for (Session s : m.sessions.values()) {
            s.stop();
        }
        m.open = false;
        return SOK;
    }

    @Implementation
    protected int NDestroyManager(long manager) {
        Manager m = managers.remove(manager);
        if (m == null) {
            return EFAIL;
        }
        for (Session s : m.sessions.values()) {
            s.stop();
        }
        return SOK;
    }

    @Implementation
    protected int NSetEventCallback(long manager, CiplCallback callback) {
        Manager m = managers.get(manager);
        if (m == null) {
            return EFAIL;
        }
        m.callback = callback;
        return SOK;
    }

    @Implementation
    protected int NCreateSession(long manager, String session, int type) {
        Manager m = managers.get(manager);
        if (m == null || m.sessions.putIfAbsent(session, new Session(session, m)) != null) {
            return EFAIL;
        }
        return SOK;
    }

    @Implementation
    protected int NDestroySession(long manager, String session) {
        Manager m = managers.get(manager);
        Session s = m == null ? null : m.sessions.remove(session);
        if (s == null) {
            return EFAIL;
        }
        s.stop();
        return SOK;
    }

    private static Session session(long manager, String session) {
        Manager m = managers.get(manager);
        return m == null ? null : m.sessions.get(session);
    }

    @Implementation
    protected int NSetWindow(long manager, String session, Object window) {
        Session s = session(manager, session);
        if (s == null) {
            return EFAIL;
        }
        s.window = window;
        return SOK;
    }

    @Implementation
    protected int NSetDisplayWindow(String session, long manager, String displayMode, Object window) {
        Session s = session(manager, session);
        if (s == null) {
            return EFAIL;
        }
        s.displayMode = displayMode;
        s.window = window;
        return SOK;
    }

    @Implementation
    protected int NSetMgrEnv(long manager, String key, String value) {
        Manager m = managers.get(manager);
        if (m == null) {
            return EFAIL;
        }
        m.env.put(key, value);
        return SOK;
    }

    @Implementation
    protected String NGetMgrEnv(long manager, String key) {
        Manager m = managers.get(manager);
        return m == null ? null : m.env.get(key);
    }

    @Implementation
    protected String[] NExecute(long manager, String session, String cmd) {
        Manager m = managers.get(manager);
        if (m == null || !m.open) {
            return answer(CiplError.CI_EUNEXPECTED, "");
        }
        Session s = m.sessions.get(session);
        if (s == null) {
            return answer(CiplError.CI_EFAIL, "no such session");
        }
        return execute(m, s, cmd);
    }

    @Implementation
    protected void NPrint(String msg) {
        System.out.println(msg);
    }
}
