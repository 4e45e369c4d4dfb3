/*
 * Static shortcuts that build a fresh PlayerSettings on each call and read through the static
 * context, which must be set before either method runs.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.Context;

/**
 * Answers the receiver and the aspect toggle from the settings, without an activity at hand.
 * PlaybackActivity sets the context when it starts.
 */
class PlayerStateHelper {
    static Context context;

    static int getDisplayModeSetting() {
        return new PlayerSettings().getDisplayModeSetting(context);
    }

    static boolean isBackgroundPlayEnabled() {
        return new PlayerSettings().isBackgroundPlayEnabled(context);
    }
}
