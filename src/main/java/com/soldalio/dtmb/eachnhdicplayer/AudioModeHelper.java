/*
 * Stores the mode in the player settings first, then writes it into the status line through the
 * str_audio_mode format.
 */
package com.soldalio.dtmb.eachnhdicplayer;

/**
 * Remembers the chosen audio mode for the next session and shows it in the status.
 */
class AudioModeHelper {
    static void applyAudioMode(PlaybackActivity activity, String mode) {
        activity.settings.setAudioMode(activity, mode);
        activity.controls.setStatus(activity.getString(R.string.str_audio_mode, mode));
    }
}
