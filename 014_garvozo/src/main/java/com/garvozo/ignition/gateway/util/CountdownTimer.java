/*
 * Runs a task repeatedly on whichever thread calls run(), pausing the given number of seconds
 * before each execution until cancel() is called or that thread is interrupted.
 */
package com.garvozo.ignition.gateway.util;

/**
 * Repeatedly executes a task every given number of seconds until canceled.
 *
 */
public class CountdownTimer implements Runnable {
    Runnable task;
    boolean canceled = false;
    int seconds;

    public CountdownTimer(Runnable task, int seconds) {
        this.task = task;
        this.seconds = seconds;
    }

    @Override
    public void run() {
        synchronized (this) {
            try {
                do {
                    // The wait releases the monitor so cancel() can enter and notify, and the
                    // canceled check below stops the loop before the task runs again. A seconds
                    // value of 0 becomes wait(0), which blocks until notified.
                    this.wait(seconds * 1000);
                    if (!canceled)
                        this.task.run();
                } while (!canceled && !Thread.interrupted());
            } catch (InterruptedException e) {
                // interrupted, stop running
            }
        }
    }

    public void cancel() {
        synchronized (this) {
            this.canceled = true;
            this.notify();
        }
    }
}
