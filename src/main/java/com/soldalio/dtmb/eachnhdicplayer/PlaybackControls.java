/*
 * Owns the control bar, the info overlay and a hide timer that runs on activity.handler. Showing
 * the bar or any interaction reposts the single hideTask, and hiding the bar cancels it.
 * updateStatus reads the activity's channels, currentServicePos, paused and playState to build the
 * channel line. The volume gesture needs handleDown first, because it records the starting Y and
 * volume that handleScroll measures from.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.Context;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soldalio.usbtuner.Bridge;

/**
 * The control bar (aspect, play/pause and channel list buttons) and the info overlay (channel
 * info, clock, battery and status). The bar hides itself after HIDE_DELAY_MS without interaction.
 */
class PlaybackControls {
    static final long HIDE_DELAY_MS = 5000;

    final PlaybackActivity activity;
    final View controlBar;
    final View overlay;
    final TextView channelInfo;
    final TextView statusView;
    final AudioManager audioManager;
    /**
     * One Runnable instance, so removeCallbacks can find the one that was posted earlier.
     */
    final Runnable hideTask;
    float downY;
    int downVolume;

    PlaybackControls(PlaybackActivity activity) {
        this.activity = activity;
        controlBar = activity.findViewById(R.id.control_bar);
        overlay = activity.findViewById(R.id.info_overlay);
        channelInfo = (TextView) activity.findViewById(R.id.channel_info);
        statusView = (TextView) activity.findViewById(R.id.status);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        hideTask = activity::hideControls;
    }

    void showControls() {
        controlBar.setVisibility(View.VISIBLE);
        // Showing the bar also starts its idle countdown.
        onUserInteraction();
    }

    void hideControls() {
        // Cancels any pending hide so a stale timer cannot fire later.
        activity.handler.removeCallbacks(hideTask);
        controlBar.setVisibility(View.GONE);
    }

    // Restarts the idle count that hides the bar.
    void onUserInteraction() {
        activity.handler.removeCallbacks(hideTask);
        activity.handler.postDelayed(hideTask, HIDE_DELAY_MS);
    }

    void showOverlay() {
        overlay.setVisibility(View.VISIBLE);
    }

    void hideOverlay() {
        overlay.setVisibility(View.GONE);
    }

    boolean isShowing() {
        // Reports the info overlay, not the control bar.
        return overlay.getVisibility() == View.VISIBLE;
    }

    // 1: clock and status, 2: clock only, 3: status only.
    void applyDisplayOption(int option) {
        // Any other option shows both views.
        activity.clockView.setVisibility(option == 3 ? View.GONE : View.VISIBLE);
        statusView.setVisibility(option == 2 ? View.GONE : View.VISIBLE);
    }

    void setStatus(String status) {
        statusView.setText(status);
    }

    // Channel, signal quality and play state.
    void updateStatus() {
        // Prevents channels.get on an empty list before any channel is known.
        if (activity.channels.isEmpty())
            return;
        Bridge bridge = Bridge.getBridge();
        // -1 when no tuner is attached, shown as 0 below.
        int quality = bridge.IsAttached() ? bridge.GetSignalQuality() : -1;
        // Outside a live pause, the text comes from play_states indexed by playState 0 to 4, so
        // the array needs five entries.
        String state = activity.paused ? activity.getString(R.string.str_paused)
                : activity.getResources().getStringArray(R.array.play_states)[activity.playState];
        channelInfo.setText(activity.getString(R.string.str_channel_info, activity.currentServicePos + 1,
                activity.channels.get(activity.currentServicePos), Math.max(quality, 0), state));
    }

    void setButtonImage(int id, int drawable) {
        activity.findViewById(id).setBackgroundResource(drawable);
    }

    boolean handleDown(MotionEvent event) {
        downY = event.getY();
        // The baseline that handleScroll adds its change to.
        downVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        return true;
    }

    // A mostly vertical scroll sets the music volume: the video's full height spans the range.
    boolean handleScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        // A mostly horizontal move returns false and is left to the fling handling.
        if (e1 == null || Math.abs(e2.getY() - e1.getY()) <= Math.abs(e2.getX() - e1.getX()))
            return false;
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamped to at least 1, so a view with no height yet cannot divide by zero.
        int height = Math.max(activity.surfaceView.getHeight(), 1);
        // Dragging up raises the volume. For example, with max 15 and a 1000 px surface, a 200 px
        // drag up gives round(200 * 15 / 1000) = +3.
        int volume = downVolume + Math.round((downY - e2.getY()) * max / height);
        // The result is clamped to 0 through max, and flag 0 changes the volume without showing
        // the system UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(max, volume)), 0);
        // Marks a gesture in progress; PlaybackActivity clears it on message 11.
        activity.gestureState.active = true;
        return true;
    }
}
