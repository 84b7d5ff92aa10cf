/*
 * Runs tag tasks on two fixed-delay schedules: the slow one evaluates handles not marked leased
 * and the fast one evaluates handles marked leased. Request passes evaluate every handle. startup
 * may be called again to reschedule, and shutdown cancels both timers.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;

public class LeasedTagGroup extends AbstractExecutingTagGroup {

    private ScheduledFuture<?> slowFuture;
    private ScheduledFuture<?> fastFuture;

    public LeasedTagGroup(String provider, String name) {
        super(String.format("%s/%s", provider, name), name);
        mode = TagGroupMode.Leased;
    }

    @Override
    public boolean isAsync() {
        return slowFuture == null && fastFuture == null;
    }

    @Override
    public void startup(ScheduledExecutorService grpSvc, GatewayContext context) {
        // A rate of zero or less leaves that timer unscheduled. With both absent, isAsync reports
        // true.
        int slowRate = getRate();
        int fastRate = getLeasedRate();

        if (slowFuture != null) {
            slowFuture.cancel(true);
        }
        if (fastFuture != null) {
            fastFuture.cancel(true);
        }

        if (grpSvc == null) {
            logger.warnf("Group %s cannot start, execution service has been shut down", name);
            return;
        }

        // Each timer first fires after 50 ms, then repeats with a fixed delay after each pass
        // ends.
        if (slowRate > 0) {
            slowFuture = grpSvc.scheduleWithFixedDelay(this::runSlow, 50, slowRate, TimeUnit.MILLISECONDS);
        }

        if (fastRate > 0) {
            fastFuture = grpSvc.scheduleWithFixedDelay(this::runFast, 50, fastRate, TimeUnit.MILLISECONDS);
        } else {
            fastRate = 0;
        }

        started = true;
        evalLogger.debugf("Leased tag group started, rate=%d ms, leased rate=%d ms", slowRate, fastRate);
    }

    @Override
    public void shutdown() {
        if (slowFuture != null) {
            slowFuture.cancel(true);
            slowFuture = null;
        }
        if (fastFuture != null) {
            fastFuture.cancel(true);
            fastFuture = null;
        }
        started = false;
        evalLogger.debug("Stopping group");
    }

    @Override
    protected void run(ExecState state) {
        Timer.Context timerContext = timerMetric.time();
        int taskCount = 0;

        try (MDC.MDCCloseable c = MDC.putCloseable("tagGroup", getId())) {
            synchronized (tasks) {
                taskCount = tasks.size();
                for (ExecutingTagGroupWrapper.InternalTaskHandle task : tasks) {
                    // With one leased and one unleased handle, a Fast pass runs only the first, a
                    // Slow pass only the second, and a Request pass both. taskCount counts every
                    // handle, not only those run.
                    if (task.isTagLeased() == (state == ExecState.Fast) || state == ExecState.Request) {
                        task.run();
                    }
                }
            }
        } catch (Exception e) {
            evalLogger.error("Unexpected error while running group tasks", e);
        } finally {
            // The duration is recorded in finally, so passes that threw still update it.
            lastDurationNanos.set(timerContext.stop());
            evalLogger.debugf(
                "task count=%d, execution duration=%s ms",
                taskCount, TimeUnit.NANOSECONDS.toMillis(lastDurationNanos.get())
            );
        }
    }

}
