/*
 * Closes the audio-mode dialog when its close button is clicked, leaving the stored audio mode
 * unchanged.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class AudioModeCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    AudioModeCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.audioModeDialog.dismiss();
    }
}
