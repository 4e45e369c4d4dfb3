package com.soldalio.dtmb.eachnhdicplayer;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener for dialogs of a KeyDialogHost. It never consumes a key, so the dialog keeps its
 * default handling.
 */
class DialogBackKeyListener implements DialogInterface.OnKeyListener {
    final KeyDialogHost owner;

    DialogBackKeyListener(KeyDialogHost owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key is recognised but left for the dialog to handle.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN) {
        }

        return false;
    }
}
