/*
 * A critical health check that reports unhealthy whenever the JVM thread MXBean finds deadlocked
 * threads. Its resolution link points to the thread diagnostics page.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;

import java.lang.management.ManagementFactory;
import java.util.Optional;

public class DeadlockHealthcheck extends HealthCheck implements CriticalHealthCheck {

    public static final String ID = "jvm.threads.deadlock";

    @Override
    public String getTitle() {
        return BundleUtil.i18n("Status.Problems.Deadlock.Title");
    }

    @Override
    public String getResolutionText() {
        return BundleUtil.i18n("Status.Problems.Deadlock.Resolution");
    }

    @Override
    public Optional<String> getResolutionUrl() {
        return Optional.of("/app/diagnostics/threads");
    }
    
    @Override 
    public String getActionLabel() {
        return BundleUtil.i18n("Status.Problems.Action.ViewThreads");
    }

    @Override
    protected Result check() throws Exception {
        // The bean returns null when no threads are deadlocked. The length check also treats an
        // empty array as healthy.
        long[] ids = ManagementFactory.getThreadMXBean().findDeadlockedThreads();
        if (ids != null && ids.length > 0) {
            return Result.unhealthy(BundleUtil.i18n("Status.Problems.Deadlock.Description"));
        } else {
            return Result.healthy();
        }
    }

}
