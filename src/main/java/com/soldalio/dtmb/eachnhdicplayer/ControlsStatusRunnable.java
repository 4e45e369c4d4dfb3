/*
 * Refreshes the channel status line once; showControls posts it so the refresh runs on the main
 * handler after the bar is shown.
 */
package com.soldalio.dtmb.eachnhdicplayer;

class ControlsStatusRunnable implements Runnable {
    final PlaybackActivity activity;

    ControlsStatusRunnable(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Same refresh as StatusRunnable. controls must exist when this runs.
        activity.controls.updateStatus();
    }
}
