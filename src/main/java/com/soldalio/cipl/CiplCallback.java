/*
 * Implemented by EngineEventCallback, which turns events into player actions, shows or hides the
 * subtitle layer on toShow, and only logs video frames.
 */
package com.soldalio.cipl;

/**
 * What the engine calls back: events as {session, "CIPL_SDK_Name\targ..."}, subtitle bitmaps and
 * decoded video frames.
 */
public interface CiplCallback {
    void eventCallback(String[] event);

    void subtitleCallback(int[] rgb, int width, int height, int orgWidth, boolean toShow);

    void videoFrameCallback(String session, long[] textures, int width, int height, int[] crop);
};
