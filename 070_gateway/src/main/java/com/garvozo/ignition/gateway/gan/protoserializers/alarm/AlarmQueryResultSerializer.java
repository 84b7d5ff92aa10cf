/*
 * Serializes an alarm query result as its history flag plus a list of basic alarm events, each
 * converted by a shared basic-event serializer. Deserializing adds the decoded events back in list
 * order. Only basic events can be sent; any other event type stops serialization with an
 * exception.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmQueryResultProto.AlarmQueryResultPB;
import com.garvozo.ignition.common.protocolbuffers.BasicAlarmEventProto.BasicAlarmEventPB;
import com.garvozo.metro.api.ProtobufSerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for serializing/deserializing an {@link AlarmQueryResultImpl} sent via GAN.
 */
public class AlarmQueryResultSerializer
    implements ProtobufSerializable<
                        AlarmQueryResultImpl,
                        AlarmQueryResultPB
                        > {

    /**
     * Static, so every instance of this serializer shares one basic-event serializer.
     */
    private static final BasicAlarmEventSerializer evtSerializer = new BasicAlarmEventSerializer();

    @Override
    public AlarmQueryResultPB getProtoMsgInstance() {
        return AlarmQueryResultPB.getDefaultInstance();
    }

    @Override
    public AlarmQueryResultPB toProtobufMessage(AlarmQueryResultImpl queryResult)
        throws ProtobufSerializationException {

        AlarmQueryResultPB.Builder builder = AlarmQueryResultPB.newBuilder();
        builder.setIsHistory(queryResult.isHistory());

        // Sized to the result's count, so the list need not grow while the loop fills it.
        List<BasicAlarmEventPB> eventsPB = new ArrayList<>(queryResult.size());
        for (AlarmEvent evt : queryResult) {
            if (evt instanceof BasicAlarmEvent be) {
                eventsPB.add(evtSerializer.toProtobufMessage(be));
            }
            else {
                // Fails on the first non-basic event, and the events converted before it are
                // discarded, so no partial message is produced.
                throw new ProtobufSerializationException(
                    String.format("AlarmEvent class '%s' and object '%s' is not a BasicAlarmEvent and cannot be "
                    + "Protobuf serialized", evt.getClass().getName(), evt)
                    );
            }
        }

        // Events are added in iteration order, and fromProtobufMessage keeps that order when it
        // re-adds them; an empty result gives an empty list.
        builder.addAllAlarmEvents(eventsPB);
        return builder.build();
    }

    @Override
    public AlarmQueryResultImpl fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        AlarmQueryResultPB pb = (AlarmQueryResultPB)theMessage;

        // The history flag is restored before any events are added, so an empty message still
        // yields a result with the right flag.
        AlarmQueryResultImpl results = new AlarmQueryResultImpl(pb.getIsHistory());
        for (BasicAlarmEventPB evtPB : pb.getAlarmEventsList()) {
            results.add(evtSerializer.fromProtobufMessage(evtPB));
        }

        return results;
    }
}
