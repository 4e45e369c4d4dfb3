/*
 * Switches the video codec mode chosen in its dialog. Radio id 1 maps to mode 2 and any other id
 * to mode 0; if that equals the stored mode, only the dialog closes. Otherwise playback is
 * stopped, the mode is written to the session and the settings, the surface view is hidden and
 * shown again, and playback is requested again.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

class VideoCodecCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final PlaybackActivity activity;

    VideoCodecCheckedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(activity.tag, "onCheckedChanged, group: " + group + ", checkedId: " + checkedId);

        int viewCount = group.getChildCount();
        Log.i(activity.tag, "onCheckedChanged, childCount: " + viewCount);
        // Child ids are only logged here, to show which ids the group holds.
        for (int i = 0; i < viewCount; i++) {
            View child = group.getChildAt(i);
            Log.i(activity.tag, "onCheckedChanged --- child_" + i + ": " + child.getId());
        }
        // When the chosen id's mode equals the stored mode, nothing is stopped or restarted.
        if (activity.settings.getVideoCodecMode(activity) != (checkedId == 1 ? 2 : 0)) {
            int mode = 0;
            // Stop playback after saving current resume position
            if (activity.playState == 3) {
                if (activity.isRunning) {
                    activity.stopRunning();
                }
                activity.session.stop();
                activity.playState = 4;
            } else if ((activity.playState == 0) || (activity.playState == 1)) {
                activity.resumePosition = activity.session.getValue("position");
                activity.session.stop();
                activity.playState = 2;
            }

            // The second option selects codec mode 2 (HW2)
            if (checkedId == 1)
                mode = 2;

            activity.session.setValue("videocodecmode", mode);
            Log.i(activity.tag, "set video codec mode to " + mode + " (HW2 == 2)");

            activity.settings.setVideoCodecMode(activity, mode);

            activity.surfaceView.setVisibility(View.INVISIBLE);
            activity.surfaceView.setVisibility(View.VISIBLE);
            activity.requestPlayback(0);
        }

        activity.videoCodecDialog.dismiss();
    }
}
