/*
 * Turns playback-engine callbacks into messages for the activity's handler. Requests for the next
 * item and queued playback URIs both use message 23, with a Bundle whose nType is 1 or 0 and whose
 * path is empty or the URI. Status text uses message 22. Every send is skipped when the handler is
 * null.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.os.Bundle;
import android.os.Message;

class PlaybackEventListener implements PlaybackEventCallback {
    final PlaybackActivity activity;

    PlaybackEventListener(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void requestNextItem() {
        Message msg = new Message();
        msg.what = 23;

        Bundle bundle = new Bundle();
        bundle.clear();
        bundle.putInt("nType", 1);
        bundle.putString("path", "");
        msg.setData(bundle);
        if (activity.handler != null)
            activity.handler.sendMessageDelayed(msg, 0);
    }

    @Override
    public void postStatus(String status) {
        if (activity.handler != null) {
            Message msg = new Message();
            msg.what = 22;
            msg.obj = status;
            activity.handler.sendMessage(msg);
        }
    }

    @Override
    public void onNothingToDo() {
    }

    @Override
    public void setSnapshotPath(String path) {
        // The path is kept only when a snapshot with a target exists and the path contains ".bmp";
        // otherwise it is silently ignored.
        if (path != null) {
            if (activity.snapshot != null) {
                if (activity.snapshot.target != null) {
                    if (path.contains(".bmp")) {
                        activity.snapshot.imagePath = path;
                    }
                }
            }
        }
    }

    @Override
    public void queuePlayback(String playbackUri) {
        Message msg = new Message();
        msg.what = 23;
        // The URI is carried both in obj and in the Bundle's path entry.
        msg.obj = playbackUri;

        Bundle bundle = new Bundle();
        bundle.clear();
        bundle.putInt("nType", 0);
        bundle.putString("path", playbackUri);
        msg.setData(bundle);
        if (activity.handler != null)
            activity.handler.sendMessageDelayed(msg, 0);
    }
}
