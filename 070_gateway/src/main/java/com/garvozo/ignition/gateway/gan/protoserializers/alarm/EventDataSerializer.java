/*
 * Converts alarm event data to and from a protobuf message by storing all of its property values
 * in the message's single properties field. Reading builds a fresh EventData and copies every
 * stored value into it.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.EventDataProto.EventDataPB;
import com.garvozo.ignition.gateway.gan.protoserializers.BasicPropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;

public class EventDataSerializer implements ProtobufSerializable<EventData, EventDataPB> {
    /**
     * A single property-set serializer per instance handles both directions.
     */
    private final BasicPropertySetSerializer propSerializer = new BasicPropertySetSerializer();

    @Override
    public EventDataPB getProtoMsgInstance() {
        return EventDataPB.getDefaultInstance();
    }

    @Override
    public EventDataPB toProtobufMessage(EventData eventData) throws ProtobufSerializationException {
        // The event data is passed directly as the property set to encode.
        return EventDataPB.newBuilder()
            .setProperties(propSerializer.toProtobufMessage(eventData))
            .build();
    }

    @Override
    public EventData fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        EventDataPB pb = (EventDataPB) theMessage;

        BasicPropertySet props = propSerializer.fromProtobufMessage(pb.getProperties());
        EventData eventData = new EventData();
        // Each decoded value is set on the new object, so an empty property set yields an empty
        // EventData.
        props.getValues().stream().forEach(eventData::set);

        return eventData;
    }
}
