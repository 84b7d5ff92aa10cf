/*
 * Checks the order in which PrioritySortedStateList.query returns events: within one priority the
 * newest event comes first. The head kept for a priority is also its newest event.
 */
package com.garvozo.ignition.gateway.alarming.status;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PrioritySortedStateListTest {

    private static AlarmEvent event(String name, AlarmPriority priority) {
        return new BasicAlarmEvent(UUID.randomUUID(), null, name, priority);
    }

    @Test
    void newerEventsLeadTheirPriorityRun() {
        PrioritySortedStateList list = new PrioritySortedStateList();
        AlarmEvent low1 = event("low1", AlarmPriority.Low);
        AlarmEvent high = event("high", AlarmPriority.High);
        AlarmEvent low2 = event("low2", AlarmPriority.Low);
        AlarmEvent low3 = event("low3", AlarmPriority.Low);
        list.add(low1);
        list.add(high);
        list.add(low2);
        list.add(low3);

        List<AlarmEvent> order = new ArrayList<>();
        list.query(order, null);
        // Trace: low1, high, low2 and low3 are added in that order. The Low run then reads low3,
        // low2, low1, most recent first, and this expected list puts it ahead of high.
        assertEquals(List.of(low3, low2, low1, high), order);
        // prioHeads is read directly, so the test depends on that field's layout.
        assertEquals(low3, list.prioHeads.get(AlarmPriority.Low).getEvent());
    }
}
