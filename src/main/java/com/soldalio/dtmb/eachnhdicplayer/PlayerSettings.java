/*
 * Saves player options in one private SharedPreferences file named "player" and reads them back on
 * every call, so the object holds no state and any instance sees the same values. Each getter
 * supplies its own default when a key was never written. The channel list is stored as one
 * comma-joined string of MHz values, and the other settings as plain ints, strings and booleans.
 * Some keys are read here but written straight through prefs, as the tests do.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's saved settings: the channel list found by the scan (frequencies in MHz), the
 * display option, the video codec mode, the audio mode, channel info on long press, background play, keepPlaying
 * and the display-mode setting.
 */
class PlayerSettings {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("player", Context.MODE_PRIVATE);
    }

    List<Integer> getChannels(Context context) {
        List<Integer> channels = new ArrayList<>();
        // An unset list gives "", and splitting it yields one empty piece; the isEmpty check skips
        // that piece, so the result is an empty list. A piece that is not a number makes parseInt
        // throw NumberFormatException.
        for (String mhz : prefs(context).getString("channels", "").split(",")) {
            if (!mhz.isEmpty())
                channels.add(Integer.parseInt(mhz));
        }
        return channels;
    }

    void setChannels(Context context, List<Integer> channels) {
        StringBuilder list = new StringBuilder();
        // Commas go only between values, so [474, 602] becomes "474,602", and an empty list stores
        // "", which getChannels reads back as empty.
        for (int mhz : channels) {
            if (list.length() > 0)
                list.append(',');
            list.append(mhz);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after already sees the new list.
        prefs(context).edit().putString("channels", list.toString()).apply();
    }

    int getDisplayOption(Context context) {
        return prefs(context).getInt("displayoption", 1);
    }

    void setDisplayOption(Context context, int option) {
        prefs(context).edit().putInt("displayoption", option).apply();
    }

    int getVideoCodecMode(Context context) {
        return prefs(context).getInt("videocodecmode", 0);
    }

    void setVideoCodecMode(Context context, int mode) {
        prefs(context).edit().putInt("videocodecmode", mode).apply();
    }

    String getAudioMode(Context context) {
        // When no mode was saved, the first entry of the audio_modes array is the default.
        return prefs(context).getString("audiomode", context.getResources().getStringArray(R.array.audio_modes)[0]);
    }

    void setAudioMode(Context context, String mode) {
        prefs(context).edit().putString("audiomode", mode).apply();
    }

    boolean isChannelInfoEnabled(Context context) {
        return prefs(context).getBoolean("channelinfo", true);
    }

    boolean isBackgroundPlayEnabled(Context context) {
        return prefs(context).getBoolean("backgroundplay", false);
    }

    boolean isKeepPlaying(Context context) {
        return prefs(context).getBoolean("keepplaying", false);
    }

    int getDisplayModeSetting(Context context) {
        return prefs(context).getInt("displaymode", 0);
    }
}
