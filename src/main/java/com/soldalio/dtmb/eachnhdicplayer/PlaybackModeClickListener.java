/*
 * Hides the controls, then toggles playback only when the engine and session exist and playState
 * is 3. In any other state the click does nothing more.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class PlaybackModeClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    PlaybackModeClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideControls();

        if ((activity.engine == null) || (activity.session == null))
            return;

        switch (activity.playState) {
            case 3:
                activity.togglePlayback();
                break;
            default:
                break;
        }
    }
}
