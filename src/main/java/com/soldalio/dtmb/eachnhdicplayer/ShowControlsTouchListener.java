/*
 * Shows the controls on every touch, queuing message 11 after 100 ms while a gesture is active.
 * The gesture detector then decides whether the touch is consumed.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.MotionEvent;
import android.view.View;

class ShowControlsTouchListener implements View.OnTouchListener {
    final PlaybackActivity activity;

    ShowControlsTouchListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (activity.gestureState.active) {
            activity.handler.sendEmptyMessageDelayed(11, 100);
        }
        activity.showControls();
        return activity.gestureDetector.onTouchEvent(event);
    }
}
