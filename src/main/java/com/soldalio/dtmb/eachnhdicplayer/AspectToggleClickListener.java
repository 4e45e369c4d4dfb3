/*
 * Switches the display mode from the aspect button after hiding the controls: mode 1 goes to the
 * full-screen mode the setting picks, any other mode goes to 1. The button icon and the aspect
 * view are then updated to match.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class AspectToggleClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    AspectToggleClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideControls();

        // Toggle between display mode 1 and the full-screen mode from the settings
        if (1 == activity.aspectMode()) {
            // A display-mode setting of 0 maps to mode 2, and any other setting maps to mode 0.
            if (PlayerStateHelper.getDisplayModeSetting() == 0)
                activity.updateDisplayMode(2);
            else
                activity.updateDisplayMode(0);
            activity.controls.setButtonImage(R.id.btn_tc_disp, R.drawable.btn_disp_lettbox);
        } else {
            activity.updateDisplayMode(1);
            activity.controls.setButtonImage(R.id.btn_tc_disp, R.drawable.btn_disp_stretch);
        }

        activity.updateAspectView();
    }
}
