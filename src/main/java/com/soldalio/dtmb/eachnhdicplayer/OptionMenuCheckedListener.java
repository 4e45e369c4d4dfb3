package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;
import android.widget.RadioGroup;

import java.util.ArrayList;

/**
 * Maps a checked radio id to one of five option actions by comparing the item text, ignoring case,
 * with the given labels.
 */
class OptionMenuCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final String firstOption;
    final String secondOption;
    final String thirdOption;
    final String fourthOption;
    final String fifthOption;
    final PlaybackActivity activity;
    final ArrayList items;

    OptionMenuCheckedListener(PlaybackActivity activity, ArrayList items, String firstOption, String secondOption, String thirdOption, String fourthOption, String fifthOption) {
        this.activity = activity;
        this.items = items;
        this.firstOption = firstOption;
        this.secondOption = secondOption;
        this.thirdOption = thirdOption;
        this.fourthOption = fourthOption;
        this.fifthOption = fifthOption;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is used directly as an index into items, so radio ids must equal list
        // positions or get throws.
        Log.i(activity.tag, "clicked --- " + (String) (items.get(checkedId)));
        if (((String) items.get(checkedId)).equalsIgnoreCase(firstOption))
            activity.selectFirstOption();
        else if (((String) items.get(checkedId)).equalsIgnoreCase(secondOption))
            activity.selectSecondOption();
        else if (((String) items.get(checkedId)).equalsIgnoreCase(thirdOption))
            activity.selectThirdOption();
        else if (((String) items.get(checkedId)).equalsIgnoreCase(fourthOption))
            activity.selectFourthOption();
        else if (((String) items.get(checkedId)).equalsIgnoreCase(fifthOption))
            activity.selectFifthOption();

        // The dialog closes after every choice, even when the text matches no label.
        activity.optionDialog.dismiss();
    }


}
