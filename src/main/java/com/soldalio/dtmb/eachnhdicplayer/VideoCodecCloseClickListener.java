/*
 * Dismisses the video-codec dialog from its close button; no codec mode is stored and playback is
 * not restarted.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class VideoCodecCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    VideoCodecCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.videoCodecDialog.dismiss();
    }
}
