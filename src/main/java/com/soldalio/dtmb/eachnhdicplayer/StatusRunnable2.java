package com.soldalio.dtmb.eachnhdicplayer;

class StatusRunnable2 implements Runnable {
    final PlaybackActivity activity;

    StatusRunnable2(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Same refresh as StatusRunnable. controls must exist when this runs.
        activity.controls.updateStatus();
    }
}
