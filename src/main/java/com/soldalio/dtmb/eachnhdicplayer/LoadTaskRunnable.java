/*
 * Starts the SetupTask at most once: a task is created, given the activity as its callback and
 * executed only while activity.setupTask is still null.
 */
package com.soldalio.dtmb.eachnhdicplayer;

class LoadTaskRunnable implements Runnable {
    final PlaybackActivity activity;

    LoadTaskRunnable(PlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.setupTask == null) {
            activity.setupTask = new SetupTask(activity);
            activity.setupTask.setCallback(activity);
            activity.setupTask.execute();
        }
    }
}
