/*
 * Forwards a click on the channel-list button to the activity's openChannelList and keeps no state
 * of its own.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class ChannelListClickListener implements View.OnClickListener {
    final PlaybackActivity activity;

    ChannelListClickListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.openChannelList();
    }
}
