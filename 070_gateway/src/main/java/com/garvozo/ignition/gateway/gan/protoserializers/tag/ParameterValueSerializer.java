/*
 * Converts a ParameterValue, which is a data type class plus an untyped value, to and from
 * ParameterValuePB. The value passes through AnyObjectSerializer and the type is sent as an enum
 * number.
 */
package com.garvozo.ignition.gateway.gan.protoserializers.tag;

import com.google.protobuf.Message;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.protocolbuffers.DataTypeClassProto;
import com.garvozo.ignition.common.protocolbuffers.ParameterValueProto.ParameterValuePB;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

public class ParameterValueSerializer implements ProtobufSerializable<ParameterValue, ParameterValuePB> {

    private final AnyObjectSerializer objSerializer;

    public ParameterValueSerializer() {
        objSerializer = new AnyObjectSerializer();
    }

    @Override
    public ParameterValuePB getProtoMsgInstance() {
        return ParameterValuePB.getDefaultInstance();
    }

    @Override
    public ParameterValuePB toProtobufMessage(ParameterValue pv) throws ProtobufSerializationException {
        // The Java enum ordinal is used as the proto enum number, so DataTypeClass and the proto
        // enum must list their constants in the same order.
        DataTypeClassProto.DataTypeClass dt = DataTypeClassProto.DataTypeClass.forNumber(pv.getDatatype().ordinal());
        AnyObjectPB objectPB = objSerializer.toProtobufMessage(pv.getValue());

        return ParameterValuePB.newBuilder()
                .setDataTypeClass(dt)
                .setValue(objectPB)
                .build();
    }

    @Override
    public ParameterValue fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {
        ParameterValuePB pb = (ParameterValuePB) theMessage;
        // Reads the raw number and indexes values() with it directly; a number with no matching
        // constant throws ArrayIndexOutOfBoundsException.
        DataTypeClass dt = DataTypeClass.values()[pb.getDataTypeClassValue()];
        // The value is whatever AnyObjectSerializer restores, and it is not checked against dt.
        Object value = objSerializer.fromProtobufMessage(pb.getValue());
        return new ParameterValue(dt, value);
    }
}
