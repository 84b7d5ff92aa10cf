/*
 * Converts a TimelineSet to and from TimelineSetPB by walking each timeline and its time segments.
 * A timeline becomes its style ordinal plus a list of segments. Each segment becomes its start,
 * end and a value encoded by AnyObjectSerializer, so any value type that serializer supports can
 * appear. Decoding rebuilds each Timeline from its style, re-adds the segments in message order
 * and wraps the list in a new TimelineSet.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.history;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.TimelineSetProto;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.List;

public class TimelineSetSerializer implements ProtobufSerializable<TimelineSet, TimelineSetProto.TimelineSetPB> {

    /**
     * Encodes and decodes the arbitrary segment values in both directions; one is created per
     * serializer instance and reused for every call.
     */
    private final AnyObjectSerializer objectSerializer;

    public TimelineSetSerializer() {
        objectSerializer = new AnyObjectSerializer();
    }

    @Override
    public TimelineSetProto.TimelineSetPB getProtoMsgInstance() {
        return TimelineSetProto.TimelineSetPB.getDefaultInstance();
    }

    @Override
    public TimelineSetProto.TimelineSetPB toProtobufMessage(TimelineSet theSet) throws ProtobufSerializationException {
        List<TimelineSetProto.TimelinePB> timelinePbs = new ArrayList<>( theSet.getTimelines().size() );
        for (Timeline tl : theSet.getTimelines()) {
            // Segment order is kept here, and the decode loop re-adds the segments in that same
            // order.
            List<TimelineList<Object>.TimeSegment> segments = tl.getSegments();
            List<TimelineSetProto.TimeSegmentPB> segmentPBs = new ArrayList<>( segments.size() );

            for (TimelineList<Object>.TimeSegment segment : segments) {
                TimelineSetProto.TimeSegmentPB segmentPB = TimelineSetProto.TimeSegmentPB.newBuilder()
                        .setStart( segment.getStart() )
                        .setEnd( segment.getEnd() )
                        .setValue( objectSerializer.toProtobufMessage( segment.getValue() ) )
                        .build();

                segmentPBs.add(segmentPB);
            }

            // Style is stored as its enum ordinal, so reordering the TimelineStyle constants
            // changes the style that decoded timelines get.
            TimelineSetProto.TimelinePB timelinePB = TimelineSetProto.TimelinePB.newBuilder()
                    .setStyleValue( tl.getStyle().ordinal() )
                    .addAllSegments( segmentPBs )
                    .build();

            timelinePbs.add(timelinePB);
        }

        return TimelineSetProto.TimelineSetPB.newBuilder()
                .addAllTimelines( timelinePbs )
                .build();
    }

    @Override
    public TimelineSet fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        TimelineSetProto.TimelineSetPB pb = (TimelineSetProto.TimelineSetPB) theMessage;

        List<TimelineSetProto.TimelinePB> timelinePbs = pb.getTimelinesList();
        List<Timeline> timelines = new ArrayList<>( timelinePbs.size() );
        for (TimelineSetProto.TimelinePB timelinePb : timelinePbs) {
            // The stored ordinal indexes TimelineStyle.values(); an out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            Timeline.TimelineStyle style = Timeline.TimelineStyle.values()[ timelinePb.getStyleValue() ];
            Timeline tl = new Timeline(style);

            List<TimelineSetProto.TimeSegmentPB> segmentPbs = timelinePb.getSegmentsList();
            for (TimelineSetProto.TimeSegmentPB segmentPb : segmentPbs) {
                // Each segment is rebuilt through Timeline.add from its start, end and decoded
                // value rather than restored as a segment object.
                tl.add(
                        segmentPb.getStart(),
                        segmentPb.getEnd(),
                        objectSerializer.fromProtobufMessage(segmentPb.getValue())
                );
            }

            timelines.add(tl);
        }

        return new TimelineSet( timelines );
    }
}
