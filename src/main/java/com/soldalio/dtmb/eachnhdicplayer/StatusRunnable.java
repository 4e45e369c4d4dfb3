/*
 * When run, refreshes the status shown by the controls; activity.controls must be non-null by
 * then.
 */
package com.soldalio.dtmb.eachnhdicplayer;

class StatusRunnable implements Runnable {
    final PlaybackActivity activity;

    StatusRunnable(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.controls.updateStatus();
    }
}
