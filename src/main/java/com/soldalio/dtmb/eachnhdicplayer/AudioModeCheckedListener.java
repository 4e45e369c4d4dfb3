/*
 * Applies the audio mode picked in the audio-mode dialog, saves it in the session under
 * "audiomode", and closes the dialog.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.widget.RadioGroup;

class AudioModeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final PlaybackActivity activity;

    AudioModeCheckedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId indexes audioModes directly, so the button ids must match the array positions.
        activity.session.setString("audiomode", activity.audioModes[checkedId]);
        AudioModeHelper.applyAudioMode(activity, activity.audioModes[checkedId]);
        activity.audioModeDialog.dismiss();
    }
}
