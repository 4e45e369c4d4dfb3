/*
 * Listens for selection changes in the channel list. When row 0 is selected while
 * activity.channelSelection holds a pending index, it posts a correction message to the activity's
 * handler and clears the pending value to -1.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ChannelListSelectionListener implements AdapterView.OnItemSelectedListener {
    final PlaybackActivity activity;

    ChannelListSelectionListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

        Log.d(activity.tag, "[channelListView.onItemSelected] position:" + position + ", channelSelection:" + activity.channelSelection + ", currentServicePos:" + activity.currentServicePos + ", id:" + id);
        // With channelSelection 5 and position 0, message 44 carries ch_idx 5. With
        // channelSelection 0, no message is sent, but the value is still reset.
        if ((activity.channelSelection >= 0) && (position == 0)) {
            if (activity.channelSelection > 0) {
                Bundle bundle = new Bundle();
                bundle.putInt("ch_idx", activity.channelSelection);
                Message msg = new Message();
                // Correct channel selection
                msg.what = 44;
                msg.setData(bundle);
                Log.d(activity.tag, "[channelListView.onItemSelected] send message PMSG_CORRECT_CHANNEL_SELECTION to " + activity.channelSelection);
                activity.handler.sendMessage(msg);
            }
            // Clearing the value stops later row-0 selections from repeating the correction.
            activity.channelSelection = -1;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d(activity.tag, "[channelListView.onNothingSelected]");
    }
}
