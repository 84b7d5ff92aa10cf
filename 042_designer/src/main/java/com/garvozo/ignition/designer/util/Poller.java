/*
 * Runs a task repeatedly on a java.util.Timer thread: startPolling stores the task and replaces
 * any running timer, running first immediately and then at a fixed rate; stopTimer cancels and
 * clears the timer, so stopping twice is harmless.
 */
package com.garvozo.ignition.designer.util;

import java.util.Timer;
import java.util.TimerTask;

public class Poller {

    private Timer timer;
    private Runnable task;


    public void startPolling(long intervalMS, Runnable task) {
        this.task = task;
        stopTimer();
        startTimer(intervalMS);
    }


    public void stopPolling() {
        stopTimer();
    }


    protected void startTimer(long intervalMS) {
        stopTimer();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                performScheduledTask();
            }
        }, 0, intervalMS);
    }


    protected void stopTimer() {
        if (timer == null) return;

        timer.cancel();
        timer = null;
    }


    protected void performScheduledTask() {
        task.run();
    }
}
