/*
 * Runs one daemon thread that wakes about once a second and measures how far the wall-clock gap
 * between wakeups strays from the one-second sleep. The latest deviation is exposed as a gauge,
 * and any value beyond one second in either direction is logged as an event and recorded in a
 * timer. start() and stop() are synchronized around a static instance, so at most one gauge is
 * registered at a time. stop() only signals the loop, which exits at its next check, up to one
 * sleep period later.
 */
package com.garvozo.ignition.gateway;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.concurrent.TimeUnit;

public class ClockDriftDetector implements Runnable {

    public static final String CLOCK_DRIFT_GAUGE = "ClockDriftDetector.driftGauge";
    public static final String CLOCK_DRIFT_TIMER = "ClockDriftDetector.driftTimer";

    public static final String DRIFT_EVENT_ID = "clockDrift";
    private static ClockDriftDetector instance;

    private static final int SLEEP_PERIOD_MS = 1000;
    private static final int MAX_DEVIATION_MS = 1000;

    public static synchronized void start() {
        if (instance == null) {
            instance = new ClockDriftDetector();

            // The gauge reads the instance captured at start, so it stays valid after stop()
            // clears the static field.
            final ClockDriftDetector detector = instance;
            Gauge<Double> driftGauge = () -> (double) detector.deviation;
            IgnitionGateway.get().getMetricRegistry().register(CLOCK_DRIFT_GAUGE, driftGauge);

            Thread thread = new Thread(instance, "gateway-performance-clockdrift-detector");
            TPC.setSystem(thread, "Monitoring");
            thread.setDaemon(true);
            thread.start();

        }
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.keepRunning = false;
            // The gauge must be removed before a later start(), because the metrics registry
            // refuses a second metric under the same name.
            IgnitionGateway.get().getMetricRegistry().remove(CLOCK_DRIFT_GAUGE);
            instance = null;
        }
    }

    private final Timer driftTimer;
    private final LoggerEx log;

    private volatile boolean keepRunning;
    private volatile long lastTime;
    private volatile long deviation;

    private ClockDriftDetector() {
        driftTimer = IgnitionGateway.get().getMetricRegistry().timer(CLOCK_DRIFT_TIMER);

        keepRunning = true;
        // -1 means no earlier reading exists, so the first pass only records the time.
        lastTime = -1L;
        deviation = 0L;

        log = LoggerEx.newBuilder().eventSystem(DRIFT_EVENT_ID).build(ClockDriftDetector.class.getSimpleName());
    }

    @Override
    public void run() {
        while (keepRunning) {
            long currentTime = System.currentTimeMillis();

            if (lastTime != -1L) {
                long delta = currentTime - lastTime;
                // Example: readings 2500ms apart give 1500 and are reported; a clock stepped back
                // 3000ms gives -4000, also reported; a gap of exactly 2000ms gives 1000 and is not
                // reported, since the test is strictly greater.
                deviation = delta - SLEEP_PERIOD_MS;

                log.tracef("Deviation: %sms", deviation);

                if (Math.abs(deviation) > MAX_DEVIATION_MS) {
                    log.warnEvent("Clock drift, degraded performance, or pause-the-world detected.\nMax allowed deviation={}ms, actual deviation={}ms",
                            MAX_DEVIATION_MS, deviation);

                    driftTimer.update(deviation, TimeUnit.MILLISECONDS);
                }

            }
            lastTime = currentTime;

            try {
                Thread.sleep(SLEEP_PERIOD_MS);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only keepRunning turning false does.
                log.warn("Interrupted!", e);
            }
        }
    }
}
