/*
 * Dismisses the display-option dialog from its close button, leaving the stored display option as
 * it was.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class DisplayOptionCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    DisplayOptionCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.displayOptionDialog.dismiss();
    }
}
