/*
 * Dismisses the track-option dialog from its close button, leaving both the default and the
 * current track choices untouched.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class TrackOptionCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    TrackOptionCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.trackOptionDialog.dismiss();
    }
}
