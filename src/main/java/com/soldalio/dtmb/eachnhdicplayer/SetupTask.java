/*
 * Sets up the tuner and the engine on a background thread and hands the outcome to the activity on
 * the main thread. It first initialises the USB bridge. It then loads the engine library, creates
 * and opens the manager, registers events, creates the session and binds it to the surface, in
 * that order, because the engine refuses calls made before its library and manager are ready. Only
 * after that are the engine and session stored on the activity and the saved audio and codec modes
 * applied.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.soldalio.cipl.Cipl;
import com.soldalio.usbtuner.Bridge;

/**
 * Opens the tuner and the engine off the main thread; Bridge.Init waits there for the USB
 * permission. The callback hears whether a tuner was found.
 */
class SetupTask extends AsyncTask<Void, Void, Boolean> {
    final PlaybackActivity activity;
    PlaybackActivity callback;

    SetupTask(PlaybackActivity activity) {
        this.activity = activity;
    }

    void setCallback(PlaybackActivity callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        boolean tunerFound = Bridge.getBridge().Init(usbManager, activity, 0, 0);

        Cipl engine = new Cipl();
        engine.loadLibrary("CiplJni");
        engine.createManager();
        engine.openManager(activity, PlaybackActivity.ESCAPE);
        engine.setEventCallback(new EngineEventCallback(activity, new PlaybackEventListener(activity)));
        engine.createSession(PlaybackActivity.SESSION, 0);
        engine.setWindow(PlaybackActivity.SESSION, activity.surfaceView.getHolder().getSurface());
        activity.engine = engine;
        activity.session = new PlayerSession(engine, PlaybackActivity.SESSION, PlaybackActivity.ESCAPE);
        activity.session.setString("audiomode", activity.settings.getAudioMode(activity));
        activity.session.setValue("videocodecmode", activity.settings.getVideoCodecMode(activity));
        return tunerFound;
    }

    @Override
    protected void onPostExecute(Boolean tunerFound) {
        // With no callback set, the result is dropped.
        if (callback != null)
            callback.onSetupFinished(tunerFound);
    }
}
