/*
 * Handles the track-option dialog. Radio id 0 selects the default track, and each later id selects
 * the current track at id minus one, so id 3 picks track 2. The dialog then closes.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.widget.RadioGroup;

class TrackOptionCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final PlaybackActivity activity;

    TrackOptionCheckedListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(activity.tag, "onCheckedChanged, group: " + group + ", checkedId: " + checkedId);

        if (checkedId == 0)
            activity.selectDefaultTrack();
        else
            activity.selectCurrentTrack(checkedId - 1);

        activity.trackOptionDialog.dismiss();
    }
}
