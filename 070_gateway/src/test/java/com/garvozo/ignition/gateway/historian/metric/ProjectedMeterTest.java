/*
 * Checks that the mean rate is total marked events over total marked nanoseconds taken as seconds:
 * 500 in 0.25 s plus 100 in 0.75 s gives 600 per second.
 */
package com.garvozo.ignition.gateway.historian.metric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProjectedMeterTest {

    @Test
    void meanRateIsEventsOverMarkedDuration() {
        ProjectedMeter meter = new ProjectedMeter();
        meter.mark(500, 250_000_000L);
        meter.mark(100, 750_000_000L);

        // 600 events in one second of marked time
        assertEquals(600.0, meter.getMeanRate(), 0.001);
    }
}
