/*
 * Checks that the MinPriority and MaxPriority references over a list of alarm events evaluate to
 * plain priority numbers.
 */
package com.garvozo.ignition.gateway.expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The collection references that a notification's message expression can use over its alarm
 * events.
 */
class AlarmEventCollectionExpressionParseContextTest {

    @Test
    void minAndMaxPriorityArePriorityNumbers() throws Exception {
        List<AlarmEvent> events = List.of(
            new BasicAlarmEvent(null, "Tank/Level", AlarmPriority.Low),
            new BasicAlarmEvent(null, "Tank/Temp", AlarmPriority.High));
        // The first constructor argument is null here, so the test relies on the event list alone.
        AlarmEventCollectionExpressionParseContext ctx = new AlarmEventCollectionExpressionParseContext(null, events);

        // Given one Low event and one High event, the expected minimum is 1 and the expected
        // maximum is 3. This pins Low to 1 and High to 3.
        assertEquals(1, ctx.createBoundExpression("AlarmEvents.MinPriority").execute().getValue());
        assertEquals(3, ctx.createBoundExpression("AlarmEvents.MaxPriority").execute().getValue());
    }
}
