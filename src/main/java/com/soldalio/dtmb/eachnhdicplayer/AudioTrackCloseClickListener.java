/*
 * Closes the audio-track dialog from its close button, leaving the session's selected audio track
 * unchanged.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class AudioTrackCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    AudioTrackCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.audioTrackDialog.dismiss();
    }
}
