/*
 * Shows the encrypted-channel text in the hint view when that view exists, and queues handler
 * message 21 to arrive ten seconds later.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.view.View;

class EncryptedChannelHint implements Runnable {
    final PlaybackActivity activity;

    EncryptedChannelHint(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.encryptedHintView != null) {
            activity.encryptedHintView.setText(R.string.str_encrypted_channel);
            activity.encryptedHintView.setVisibility(View.VISIBLE);
        }
        // This message is sent even when the hint view is null.
        activity.handler.sendEmptyMessageDelayed(21, 10000L);
    }
}
