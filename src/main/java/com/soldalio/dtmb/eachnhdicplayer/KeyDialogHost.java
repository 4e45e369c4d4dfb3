package com.soldalio.dtmb.eachnhdicplayer;

/**
 * An activity whose dialogs take DialogBackKeyListener.
 */
interface KeyDialogHost {
}
