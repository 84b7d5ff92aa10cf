/*
 * Tests whether a time given as a long falls inside the schedule, given the holidays to observe.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import java.util.List;

public interface Schedule {
    boolean contains(long time, List<Holiday> holidays);
}
