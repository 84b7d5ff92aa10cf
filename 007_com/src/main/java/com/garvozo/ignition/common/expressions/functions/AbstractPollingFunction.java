/*
 * Makes an expression function re-notify its listener on a fixed period, using one timer shared by
 * all instances. connect stores the listener, and startup marks the instance started and schedules
 * a task if a positive rate is set. setPollRate reschedules while the instance is started. Each
 * tick calls actionPerformed, which tells the listener to re-evaluate, or shuts the instance down
 * once disconnect has cleared the listener. Lifecycle and rate changes synchronize on the
 * instance.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.model.CommonContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractPollingFunction extends AbstractFunction implements ActionListener {

    /**
     * Created as a daemon timer, so its thread does not keep the JVM running.
     */
    protected static final Timer TIMER = new Timer(ApplicationScope.getScopePrefix() + "-expr-pollingfunc-timer", true);

    protected CommonContext context;
    protected InteractionListener updateListener;

    protected TimerTask task;
    protected int rate = 0;
    protected boolean started = false;

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
        this.context = context;
        this.updateListener = updateListener;
    }

    @Override
    public void disconnect() {
        context = null;
        updateListener = null;
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            cancelTask();
            started = false;
        }
    }

    @Override
    public void startup() {
        synchronized (this) {
            super.startup();
            started = true;
            startTask();
        }
    }

    protected void startTask() {
        if (rate > 0) {
            // Positive rates below 100 are raised to 100 ms and stored back in rate; for example,
            // 20 becomes 100. Zero or negative rates schedule nothing.
            rate = Math.max(100, rate);
            task = new TimerTask() {
                @Override
                public void run() {
                    AbstractPollingFunction.this.actionPerformed(new ActionEvent(this, 0, ""));
                }
            };

            // The first tick comes after 10 ms, then one every rate ms.
            TIMER.schedule(task, 10, rate);
        }
    }

    protected void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * This needs to be implemented in order for multithreaded access to us to work correctly.
     */
    @Override
    public abstract Function copy();

    /**
     * Results in a call to actionPerformed() every pollrate milliseconds.
     *
     * @param rate pollrate, in ms
     */
    protected void setPollRate(int rate) {
        synchronized (this) {
            // Skipping an unchanged rate avoids cancelling and recreating the timer task on every
            // evaluation.
            if (this.rate == rate) {
                // Ignorable change
                return;
            }

            this.rate = rate;
            // The old task is cancelled before any new one is made, so each instance has at most
            // one scheduled task; before startup the new rate only takes effect once startup
            // schedules it.
            cancelTask();
            if (started) {
                startTask();
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Reading the field once keeps the null check and the call on the same reference, even if
        // disconnect clears the field in between.
        InteractionListener listener = updateListener;
        if (listener != null) {
            listener.childInteractionUpdated();
        } else {
            // No listener left to notify (disconnected).
            // We need to shut down
            shutdown();
        }
    }
}
