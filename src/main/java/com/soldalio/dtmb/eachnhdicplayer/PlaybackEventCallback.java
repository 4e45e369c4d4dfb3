/*
 * The player's side of the engine events: EngineEventCallback calls one method per known CIPL
 * event name.
 */
package com.soldalio.dtmb.eachnhdicplayer;

/**
 * What the player does with the engine's events.
 */
interface PlaybackEventCallback {
    void requestNextItem();

    void postStatus(String status);

    void onNothingToDo();

    void setSnapshotPath(String path);

    void queuePlayback(String playbackUri);
}
