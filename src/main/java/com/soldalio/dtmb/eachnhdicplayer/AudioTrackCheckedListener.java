/*
 * Selects the checked audio track in the session, passing the radio id as the track index, then
 * closes the audio-track dialog.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.widget.RadioGroup;

class AudioTrackCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final PlaybackActivity activity;

    AudioTrackCheckedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        activity.session.select("audio", checkedId);
        activity.audioTrackDialog.dismiss();
    }
}
