/*
 * The engine reports through this class. eventCallback splits the tab-separated event text and
 * sends each known CIPL name to one PlaybackEventCallback method, and unknown names go to
 * onNothingToDo. The encrypted-channel hint and the subtitle view are changed only through
 * activity.handler, so those view updates run on the main looper. The subtitle bitmap itself is
 * built on the calling thread before posting.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.soldalio.cipl.CiplCallback;

/**
 * The callback the player hands the engine: CIPL events become PlaybackEventCallback calls, an
 * encrypted channel shows its hint, and subtitle bitmaps show on the layer over the video.
 */
class EngineEventCallback implements CiplCallback {
    final PlaybackActivity activity;
    final PlaybackEventCallback listener;

    EngineEventCallback(PlaybackActivity activity, PlaybackEventCallback listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void eventCallback(String[] event) {
        // event[1] is "CIPL_SDK_Name\targ...".
        String[] field = event[1].split("\t");
        // A missing argument becomes "". For example, "CIPL_SDK_Status\tTuning" gives
        // postStatus("Tuning").
        String arg = field.length > 1 ? field[1] : "";
        switch (field[0]) {
            case "CIPL_SDK_Status":
                listener.postStatus(arg);
                break;
            case "CIPL_SDK_PlayUri":
                listener.queuePlayback(arg);
                break;
            case "CIPL_SDK_EndOfStream":
                listener.requestNextItem();
                break;
            case "CIPL_SDK_Snapshot":
                listener.setSnapshotPath(arg);
                break;
            case "CIPL_SDK_LicenseFailed":
                // Takes the last field, which is the event name itself when the event has no
                // arguments.
                listener.postStatus(activity.getString(R.string.str_license_failed, field[field.length - 1]));
                break;
            case "CIPL_SDK_Encrypted":
                activity.handler.post(new EncryptedChannelHint(activity));
                break;
            default:
                listener.onNothingToDo();
                break;
        }
    }

    @Override
    public void subtitleCallback(int[] rgb, int width, int height, int orgWidth, boolean toShow) {
        // When toShow is false no bitmap is built, so the view gets null and is hidden.
        Bitmap bitmap = toShow ? Bitmap.createBitmap(rgb, width, height, Bitmap.Config.ARGB_8888) : null;
        activity.handler.post(() -> {
            activity.subtitleView.setImageBitmap(bitmap);
            activity.subtitleView.setVisibility(toShow ? View.VISIBLE : View.GONE);
        });
    }

    @Override
    public void videoFrameCallback(String session, long[] textures, int width, int height, int[] crop) {
        // The engine draws the video into the window itself.
        Log.v(activity.tag, "video frame " + width + "x" + height);
    }
}
