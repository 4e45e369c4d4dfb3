/*
 * Runs a loop while activity.isRunning is true. Each pass writes the time since activity.startTime
 * as HH:mm:ss to activity.clockText and posts a ClockTextUpdater to the handler to show it.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class ClockUpdateTask implements Runnable {
    final PlaybackActivity activity;

    ClockUpdateTask(PlaybackActivity activity) {
        this.activity = activity;
    }

    public void run() {
        Log.i(activity.tag, "enter thread");
        Calendar calendar;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            while (activity.isRunning) {
                Date curDate = new Date();
                calendar = Calendar.getInstance();
                // Cleared fields start the calendar at midnight of day zero, so adding the elapsed
                // milliseconds gives that duration as a clock time; for example, 3,725,000 ms
                // formats as 01:02:05.
                calendar.clear();
                calendar.add(Calendar.MILLISECOND, (int) (curDate.getTime() - activity.startTime.getTime()));
                activity.clockText = formatter.format(calendar.getTime());
                Thread.sleep(100);
                activity.handler.postDelayed(new ClockTextUpdater(this), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
