/*
 * Closes the channel-scan screen by calling the activity's cleanUp and then finish, in that order.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class ChannelScanCloseClickListener implements View.OnClickListener {
    final ChannelScanActivity activity;

    ChannelScanCloseClickListener(ChannelScanActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cleanUp();
        activity.finish();
    }
}
