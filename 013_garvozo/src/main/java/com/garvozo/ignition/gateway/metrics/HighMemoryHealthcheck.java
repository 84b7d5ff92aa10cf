/*
 * A critical health check that reads current and maximum memory from the gateway's performance
 * monitor on each call. It reports unhealthy when their ratio exceeds a fractional threshold, with
 * the threshold shown as a whole percentage in the message.
 */
package com.garvozo.ignition.gateway.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;

import java.util.Optional;

public class HighMemoryHealthcheck extends HealthCheck implements CriticalHealthCheck {

    public static final String ID = "jvm.heap.highMemUsage";

    private final GatewayContext context;
    private final double threshold;

    /**
     * Check fails when current heap memory usage greater than threshold.
     *
     * @param context   gateway context
     * @param threshold percentage of heap usage (0..1)
     */
    public HighMemoryHealthcheck(GatewayContext context, double threshold) {
        this.context = context;
        this.threshold = threshold;
    }


    @Override
    public String getTitle() {
        return BundleUtil.i18n("Status.Problems.Memory.Title");
    }

    @Override
    public String getResolutionText() {
        return BundleUtil.i18n("Status.Problems.Memory.Resolution");
    }

    @Override
    public Optional<String> getResolutionUrl() {
        // This uses the interface's default resolution URL unchanged.
        return CriticalHealthCheck.super.getResolutionUrl();
    }
    
    @Override 
    public String getActionLabel() {
        return BundleUtil.i18n("Status.Problems.Action.ViewDiagnostics");
    }

    @Override
    protected Result check() throws Exception {
        PerformanceMonitor perf = context.getPerformanceMonitor();

        double current = perf.getCurrentMemoryUsage();
        double max = perf.getMaxMemory();

        // For example, 900 used of 1000 max with threshold 0.85 gives 0.9, which is above 0.85, so
        // the check is unhealthy. Exactly 0.85 stays healthy. If max is 0, this double division
        // gives Infinity for any usage above zero, so the check is unhealthy, and NaN for zero
        // usage, so it stays healthy.
        if (current / max > threshold) {
            // A threshold of 0.85 is shown as "85", with no decimal places.
            String thresholdStr = String.format("%.0f", threshold * 100);
            String message = BundleUtil.i18n("Status.Problems.Memory.Description", thresholdStr);
            return Result.unhealthy(message);
        } else {
            return Result.healthy();
        }
    }

}
