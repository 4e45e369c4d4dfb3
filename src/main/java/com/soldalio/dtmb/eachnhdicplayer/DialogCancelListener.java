/*
 * When a dialog is cancelled, sends empty message 25 to the activity's handler and does nothing
 * else.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final PlaybackActivity activity;

    DialogCancelListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        activity.handler.sendEmptyMessage(25);
    }
}
