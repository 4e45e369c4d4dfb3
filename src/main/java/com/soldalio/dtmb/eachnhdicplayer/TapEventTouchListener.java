/*
 * Sends finger down and finger up on its view to the session as "componentcmd" strings that carry
 * the touch point. It consumes every touch.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class TapEventTouchListener implements View.OnTouchListener {
    final PlaybackActivity activity;

    TapEventTouchListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int px = (int) event.getX();
        int py = (int) event.getY();
        String item = "";
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are truncated to ints, and the last field marks the press: touching
                // at 12.7,40.2 sends "ginga,TapEvent,12,40,1", and lifting sends the same string
                // ending in 0.
                item = "ginga,TapEvent," + px + "," + py + "," + 1;
                break;
            case MotionEvent.ACTION_UP:
                item = "ginga,TapEvent," + px + "," + py + "," + 0;
                break;
        }

        Log.i(activity.tag, item);
        if (!item.equals(""))
            activity.session.setString("componentcmd", item);

        return true;
    }
}
