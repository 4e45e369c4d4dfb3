package com.soldalio.dtmb.eachnhdicplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.soldalio.cipl.CSplitBlob;
import com.soldalio.cipl.Cipl;
import com.soldalio.usbtuner.Bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The player screen: live DTMB channels from the USB tuner, played by the CIPL engine.
 *
 * playState: 3 live playing, 4 live stopped; 0 and 1 a queued URI playing and paused, 2 a queued
 * URI stopped with resumePosition kept.
 */
public class PlaybackActivity extends Activity implements KeyDialogHost {
    static final String SESSION = "live";
    /**
     * Separator handed to CSplitBlob when the session's videoinfo answer is split.
     */
    static final char ESCAPE = (char) 0x1A;
    static final int REQUEST_SCAN = 1;
    /**
     * The "what" code for messages from postEvent. The other codes onMessage handles are plain
     * literals.
     */
    static final int MSG_EVENT = 50;

    /**
     * Set during a volume scroll by PlaybackControls.handleScroll and cleared by message 11.
     */
    static class GestureState {
        boolean active;
    }

    static class Snapshot {
        Object target;
        String imagePath;
    }

    final String tag = "PlaybackActivity";
    final PlayerSettings settings = new PlayerSettings();
    final GestureState gestureState = new GestureState();
    Handler handler;
    SetupTask setupTask;
    Cipl engine;
    PlayerSession session;
    PlaybackControls controls;
    Snapshot snapshot;
    GestureDetector gestureDetector;
    SurfaceView surfaceView;
    ImageView subtitleView;
    ImageView batteryView;
    TextView clockView;
    TextView encryptedHintView;
    ListView channelListView;
    PlaybackBroadcastReceiver receiver;
    Dialog optionDialog;
    Dialog audioTrackDialog;
    Dialog audioModeDialog;
    Dialog trackOptionDialog;
    Dialog displayOptionDialog;
    Dialog videoCodecDialog;
    String[] audioModes;
    /**
     * Frequencies in MHz, where the list index is the channel position. The list is replaced from
     * settings after setup or a scan.
     */
    List<Integer> channels = new ArrayList<>();
    int channelSelection = -1;
    int currentServicePos;
    int playState = 4;
    /**
     * Only togglePlayback flips it, and stopPlayback resets it. A paused queued URI is tracked
     * through playState 1 instead.
     */
    boolean paused;
    int resumePosition;
    String queuedUri;
    int displayMode;
    boolean keepPlaying;
    int batteryLevel = 100;
    volatile boolean isRunning;
    Date startTime = new Date();
    volatile String clockText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        PlayerStateHelper.context = getApplicationContext();
        keepPlaying = settings.isKeepPlaying(this);
        // A stored setting of 0 starts in display mode 2; any other setting starts in mode 0.
        displayMode = PlayerStateHelper.getDisplayModeSetting() == 0 ? 2 : 0;
        // A main-looper handler, so posted UI work and delayed restarts run on the UI thread; its
        // messages go to onMessage.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };

        surfaceView = (SurfaceView) findViewById(R.id.video_view);
        subtitleView = (ImageView) findViewById(R.id.subtitle_view);
        batteryView = (ImageView) findViewById(R.id.battery);
        clockView = (TextView) findViewById(R.id.clock);
        encryptedHintView = (TextView) findViewById(R.id.encrypted_hint);
        channelListView = (ListView) findViewById(R.id.channel_list);
        controls = new PlaybackControls(this);
        controls.applyDisplayOption(settings.getDisplayOption(this));
        audioModes = getResources().getStringArray(R.array.audio_modes);
        gestureDetector = new GestureDetector(this, new PlaybackGestureListener(this));

