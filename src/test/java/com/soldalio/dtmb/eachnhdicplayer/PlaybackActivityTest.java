/*
 * Runs PlaybackActivity under Robolectric through its whole life: setup with or without a tuner,
 * the scan that fills an empty channel list, live play, gestures, broadcasts, engine events, the
 * option dialogs and the licence check. Each test attaches the tuner with a comma list of
 * broadcast channels, saves the channels to play through PlayerSettings, and launches. It then
 * polls with waitFor, because setup and engine events finish on other threads. idleFor instead
 * advances the main looper's clock to fire delayed UI work such as hide timers. playState 3 is
 * what the tests wait for once a channel plays, and 4 is what they expect after a failure.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.UsbTuner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    /**
     * Three on-air channels at 474, 602 and 714 MHz named News, Sports and Movies; playing the 714
     * entry brings up the encrypted hint.
     */
    private static final String ON_AIR = "474:35:News:0,602:22:Sports:0,714:12:Movies:1";
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity activity;

    @After
    public void tearDown() {
        // Tests that relaunch replace controller, so only the latest activity is torn down here.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all, and drains the main looper
        // each round so posted results land; the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs everything that falls due,
        // without sleeping in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void launch() {
        controller = Robolectric.buildActivity(PlaybackActivity.class).setup();
        activity = controller.get();
    }

    // Starts the player on the saved channels with the tuner attached, and waits for the first one to play.
    private void startPlaying(Integer... saved) throws InterruptedException {
        UsbTuner.attach(context, true, true, ON_AIR);
        new PlayerSettings().setChannels(context, Arrays.asList(saved));
        launch();
        waitFor(() -> activity.playState == 3);
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private void touch(View view, int action, float x, float y, long downTime) {
        // Every event of one gesture shares the same downTime, which ties them together; the event
        // is recycled because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private void drag(View view, float x1, float y1, float x2, float y2) {
        // Down, two moves and up, 10 ms apart, give the gesture detector both a distance and a
        // speed, so a long horizontal drag reads as a fling and a vertical one as a scroll.
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, x1, y1, down);
        idleFor(10);
        touch(view, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, down);
        idleFor(10);
        touch(view, MotionEvent.ACTION_MOVE, x2, y2, down);
        idleFor(10);
        touch(view, MotionEvent.ACTION_UP, x2, y2, down);
    }

    @Test
    public void startsAfterAskingForTheTunerAndPlaysTheSavedChannelWithItsClock() throws Exception {
        // The first attach flag is false here, unlike in startPlaying, yet setup still reaches
        // play on the first saved channel as service 1, with the status, the channel line and a
        // clock one second in.
        UsbTuner.attach(context, false, true, ON_AIR);
        new PlayerSettings().setChannels(context, Arrays.asList(474, 602));
        launch();
        waitFor(() -> activity.playState == 3);
        assertEquals("dtmb://474", activity.session.getString("origin"));
        assertEquals(1, activity.session.getValue("cservice"));
        waitFor(() -> text(R.id.status).equals("playing dtmb://474"));
        assertEquals("CH1 474 MHz signal 80% playing", text(R.id.channel_info));
        waitFor(() -> text(R.id.clock).equals("00:00:01"));
    }

    @Test
    public void withoutATunerTheStatusSaysSo() throws Exception {
        // No tuner is attached, so setup reports none found and play ends in state 4.
        launch();
        waitFor(() -> text(R.id.status).equals("No tuner found"));
        assertEquals(4, activity.playState);
    }

    @Test
    public void scansTheBandSavesWhatLocksAndPlaysItsFirstChannel() throws Exception {
        // With no saved channels, the activity starts the scan for a result, and the scanner is
        // built from that intent. Closing the scanner saves the locked frequencies in order, [530,
        // 602], before the result comes back.
        UsbTuner.attach(context, true, true, "530:12:News:0,602:22:Sports:0");
        launch();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ChannelScanActivity.class.getName(), scan.getComponent().getClassName());
        ChannelScanActivity scanner = Robolectric.buildActivity(ChannelScanActivity.class, scan).setup().get();
        waitFor(() -> scanner.statusView.getText().toString().equals("2 channels found"));
        assertEquals("530 MHz quality 40%", scanner.found.getItem(0));
        assertEquals(49, scanner.progressBar.getProgress());
        scanner.findViewById(R.id.scan_close).performClick();
        assertTrue(scanner.isFinishing());
        assertEquals(Arrays.asList(530, 602), new PlayerSettings().getChannels(context));

        // Delivering the result with code 0 makes the activity play the first channel it just
        // saved.
        shadowOf(activity).receiveResult(scan, 0, null);
        waitFor(() -> activity.playState == 3);
        assertEquals("dtmb://530", activity.session.getString("origin"));
    }

    @Test
    public void aScanWithNothingOnAirLeavesNoChannels() throws Exception {
        // An empty on-air list leaves nothing saved, and the status is already set when the result
        // is delivered, with no wait.
        UsbTuner.attach(context, true, true, "");
        launch();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        ChannelScanActivity scanner = Robolectric.buildActivity(ChannelScanActivity.class, scan).setup().get();
        scanner.findViewById(R.id.scan_close).performClick();
        shadowOf(activity).receiveResult(scan, 0, null);
        assertEquals("No channels found", text(R.id.status));
        assertEquals(4, activity.playState);
    }

    @Test
    public void aChannelWithoutLockShowsNoSignal() throws Exception {
        // 482 MHz is saved but not on air, so switching to position 1 stops play at once, with
        // state 4 and isRunning false.
        startPlaying(474, 482);
        activity.changeChannel(1);
        assertEquals("No signal on 482 MHz", text(R.id.status));
        assertEquals(4, activity.playState);
        assertFalse(activity.isRunning);
    }

    @Test
    public void playPauseButtonPausesAndResumesLivePlay() throws Exception {
        startPlaying(474);
        activity.findViewById(R.id.btn_tc_play).performClick();
        assertTrue(activity.paused);
        assertEquals(R.drawable.btn_play, shadowOf(activity.findViewById(R.id.btn_tc_play).getBackground()).getCreatedFromResId());
        // The position must stay the same across 1.2 s while paused.
        int position = activity.session.getValue("position");
        Thread.sleep(1200);
        assertEquals(position, activity.session.getValue("position"));
        activity.findViewById(R.id.btn_tc_play).performClick();
        assertFalse(activity.paused);
    }

    @Test
    public void aspectButtonTogglesLetterboxAgainstFullScreen() throws Exception {
        startPlaying(474);
        View button = activity.findViewById(R.id.btn_tc_disp);
        // The first click picks mode 1, a 16:9 letterbox checked as 16 times height against 9
        // times width within 16. The second click picks mode 2 at full width, and the icon changes
        // each time.
        button.performClick();
        assertEquals(1, activity.aspectMode());
        assertEquals(R.drawable.btn_disp_stretch, shadowOf(button.getBackground()).getCreatedFromResId());
        ViewGroup.LayoutParams params = activity.surfaceView.getLayoutParams();
        assertEquals(16 * params.height, 9 * params.width, 16);
        button.performClick();
        assertEquals(2, activity.aspectMode());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.surfaceView.getLayoutParams().width);
        assertEquals(R.drawable.btn_disp_lettbox, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void channelListOpensOnTheCurrentChannelAndPlaysTheChosenOne() throws Exception {
        startPlaying(474, 602, 714);
        // After a move to position 1, the list opens with that row selected and channelSelection
        // at -1, and clicking row 2 plays 714. Later, tapping the overlay's channel info opens the
        // list again.
        activity.changeChannel(1);
        activity.showControls();
        activity.findViewById(R.id.btn_tc_list).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.control_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.channelListView.getVisibility());
        waitFor(() -> activity.channelListView.getSelectedItemPosition() == 1);
        assertEquals(-1, activity.channelSelection);
        shadowOf(activity.channelListView).performItemClick(2);
        assertEquals(2, activity.currentServicePos);
        assertEquals("dtmb://714", activity.session.getString("origin"));

        activity.channelListView.setVisibility(View.GONE);
        activity.controls.channelInfo.performClick();
        assertEquals(View.VISIBLE, activity.channelListView.getVisibility());
    }

    @Test
    public void flingLeftAndRightChangesChannel() throws Exception {
        startPlaying(474, 602, 714);
        // A leftward fling steps forward, from 0 to 1. A rightward fling steps back and wraps,
        // from 1 to 0 and then from 0 to 2 of the three channels.
        drag(activity.surfaceView, 250, 200, 50, 210);
        assertEquals(1, activity.currentServicePos);
        drag(activity.surfaceView, 50, 200, 250, 210);
        drag(activity.surfaceView, 50, 200, 250, 210);
        assertEquals(2, activity.currentServicePos);
    }

    @Test
    public void broadcastsChangeChannelPauseAndShowTheBattery() throws Exception {
        startPlaying(474, 602, 714);
        // channeldown wraps position 0 to 2, changechannel jumps to its index extra of 1, and
        // channelup moves 1 to 2. Each is awaited because the broadcast is handled on the main
        // looper.
        context.sendBroadcast(new Intent("com.soldalio.action.channeldown"));
        waitFor(() -> activity.currentServicePos == 2);
        context.sendBroadcast(new Intent("com.soldalio.action.changechannel").putExtra("index", 1));
        waitFor(() -> activity.currentServicePos == 1);
        context.sendBroadcast(new Intent("com.soldalio.action.channelup"));
        waitFor(() -> activity.currentServicePos == 2);
        context.sendBroadcast(new Intent("com.soldalio.action.showchannellist"));
        waitFor(() -> activity.channelListView.getVisibility() == View.VISIBLE);

        // Level 9 of scale 50 is 9*100/50 = 18 percent, which shows the low icon; power connected
        // then switches to the charging icon.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 9)
                .putExtra(BatteryManager.EXTRA_SCALE, 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(18, activity.batteryLevel);
        assertEquals(R.drawable.battery_low, shadowOf(activity.batteryView.getDrawable()).getCreatedFromResId());
        context.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.battery_charging, shadowOf(activity.batteryView.getDrawable()).getCreatedFromResId());

        // With background play on, screen off leaves play running, while the music service's pause
        // command still pauses it.
        PlayerSettings.prefs(context).edit().putBoolean("backgroundplay", true).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.paused);
        context.sendBroadcast(new Intent("com.android.music.musicservicecommand").putExtra("command", "pause"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.paused);
    }

    @Test
    public void touchesShowTheBarAndTapsToggleTheOverlay() throws Exception {
        startPlaying(474);
        View bar = activity.findViewById(R.id.control_bar);
        long down = SystemClock.uptimeMillis();
        // A tap on the video shows the control bar but not the overlay.
        touch(activity.surfaceView, MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(activity.surfaceView, MotionEvent.ACTION_UP, 100, 100, down);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(activity.controls.isShowing());
        idleFor(4000);
        // Touching the bar restarts its hide timer: touched at 4 s, it is still visible at 8 s and
        // gone by 9.5 s, so it hides between 4 and 5.5 s after the last touch.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 1, SystemClock.uptimeMillis());
        idleFor(4000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        idleFor(1500);
        assertEquals(View.GONE, bar.getVisibility());

        // Clicking the clock shows the bar, lifting a finger on the bar hides it, and a later tap
        // on the video then shows the overlay.
        activity.clockView.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, 1, SystemClock.uptimeMillis());
        assertEquals(View.GONE, bar.getVisibility());
        touch(activity.surfaceView, MotionEvent.ACTION_DOWN, 100, 100, SystemClock.uptimeMillis());
        touch(activity.surfaceView, MotionEvent.ACTION_UP, 100, 100, SystemClock.uptimeMillis());
        assertTrue(activity.controls.isShowing());
    }

    @Test
    public void verticalScrollSetsTheVolumeUntilTheNextTouch() throws Exception {
        startPlaying(474);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        // Dragging upward from y 400 to y 100 raises the music volume from 0. The gesture stays
        // active after the finger lifts and ends within 200 ms of the next touch down.
        drag(activity.surfaceView, 100, 400, 105, 100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 0);
        assertTrue(activity.gestureState.active);
        touch(activity.surfaceView, MotionEvent.ACTION_DOWN, 100, 100, SystemClock.uptimeMillis());
        idleFor(200);
        assertFalse(activity.gestureState.active);
    }

    @Test
    public void longPressToastsTheServiceAndItsVideo() throws Exception {
        startPlaying(602);
        // Holding a touch for 1 s shows a toast that starts with frequency and name, then a blank
        // line, then the video's codec and size; with channelinfo off, no toast appears.
        touch(activity.surfaceView, MotionEvent.ACTION_DOWN, 100, 100, SystemClock.uptimeMillis());
        idleFor(1000);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("602 Sports\n\nCodec_Name: MPEG-2\nWidth: 720\nHeight: 576\n"));

        PlayerSettings.prefs(context).edit().putBoolean("channelinfo", false).commit();
        ShadowToast.reset();
        touch(activity.surfaceView, MotionEvent.ACTION_DOWN, 100, 100, SystemClock.uptimeMillis());
        idleFor(1000);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void engineEventsQueueAUriMoveOnAndKeepTheSnapshot() throws Exception {
        startPlaying(474, 602);
        // A PlayUri event plays that uri and puts play in state 0, and EndOfStream then moves to
        // the next channel and back to state 3. A Snapshot event stores its path in the pending
        // snapshot, which the test sets up with a target first.
        activity.engine.eventCallback(new String[] {"live", "CIPL_SDK_PlayUri\tfile:///sdcard/rec.ts"});
        waitFor(() -> activity.playState == 0);
        assertEquals("file:///sdcard/rec.ts", activity.session.getString("origin"));
        activity.engine.eventCallback(new String[] {"live", "CIPL_SDK_EndOfStream"});
        waitFor(() -> activity.playState == 3 && activity.currentServicePos == 1);
        activity.snapshot = new PlaybackActivity.Snapshot();
        activity.snapshot.target = activity.surfaceView;
        activity.engine.eventCallback(new String[] {"live", "CIPL_SDK_Snapshot\t/sdcard/shot.bmp"});
        waitFor(() -> "/sdcard/shot.bmp".equals(activity.snapshot.imagePath));
    }

    @Test
    public void anEncryptedChannelShowsItsHintForTenSeconds() throws Exception {
        startPlaying(714);
        // The hint appears when 714 plays and is gone after 10 s of looper time.
        waitFor(() -> activity.encryptedHintView.getVisibility() == View.VISIBLE);
        assertEquals("This channel is encrypted", activity.encryptedHintView.getText().toString());
        idleFor(10000);
        assertEquals(View.GONE, activity.encryptedHintView.getVisibility());
    }

    @Test
    public void subtitlesShowOverTheVideoAndTheirTapsGoToTheEngine() throws Exception {
        startPlaying(474);
        // Selecting subtitle 0 shows the subtitle view with a bitmap 160 wide, matching the 160x24
        // size the engine reports in CiplTest. A touch lifted at 120, 45 reaches the engine as a
        // tap command carrying those coordinates.
        assertTrue(activity.session.select("subtitle", 0));
        waitFor(() -> activity.subtitleView.getVisibility() == View.VISIBLE);
        assertEquals(160, activity.subtitleView.getDrawable().getIntrinsicWidth());
        touch(activity.subtitleView, MotionEvent.ACTION_UP, 120, 45, SystemClock.uptimeMillis());
        assertEquals("ginga,TapEvent,120,45,0", activity.session.getString("componentcmd"));
    }

    @Test
    public void aSavedRejectionStopsPlayWithTheLicenceStatus() throws Exception {
        // A saved registration file that reads result=no makes the licence check refuse.
        try (FileWriter saved = new FileWriter(context.getApplicationInfo().dataDir + "/verification_lib_reg.data")) {
            saved.write("result=no\ncode=\n");
        }
        startPlaying(474);
        // Replays channel 0 every 200 ms, at most 50 times, until playState leaves 3, and then
        // expects the refusal reason in the status and state 4.
        for (int i = 0; i < 50 && activity.playState == 3; i++) {
            Thread.sleep(200);
            activity.playChannel(0);
        }
        waitFor(() -> text(R.id.status).equals("Licence refused: Register was rejected previously"));
        assertEquals(4, activity.playState);
    }

    private static RadioGroup group(Dialog dialog) {
        return (RadioGroup) dialog.findViewById(R.id.dialog_group);
    }

    private static void close(Dialog dialog) {
        dialog.findViewById(R.id.dialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    // Opens the option menu from the control bar and picks option n.
    private void option(int n) {
        // The bar is shown first so its option button can be clicked, and checking option n leads
        // to the matching dialog.
        activity.showControls();
        activity.findViewById(R.id.btn_tc_option).performClick();
        group(activity.optionDialog).check(n);
        assertFalse(activity.optionDialog.isShowing());
    }

    @Test
    public void optionMenuOpensFromTheBarWithFiveOptions() throws Exception {
        // Opening the menu hides the bar, and its five options start with none checked.
        startPlaying(474);
        activity.showControls();
        activity.findViewById(R.id.btn_tc_option).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.control_bar).getVisibility());
        assertEquals(5, group(activity.optionDialog).getChildCount());
        assertEquals(-1, group(activity.optionDialog).getCheckedRadioButtonId());
        close(activity.optionDialog);
    }

    @Test
    public void audioTrackDialogListsTheTracksAndSelectsOne() throws Exception {
        startPlaying(474);
        option(0);
        // The current track, 0, is checked. Choosing 1 closes the dialog and sets audio to 1, and
        // reopening the dialog shows 1 checked.
        assertEquals(2, group(activity.audioTrackDialog).getChildCount());
        assertEquals(0, group(activity.audioTrackDialog).getCheckedRadioButtonId());
        group(activity.audioTrackDialog).check(1);
        assertFalse(activity.audioTrackDialog.isShowing());
        assertEquals(1, activity.session.getValue("audio"));
        option(0);
        assertEquals(1, group(activity.audioTrackDialog).getCheckedRadioButtonId());
        close(activity.audioTrackDialog);
    }

    @Test
    public void audioModeAndVideoCodecReachTheSessionAndTheNextOne() throws Exception {
        startPlaying(474);
        // Audio mode 3 is mono and takes effect at once with a status line. Video codec choice 1
        // maps to session mode 2 and restarts play, which passes through state 4 on its way back
        // to 3.
        option(1);
        group(activity.audioModeDialog).check(3);
        assertEquals("mono", activity.session.getString("audiomode"));
        assertEquals("Audio mode: mono", text(R.id.status));
        option(4);
        assertEquals(0, group(activity.videoCodecDialog).getCheckedRadioButtonId());
        group(activity.videoCodecDialog).check(1);
        assertFalse(activity.videoCodecDialog.isShowing());
        assertEquals(2, activity.session.getValue("videocodecmode"));
        assertEquals(4, activity.playState);
        waitFor(() -> activity.playState == 3);

        // After a relaunch, SetupTask applies the saved audio mode and codec mode to the new
        // session, and the audio mode dialog opens with 3 checked.
        controller.pause().stop().destroy();
        launch();
        waitFor(() -> activity.playState == 3);
        assertEquals("mono", activity.session.getString("audiomode"));
        assertEquals(2, activity.session.getValue("videocodecmode"));
        option(1);
        assertEquals(3, group(activity.audioModeDialog).getCheckedRadioButtonId());
        close(activity.audioModeDialog);
        option(4);
        close(activity.videoCodecDialog);
    }

    @Test
    public void subtitleDialogSelectsATrackOrTheDefault() throws Exception {
        startPlaying(474);
        option(2);
        // Row 0 is the default and row 1 the first track: checking 1 selects subtitle 0 and shows
        // the view, while checking 0 sets -1 and hides it.
        assertEquals(2, group(activity.trackOptionDialog).getChildCount());
        assertEquals(0, group(activity.trackOptionDialog).getCheckedRadioButtonId());
        group(activity.trackOptionDialog).check(1);
        assertEquals(0, activity.session.getValue("subtitle"));
        waitFor(() -> activity.subtitleView.getVisibility() == View.VISIBLE);
        option(2);
        group(activity.trackOptionDialog).check(0);
        assertEquals(-1, activity.session.getValue("subtitle"));
        waitFor(() -> activity.subtitleView.getVisibility() == View.GONE);
        option(2);
        close(activity.trackOptionDialog);
    }

    @Test
    public void displayOptionChoosesWhatTheOverlayShows() throws Exception {
        startPlaying(474);
        option(3);
        // Radio ids sit one below the stored option: the default of 1 shows as 0 checked, and
        // checking 1 stores 2, which shows the clock and hides the status. Checking 2 does the
        // reverse.
        assertEquals(0, group(activity.displayOptionDialog).getCheckedRadioButtonId());
        group(activity.displayOptionDialog).check(1);
        assertEquals(2, activity.settings.getDisplayOption(activity));
        assertEquals(View.VISIBLE, activity.clockView.getVisibility());
        assertEquals(View.GONE, activity.controls.statusView.getVisibility());
        option(3);
        group(activity.displayOptionDialog).check(2);
        assertEquals(View.GONE, activity.clockView.getVisibility());
        assertEquals(View.VISIBLE, activity.controls.statusView.getVisibility());
        option(3);
        close(activity.displayOptionDialog);

        // The last choice survives a relaunch, so the clock is already hidden before play starts.
        controller.pause().stop().destroy();
        launch();
        assertEquals(View.GONE, activity.clockView.getVisibility());
        waitFor(() -> activity.playState == 3);
    }

    @Test
    public void theBackKeyCancelsADialogAndHidesTheBar() throws Exception {
        startPlaying(474);
        // With the audio track dialog open and the bar shown again, a back key down and up on the
        // dialog closes both of them.
        option(0);
        activity.showControls();
        shadowOf(Looper.getMainLooper()).idle();
        activity.audioTrackDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.audioTrackDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.audioTrackDialog.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.control_bar).getVisibility());
    }
}
