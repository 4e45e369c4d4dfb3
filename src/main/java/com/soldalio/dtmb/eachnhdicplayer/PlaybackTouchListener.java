/*
 * Keeps the controls alive during touches: down and move count as user interaction, and lifting
 * the finger hides the controls. The event is never consumed, so other handlers still receive it.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.MotionEvent;
import android.view.View;

class PlaybackTouchListener implements View.OnTouchListener {
    final PlaybackActivity activity;

    PlaybackTouchListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (activity.controls != null)
                activity.controls.onUserInteraction();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            if (activity.controls != null)
                activity.controls.onUserInteraction();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            activity.hideControls();
        }
        return false;
    }
}