        surfaceView.setOnTouchListener(new ShowControlsTouchListener(this));
        subtitleView.setOnTouchListener(new TapEventTouchListener(this));
        clockView.setOnClickListener(new ShowControlsClickListener(this));
        controls.statusView.setOnClickListener(new ShowControlsClickListener(this));
        controls.controlBar.setOnTouchListener(new PlaybackTouchListener(this));
        controls.channelInfo.setOnClickListener(new ChannelInfoClickListener(this));
        findViewById(R.id.btn_tc_list).setOnClickListener(new ChannelListClickListener(this));
        findViewById(R.id.btn_tc_disp).setOnClickListener(new AspectToggleClickListener(this));
        findViewById(R.id.btn_tc_play).setOnClickListener(new PlaybackModeClickListener(this));
        findViewById(R.id.btn_tc_option).setOnClickListener(view -> showOptionMenu());
        channelListView.setOnItemSelectedListener(new ChannelListSelectionListener(this));
        // Picking a channel hides the list before playback starts.
        channelListView.setOnItemClickListener((parent, view, position, id) -> {
            channelListView.setVisibility(View.GONE);
            playChannel(position);
        });

        receiver = new PlaybackBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter();
        // The custom channel actions end in the suffixes that onMessage's MSG_EVENT branch tests.
        for (String action : new String[] {Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF,
                "com.soldalio.resumefrombackground", "com.soldalio.enterbackground",
                Intent.ACTION_BATTERY_CHANGED, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, "com.android.music.musicservicecommand",
                "com.soldalio.action.changechannel", "com.soldalio.action.channelup",
                "com.soldalio.action.channeldown", "com.soldalio.action.showchannellist"})
            filter.addAction(action);
        registerReceiver(receiver, filter);

