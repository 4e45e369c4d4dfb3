/*
 * Forwards a click on the channel-info view to the activity's showChannelList and keeps no state
 * of its own.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class ChannelInfoClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    ChannelInfoClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.showChannelList();
    }
}
