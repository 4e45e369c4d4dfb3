/*
 * Saves the display option picked in its dialog and applies it to the on-screen controls when they
 * exist. The dialog closes in either case.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.widget.RadioGroup;

class DisplayOptionCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final PlaybackActivity activity;

    DisplayOptionCheckedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Radio ids start at 0 while stored options start at 1, so id 0 means option 1. Picking
        // the option already stored only dismisses the dialog.
        if (activity.settings.getDisplayOption(activity) == (checkedId + 1)) {
            activity.displayOptionDialog.dismiss();
        } else {
            activity.settings.setDisplayOption(activity, (checkedId + 1));

            if (activity.controls != null) {
                activity.controls.applyDisplayOption(activity.settings.getDisplayOption(activity));
            }

            activity.displayOptionDialog.dismiss();
        }
    }
}
