/*
 * When run, copies the clock text last computed by ClockUpdateTask into the activity's clock view.
 */
package com.soldalio.dtmb.eachnhdicplayer;

class ClockTextUpdater implements Runnable {
    final ClockUpdateTask task;

    ClockTextUpdater(ClockUpdateTask task) {
        this.task = task;
    }

    public void run() {
        task.activity.clockView.setText(task.activity.clockText);
    }
}