        // Posted, so setup starts only after onCreate has returned.
        handler.post(new LoadTaskRunnable(this));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        // Drops pending delayed restarts, status refreshes and the controls' hide task, so none of
        // them runs after destroy.
        handler.removeCallbacksAndMessages(null);
        stopRunning();
        // A null session means the engine was never set up, so only the tuner is released.
        // Otherwise the session is stopped and destroyed before the manager, and the library is
        // freed last.
        if (session != null) {
            stopPlayback();
            engine.destroySession(SESSION);
            engine.closeManager();
            engine.destroyManager();
            engine.freeLibrary();
        }
        Bridge.getBridge().DeInit();
        super.onDestroy();
    }

    // SetupTask's callback: play the saved channels, or scan for some first.
    void onSetupFinished(boolean tunerFound) {
        // Hands the current display mode and the surface to the engine before any playback starts.
        updateDisplayMode(displayMode);
        if (!tunerFound) {
            controls.setStatus(getString(R.string.str_no_tuner));
            return;
        }
        channels = settings.getChannels(this);
        // With nothing saved, the scan screen runs first, and onActivityResult continues from
        // there.
        if (channels.isEmpty())
            startActivityForResult(new Intent(this, ChannelScanActivity.class), REQUEST_SCAN);
        else
            playChannel(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: channels are reread from settings however the scan screen
        // ended.
        if (requestCode != REQUEST_SCAN)
            return;
        channels = settings.getChannels(this);
        if (channels.isEmpty())
            controls.setStatus(getString(R.string.str_no_channels));
        else
            playChannel(0);
    }

    void onMessage(Message msg) {
        switch (msg.what) {
            case 11:
                gestureState.active = false;
                break;
            case 21:
                encryptedHintView.setVisibility(View.GONE);
                break;
            case 22:
                controls.setStatus((String) msg.obj);
                handler.post(new StatusRunnable(this));
                break;
            case 25:
                hideControls();
                break;
            case 23:
                // nType 0 plays the bundled path; any other type moves on to the next channel.
                if (msg.getData().getInt("nType") == 0)
                    playUri(msg.getData().getString("path"));
                else
                    changeChannel(currentServicePos + 1);
                break;
            case 44:
                channelListView.setSelection(msg.getData().getInt("ch_idx"));
                break;
            case MSG_EVENT:
                String event = (String) msg.obj;
                // For example, "index: 3" gives substring(7) = "3" and plays the fourth channel;
                // an index outside the list is ignored.
                if (event.startsWith("index: ")) {
                    int index = Integer.parseInt(event.substring(7));
                    if (index >= 0 && index < channels.size())
                        playChannel(index);
                } else if (event.endsWith(".channelup")) {
                    changeChannel(currentServicePos + 1);
                } else if (event.endsWith(".channeldown")) {
                    changeChannel(currentServicePos - 1);
                } else if (event.endsWith(".showchannellist")) {
                    showChannelList();
                }
                break;
        }
    }

    void postEvent(String event) {
        handler.sendMessage(handler.obtainMessage(MSG_EVENT, event));
    }

    void changeChannel(int position) {
        // Wraps around the ends. With 5 channels, position -1 gives (-1 + 5) % 5 = 4, and position
        // 5 gives 10 % 5 = 0.
        if (!channels.isEmpty())
            playChannel((position + channels.size()) % channels.size());
    }

    void playChannel(int position) {
        // Does nothing until the session exists, so events before setup are dropped.
        if (session == null)
            return;
        // Stops the clock, the session and the tuner stream, and sets playState to 4 before the
        // new channel is tuned.
        stopPlayback();
        currentServicePos = position;
        int mhz = channels.get(position);
        Bridge bridge = Bridge.getBridge();
        // On a failed tune the status names the frequency, and playState stays 4.
        if (!bridge.Tune(mhz, 8000, 1)) {
            controls.setStatus(getString(R.string.str_no_signal, mhz));
        } else {
            bridge.StartTSData();
            session.setString("url", "dtmb://" + mhz);
            // Only a successful play sets live state 3 and starts the clock; a failure leaves
            // playState at 4.
            if (session.play()) {
                playState = 3;
                startClock();
            }
        }
        controls.updateStatus();
    }

    void playUri(String path) {
        stopPlayback();
        // Kept so requestPlayback can restart this URI from state 2.
        queuedUri = path;
        session.setString("url", path);
        if (session.play()) {
            playState = 0;
            startClock();
        }
        controls.updateStatus();
    }

    void stopPlayback() {
        stopRunning();
        session.stop();
        Bridge.getBridge().StopTSData();
        paused = false;
        // Every play path calls this first, so a failed start always leaves state 4 with the pause
        // image on the play button.
        playState = 4;
        controls.setButtonImage(R.id.btn_tc_play, R.drawable.btn_pause);
    }

    void startClock() {
        startTime = new Date();
        isRunning = true;
        // Each call starts a new ClockUpdateTask thread, and isRunning is the only signal it gets.
        new Thread(new ClockUpdateTask(this)).start();
    }

    void stopRunning() {
        // Only clears the flag; the clock thread is not joined.
        isRunning = false;
    }

    // Restarts the current item after delay ms: the live channel, or the queued URI where it was.
    void requestPlayback(int delay) {
        // playState is checked when the runnable fires, not when it is posted. State 4 re-tunes
        // the current channel, state 2 replays the queued URI from resumePosition, and other
        // states do nothing.
        handler.postDelayed(() -> {
            if (playState == 4) {
                playChannel(currentServicePos);
            } else if (playState == 2) {
                session.setString("url", queuedUri);
                // The position is set before play, so the replay starts where it left off.
                session.setValue("position", resumePosition);
                if (session.play()) {
                    playState = 0;
                    startClock();
                }
            }
        }, delay);
    }

    void togglePlayback() {
        // paused flips only when the engine accepts the pause or resume, but the button image and
        // status are refreshed either way.
        if (paused ? session.resume() : session.pause())
            paused = !paused;
        controls.setButtonImage(R.id.btn_tc_play, paused ? R.drawable.btn_play : R.drawable.btn_pause);
        controls.updateStatus();
    }

    void pausePlayback() {
        // A live channel pauses through togglePlayback; a playing URI moves to state 1. Other
        // states are left as they are.
        if (playState == 3 && !paused)
            togglePlayback();
        else if (playState == 0 && session.pause())
            playState = 1;
    }

    void onScreenOff() {
        pausePlayback();
    }

    // A mostly horizontal fling: left for the next channel, right for the previous one.
    boolean handleFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // With no start event, or a mostly vertical or diagonal tie, the fling is not handled
        // here, which leaves vertical moves to the volume scroll.
        if (e1 == null || Math.abs(e2.getX() - e1.getX()) <= Math.abs(e2.getY() - e1.getY()))
            return false;
        changeChannel(currentServicePos + (e2.getX() < e1.getX() ? 1 : -1));
        return true;
    }

    void showChannelList() {
        // The list opens with the current channel as its selection.
        channelSelection = currentServicePos;
        List<String> names = new ArrayList<>();
        for (int i = 0; i < channels.size(); i++)
            names.add(getString(R.string.str_channel_item, i + 1, channels.get(i)));
        channelListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        channelListView.setVisibility(View.VISIBLE);
    }

    void openChannelList() {
        hideControls();
        showChannelList();
    }

    void showControls() {
        controls.showControls();
        // Posted, so the status refresh runs after the bar is shown.
        handler.post(new ControlsStatusRunnable(this));
    }

    void hideControls() {
        controls.hideControls();
    }

    void showOverlay() {
        controls.showOverlay();
    }

    void hideOverlay() {
        controls.hideOverlay();
    }

    int aspectMode() {
        return displayMode;
    }

    void updateDisplayMode(int mode) {
        displayMode = mode;
        // Without an engine the mode is only stored; it is applied once onSetupFinished calls this
        // again.
        if (engine != null)
            engine.setDisplayWindow(SESSION, String.valueOf(mode), surfaceView.getHolder().getSurface());
    }

    // Modes 0 and 2 fill the screen; mode 1 keeps the video's aspect from its videoinfo.
    void updateAspectView() {
        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        View root = findViewById(R.id.root_view);
        // The aspect needs mode 1, a session and a laid-out root view; otherwise the surface fills
        // the parent.
        if (displayMode == 1 && session != null && root.getHeight() > 0) {
            CSplitBlob info = new CSplitBlob(session.getString("videoinfo"), ESCAPE);
            // Row 5, column 0 of videoinfo is read as "W:H", and any other shape leaves the
            // surface full size.
            String[] aspect = String.valueOf(info.getItem(5, 0)).split(":");
            if (aspect.length == 2) {
                float ratio = Float.parseFloat(aspect[0]) / Float.parseFloat(aspect[1]);
                // Fits the video inside the root. For example, a 1920 x 1080 root with 4:3 gives
                // width min(1920, round(1080 * 1.333)) = 1440 and height round(1440 / 1.333) =
                // 1080.
                params.width = Math.min(root.getWidth(), Math.round(root.getHeight() * ratio));
                params.height = Math.round(params.width / ratio);
            }
        }
        surfaceView.setLayoutParams(params);
    }

    boolean isCharging(Intent intent) {
        // The power connect and disconnect broadcasts decide by their action alone.
        // Battery-changed reads EXTRA_STATUS, where full also counts as charging and a missing
        // status counts as not charging.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
            return true;
        if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
            return false;
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    void updateBatteryImage(int level, boolean charging) {
        // Charging overrides the level. Otherwise 61 to 100 shows full, 21 to 60 mid, and 20 or
        // below low.
        if (charging)
            batteryView.setImageResource(R.drawable.battery_charging);
        else if (level > 60)
            batteryView.setImageResource(R.drawable.battery_full);
        else if (level > 20)
            batteryView.setImageResource(R.drawable.battery_mid);
        else
            batteryView.setImageResource(R.drawable.battery_low);
    }

    // One layout for every dialog: radio ids are the positions, and the current choice is checked
    // before the listener is set.
    Dialog showDialog(int title, List<String> labels, int checked,
            RadioGroup.OnCheckedChangeListener listener, View.OnClickListener close) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        RadioGroup group = (RadioGroup) dialog.findViewById(R.id.dialog_group);
        for (int i = 0; i < labels.size(); i++) {
            RadioButton button = new RadioButton(this);
            // Each button id is its list position, so a listener's checkedId is the index into
            // labels.
            button.setId(i);
            button.setText(labels.get(i));
            group.addView(button);
        }
        // An out-of-range choice, such as -1, leaves nothing checked. Checking before the listener
        // is attached keeps the preselection from firing it.
        if (checked >= 0 && checked < labels.size())
            group.check(checked);
        group.setOnCheckedChangeListener(listener);
        dialog.findViewById(R.id.dialog_close).setOnClickListener(close);
        // Every dialog gets the same cancel and back-key listeners, which is what KeyDialogHost
        // marks.
        dialog.setOnCancelListener(new DialogCancelListener(this));
        dialog.setOnKeyListener(new DialogBackKeyListener(this));
        dialog.show();
        return dialog;
    }

    void showOptionMenu() {
        hideControls();
        ArrayList<String> items = new ArrayList<>(Arrays.asList(getString(R.string.str_option_audio_track),
                getString(R.string.str_option_audio_mode), getString(R.string.str_option_subtitle),
                getString(R.string.str_option_display), getString(R.string.str_option_codec)));
        // The listener gets the five labels in this same order, so items and its arguments must
        // stay aligned.
        optionDialog = showDialog(R.string.str_options, items, -1, new OptionMenuCheckedListener(this, items,
                items.get(0), items.get(1), items.get(2), items.get(3), items.get(4)), new PopupCloseClickListener(this));
    }

    // The second column of each row the session shows for item: one entry a track.
    List<String> trackNames(String item) {
        List<String> names = new ArrayList<>();
        CSplitBlob rows = session.show(item);
        // A failed show gives null and so an empty list.
        for (int i = 0; rows != null && i < rows.getNumberRows(); i++)
            names.add(rows.getItem(i, 1));
        return names;
    }

    void selectAudioTrack() {
        // The session's current audio value is used directly as the index of the checked button.
        audioTrackDialog = showDialog(R.string.str_option_audio_track, trackNames("audio"), session.getValue("audio"),
                new AudioTrackCheckedListener(this), new AudioTrackCloseClickListener(this));
    }

    void selectAudioMode() {
        audioModeDialog = showDialog(R.string.str_option_audio_mode, Arrays.asList(audioModes),
                Arrays.asList(audioModes).indexOf(settings.getAudioMode(this)),
                new AudioModeCheckedListener(this), new AudioModeCloseClickListener(this));
    }

    void selectSubtitle() {
        List<String> labels = new ArrayList<>();
        labels.add(getString(R.string.str_default_track));
        labels.addAll(trackNames("subtitle"));
        // Position 0 is the default-track entry, so engine track n sits at position n + 1, and the
        // default value -1 lands on 0.
        trackOptionDialog = showDialog(R.string.str_option_subtitle, labels, session.getValue("subtitle") + 1,
                new TrackOptionCheckedListener(this), new TrackOptionCloseClickListener(this));
    }

    void selectDisplayOption() {
        displayOptionDialog = showDialog(R.string.str_option_display,
                Arrays.asList(getResources().getStringArray(R.array.display_options)), settings.getDisplayOption(this) - 1,
                new DisplayOptionCheckedListener(this), new DisplayOptionCloseClickListener(this));
    }

    void selectVideoCodec() {
        videoCodecDialog = showDialog(R.string.str_option_codec,
                Arrays.asList(getResources().getStringArray(R.array.video_codecs)), settings.getVideoCodecMode(this) == 2 ? 1 : 0,
                new VideoCodecCheckedListener(this), new VideoCodecCloseClickListener(this));
    }

    void selectDefaultTrack() {
        // -1 selects the default subtitle track, matching position 0 in selectSubtitle.
        session.select("subtitle", -1);
    }

    void selectCurrentTrack(int track) {
        session.select("subtitle", track);
    }
}
