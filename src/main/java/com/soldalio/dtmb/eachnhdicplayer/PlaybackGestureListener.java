/*
 * Turns gestures on the playback surface into actions. Down and scroll go to the controls when
 * they exist, and fling goes to the activity. A single tap toggles the overlay. A long press shows
 * a toast of channel and video details when the channel-info setting is on.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.soldalio.cipl.CSplitBlob;

class PlaybackGestureListener implements GestureDetector.OnGestureListener {
    final PlaybackActivity activity;

    PlaybackGestureListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        if (activity.controls != null)
            return activity.controls.handleDown(event);

        // Without controls, the down event is reported as not handled.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return activity.handleFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        if (activity.settings.isChannelInfoEnabled(activity)) {
            Log.i(activity.tag, String.format("show channel info --- session: %s", activity.session.getString("origin")));
            String msg = "";
            // The current service number forms the query "service N", for example "service 3". A
            // null result leaves that part out of the message.
            int cservice = activity.session.getValue("cservice");
            String item = "service " + cservice;
            CSplitBlob service = activity.session.show(item);
            if (service != null)
                msg += String.format("%s %s\n\n", service.getItem(0, 7), service.getItem(0, 1));

            String videoInfo = activity.session.getString("videoinfo");
            Log.i(activity.tag, "videoInfo: " + videoInfo);
            // Codec details are added only when the session reports non-empty video info, which is
            // split with PlaybackActivity.ESCAPE.
            if (!videoInfo.isEmpty()) {
                CSplitBlob av = new CSplitBlob(videoInfo, PlaybackActivity.ESCAPE);
                if (av != null) {
                    msg += "Codec_Name: " + av.getItem(0, 0) + "\n";
                    msg += "Width: " + av.getItem(3, 0) + "\n";
                    msg += "Height: " + av.getItem(4, 0) + "\n";
                    msg += "Aspect_Ratio: " + av.getItem(5, 0) + "\n";
                    msg += "Frame_Rate: " + av.getItem(6, 0) + "\n";
                    msg += "Bit_Rate: " + av.getItem(7, 0) + "\n";
                }
            }

            // The toast text is empty when neither the service nor the video info is found.
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

            Log.i(activity.tag, String.format("show channel info --- session: %s --- end", activity.session.getString("origin")));
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        if (activity.controls != null)
            return activity.controls.handleScroll(e1, e2, dx, dy);

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.i(activity.tag, "PlaybackActivity+++++++++++++++++++onSingleTapUp+" + e.getAction());
        if (activity.controls != null) {
            // Each tap flips the overlay: if the controls are showing it is hidden, otherwise it
            // is shown. The tap is never reported as consumed.
            if (activity.controls.isShowing()) {
                activity.hideOverlay();
            } else {
                activity.showOverlay();
            }
        }
        return false;
    }
}
