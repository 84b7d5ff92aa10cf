/*
 * Tag group that runs all registered task handles on a fixed-delay schedule at the group's rate,
 * with the MDC tagGroup key set to the group id during each pass. startup cancels any earlier
 * schedule before creating a new one, so calling it again reschedules. shutdown cancels the
 * schedule and clears started. Each pass is timed by the inherited Timer, which feeds the count
 * and duration getters.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;

public class DirectTagGroup extends AbstractExecutingTagGroup {

    private ScheduledFuture<?> scheduledFuture = null;

    public DirectTagGroup(String provider, String name) {
        // The id joins provider and name, so provider "default" and name "Fast" give
        // "default/Fast".
        super(String.format("%s/%s", provider, name), name);
        mode = TagGroupMode.Direct;
    }

    @Override
    public boolean isAsync() {
        // True only while no schedule exists, such as before startup or when the rate is 0 or
        // less. shutdown does not null the future, so this stays false afterward.
        return scheduledFuture == null;
    }

    @Override
    public void startup(ScheduledExecutorService grpSvc, GatewayContext context) {
        int rate = getRate();
        //cancel any existing scheduling
        if (scheduledFuture != null) {
            // cancel(true) may interrupt a pass that is already running.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }

        // Returning here leaves started unchanged, and any earlier schedule is already cancelled.
        if (grpSvc == null) {
            logger.warnf("Group %s cannot start, execution service has been shut down.", name);
            return;
        }

        //start or reschedule the next normal run
        if (rate > 0) {
            // With rate 1000, the first pass starts 50 ms after startup and each later pass starts
            // 1000 ms after the previous one ends. With a rate of 0 or less, nothing is scheduled,
            // but the group is still marked started.
            int initialDelay = 50;
            scheduledFuture = grpSvc.scheduleWithFixedDelay(this::runSlow, initialDelay, rate, TimeUnit.MILLISECONDS);
        }

        started = true;
        evalLogger.debugf("Starting group, rate=%d ms, mode=%s", rate, mode);
    }

    @Override
    public void shutdown() {
        //cancel any future runs
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }

        started = false;

        evalLogger.debug("Shutting down group");
    }

    @Override
    protected void run(ExecState state) {
        //execute the evaluation
        Timer.Context timerContext = timerMetric.time();

        int taskCount = 0;
        try (
            MDC.MDCCloseable ignored = MDC.putCloseable(MDC_TAG_GROUP, this.getId())
        ) {
            evalLogger.tracef("Starting evaluation at rate=%d ms", getRate());
            // Iterating a synchronized set requires its lock. This also blocks addTask and
            // removeTask until the pass ends.
            synchronized (tasks) {
                taskCount = tasks.size();
                for (ExecutingTagGroupWrapper.InternalTaskHandle task : tasks) {
                    //may send reads if needed ...
                    task.run();
                }
            }
        }
        catch (Exception e) {
            evalLogger.error("Unexpected error evaluating task group", e);
        }
        finally {
            //record the execution metrics
            this.lastDurationNanos.set(timerContext.stop());
            evalLogger.tracef("task count = %s, execution duration = %s ms", taskCount, TimeUnit.NANOSECONDS.toMillis(this.lastDurationNanos.get()));
        }
    }
}
