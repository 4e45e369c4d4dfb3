/*
 * Shows the controls on a click. When a gesture is active, it first queues handler message 11 to
 * arrive 100 ms later.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class ShowControlsClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    ShowControlsClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.gestureState.active) {
            activity.handler.sendEmptyMessageDelayed(11, 100);
        }
        activity.showControls();
    }
}
