/*
 * Handles system and app broadcasts during playback: screen and background changes, battery and
 * power state, music service commands and channel actions. Screen-off or entering the background
 * calls onScreenOff unless background play is enabled. Battery changes refresh the battery icon
 * and cache activity.batteryLevel. Channel actions are passed to postEvent as text.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

class PlaybackBroadcastReceiver extends BroadcastReceiver {
    final PlaybackActivity activity;

    PlaybackBroadcastReceiver(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(activity.tag, "[PlaybackActivity] receive action:" + action + " context:" + context);
        // Screen-on and resume actions are caught here so that they do nothing.
        if (action.equals(Intent.ACTION_SCREEN_ON) || action.equals("com.soldalio.resumefrombackground")) {
            // Nothing to do when returning to the foreground.
        } else if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals("com.soldalio.enterbackground")) {
            if (!PlayerStateHelper.isBackgroundPlayEnabled())
                activity.onScreenOff();
        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // The level is scaled to a percentage: level 45 with scale 50 gives 90, and with no
            // extras the defaults give 0 of 100.
            int batteryLevel = level * 100 / scale;
            boolean isCharging = activity.isCharging(intent);
            activity.updateBatteryImage(batteryLevel, isCharging);
            activity.batteryLevel = batteryLevel;
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            // Power connect and disconnect only redraw the charging state, reusing the level
            // cached by the last battery change.
            boolean isCharging = activity.isCharging(intent);
            activity.updateBatteryImage(activity.batteryLevel, isCharging);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            boolean isCharging = activity.isCharging(intent);
            activity.updateBatteryImage(activity.batteryLevel, isCharging);
        } else if (action.equals("com.android.music.musicservicecommand")) {
            String cmd = intent.getStringExtra("command");
            if (cmd != null)
                if (cmd.equals("stop") || cmd.equals("pause"))
                    if (PlayerStateHelper.isBackgroundPlayEnabled()) {
                        if (!activity.keepPlaying)
                            activity.pausePlayback();
                    }
        } else if (action.equals("com.soldalio.action.changechannel")) {
            // The index defaults to -1 when the extra is absent and is sent as the text "index:
            // N".
            int index = intent.getIntExtra("index", -1);
            activity.postEvent(String.format("index: %d", index));
        } else if (action.equals("com.soldalio.action.channelup")) {
            activity.postEvent(String.format("action: %s", action));
        } else if (action.equals("com.soldalio.action.channeldown")) {
            activity.postEvent(String.format("action: %s", action));
        } else if (action.equals("com.soldalio.action.showchannellist")) {
            activity.postEvent(String.format("action: %s", action));
        }
    }
}
