/*
 * Routes a pick in the options menu to the matching sub-dialog. The chosen label is looked up in
 * items by radio id and compared, ignoring case, with the five option labels passed to the
 * constructor. The first match opens that selector, and then the menu closes.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.widget.RadioGroup;

import java.util.ArrayList;

class OptionMenuCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final String audioTrackOption;
    final String audioModeOption;
    final String subtitleOption;
    final String displayOption;
    final String videoCodecOption;
    final PlaybackActivity activity;
    /**
     * Holds the labels in radio-id order, so checkedId must be a valid index into this list.
     */
    final ArrayList<String> items;

    OptionMenuCheckedListener(PlaybackActivity activity, ArrayList<String> items, String audioTrackOption, String audioModeOption, String subtitleOption, String displayOption, String videoCodecOption) {
        this.activity = activity;
        this.items = items;
        this.audioTrackOption = audioTrackOption;
        this.audioModeOption = audioModeOption;
        this.subtitleOption = subtitleOption;
        this.displayOption = displayOption;
        this.videoCodecOption = videoCodecOption;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(activity.tag, "clicked --- " + items.get(checkedId));
        // If two option labels are equal, the earlier branch wins. A label that matches none of
        // them just closes the menu.
        if (items.get(checkedId).equalsIgnoreCase(audioTrackOption))
            activity.selectAudioTrack();
        else if (items.get(checkedId).equalsIgnoreCase(audioModeOption))
            activity.selectAudioMode();
        else if (items.get(checkedId).equalsIgnoreCase(subtitleOption))
            activity.selectSubtitle();
        else if (items.get(checkedId).equalsIgnoreCase(displayOption))
            activity.selectDisplayOption();
        else if (items.get(checkedId).equalsIgnoreCase(videoCodecOption))
            activity.selectVideoCodec();

        activity.optionDialog.dismiss();
    }


}
