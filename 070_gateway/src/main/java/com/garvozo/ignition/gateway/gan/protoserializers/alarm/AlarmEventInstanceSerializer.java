/*
 * Serializes an alarm event instance as two parts, its wrapped inner event and its local property
 * set, and rebuilds it from the same two parts. A basic inner event goes to the basic-event
 * serializer. An inner event that is itself an instance goes back through this serializer
 * recursively. A chain of nested instances therefore becomes a chain of nested messages that ends
 * in a basic event.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.alarm;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AlarmEventInstanceProto;
import com.garvozo.ignition.gateway.gan.protoserializers.PropertySetSerializer;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.ProtobufUtil;

public class AlarmEventInstanceSerializer
    implements ProtobufSerializable<
                        AlarmEventInstance,
                        AlarmEventInstanceProto.AlarmEventInstancePB
                        > {

    /**
     * Both helpers are created once per serializer and reused on every call, including the
     * recursive ones.
     */
    private final BasicAlarmEventSerializer basicEventSerializer = new BasicAlarmEventSerializer();
    private final PropertySetSerializer propertySetSerializer = new PropertySetSerializer();


    @Override
    public AlarmEventInstanceProto.AlarmEventInstancePB getProtoMsgInstance() {
        return AlarmEventInstanceProto.AlarmEventInstancePB.getDefaultInstance();
    }

    @Override
    public AlarmEventInstanceProto.AlarmEventInstancePB toProtobufMessage(AlarmEventInstance instance)
        throws ProtobufSerializationException {

        var builder = AlarmEventInstanceProto.AlarmEventInstancePB.newBuilder();

        // The wrapped event alone decides which field is filled; this level's own data travels in
        // locals.
        AlarmEvent internal = instance.getInternal();
        if (internal instanceof BasicAlarmEvent bae) {
            builder.setBasicAlarmEvent(this.basicEventSerializer.toProtobufMessage(bae));
        }
        else if (internal instanceof AlarmEventInstance aei) {
            // An instance that wraps an instance that wraps a basic event produces two nested
            // instance messages, then the basic one, where the recursion stops.
            builder.setAlarmEventInstance(toProtobufMessage(aei));
        }
        else {
            throw new ProtobufSerializationException("No Protobuf serialization available for AlarmEvent class '%s'"
                .formatted(internal.getClass().getName()));
        }

        // Locals are written at every level, so each nested instance keeps its own property set.
        builder.setLocals(this.propertySetSerializer.toProtobufMessage(instance.getLocals()));

        return builder.build();
    }

    @Override
    public AlarmEventInstance fromProtobufMessage(Message theMessage)
        throws ProtobufDeserializationException {

        AlarmEventInstanceProto.AlarmEventInstancePB pb = (AlarmEventInstanceProto.AlarmEventInstancePB)theMessage;

        AlarmEvent internal = null;
        if (pb.hasBasicAlarmEvent()) {
            internal = this.basicEventSerializer.fromProtobufMessage(pb.getBasicAlarmEvent());
        }
        else if (pb.hasAlarmEventInstance()) {
            // The nested instance is rebuilt first, so the innermost event exists before any
            // wrapper that holds it.
            internal = fromProtobufMessage(pb.getAlarmEventInstance());
        }
        else {
            // With neither inner field set, the message names no inner event; its JSON form is put
            // in the error to show what arrived.
            throw new ProtobufDeserializationException(
                    "No Protobuf deserialization available for AlarmEvent."
                    + " Message='%s'".formatted(ProtobufUtil.protobufMsgToJson(pb))
                    );
        }

        PropertySet locals = this.propertySetSerializer.fromProtobufMessage(pb.getLocals());

        // Pairs the rebuilt inner event with the locals read at this level, mirroring
        // toProtobufMessage.
        return new AlarmEventInstance(internal, locals);
    }
}
