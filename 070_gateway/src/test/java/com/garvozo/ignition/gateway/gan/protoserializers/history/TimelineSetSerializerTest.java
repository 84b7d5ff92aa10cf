/*
 * Registers the TimelineSet serializer with the protobuf registry, packs a two-timeline set into
 * an Any, turns it into bytes and decodes it back. The checks cover timeline order and style,
 * segment bounds, segment values of mixed types, and hit counts at sample times.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.google.protobuf.Any;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A tag history density answer (a set of timelines) crosses the gateway network: encoded with the
 * serializer the gateway registers for it, sent as bytes, and decoded on the other side.
 */
class TimelineSetSerializerTest {

    @Test
    void timelineSetSurvivesTheGatewayNetwork() throws Exception {
        MetroProtobufRegistry registry = MetroProtobufRegistry.get();
        // The serializer has to be registered before toMessage and fromAny can handle TimelineSet.
        registry.register(new TimelineSetSerializer(), TimelineSet.class);

        Timeline days = new Timeline(Timeline.TimelineStyle.Calandar);
        days.add(1_000L, 2_000L, "stored");
        days.add(5_000L, 6_000L, 42);
        Timeline shifts = new Timeline(Timeline.TimelineStyle.TimeOfDay);
        // This segment runs from 1,500 to 5,500 and overlaps both segments of days, so some sample
        // times fall in both timelines.
        shifts.add(1_500L, 5_500L, null);
        TimelineSet sent = new TimelineSet(List.of(days, shifts));

        byte[] wire = Any.pack(registry.toMessage(TimelineSet.class, sent)).toByteArray();
        TimelineSet received = (TimelineSet) registry.fromAny(TimelineSet.class, Any.parseFrom(wire));

        List<Timeline> timelines = new ArrayList<>(received.getTimelines());
        assertEquals(2, timelines.size());
        assertEquals(Timeline.TimelineStyle.Calandar, timelines.get(0).getStyle());
        assertEquals(Timeline.TimelineStyle.TimeOfDay, timelines.get(1).getStyle());

        List<TimelineList<Object>.TimeSegment> segments = timelines.get(0).getSegments();
        assertEquals(2, segments.size());
        assertEquals(1_000L, segments.get(0).getStart());
        assertEquals(2_000L, segments.get(0).getEnd());
        assertEquals("stored", segments.get(0).getValue());
        assertEquals(42, segments.get(1).getValue());

        // 500 falls before every segment, 1,200 only in days, 1,800 in both, 3,000 only in shifts,
        // 5,200 in both and 5,800 only in days. Sent and received must agree at each time.
        for (long time : new long[]{500L, 1_200L, 1_800L, 3_000L, 5_200L, 5_800L}) {
            assertEquals(sent.hitCount(time), received.hitCount(time), "hits at " + time);
        }
        // At 1,800 both timelines cover the time, so the count is 2. This ties the decoded set to
        // a concrete value as well as to the sent set.
        assertEquals(2, received.hitCount(1_800L));
    }
}
