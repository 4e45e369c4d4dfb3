/*
 * Dismisses the options-menu dialog from its close button without opening any of the option
 * selectors.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class PopupCloseClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    PopupCloseClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.optionDialog.dismiss();
    }
}
