// Stands in for com.garvozo.metro.impl.protoserializers.AnyObjectSerializer of the gateway network library.
package com.garvozo.metro.impl.protoserializers;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.metro.api.MetroProtobufRegistry;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.api.ProtobufSerialized;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.google.protobuf.BytesValue;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Converts a value of any type to an AnyObjectPB: the name of the class its serializer is
 * registered under, and the message that serializer makes. A value whose class has no serializer
 * but is Serializable goes by Java serialization, as bytes, under its own class name. A null value
 * has no type and no value.
 */
public class AnyObjectSerializer implements ProtobufSerializable<Object, AnyObjectPB> {

    @Override
    public AnyObjectPB getProtoMsgInstance() {
        return AnyObjectPB.getDefaultInstance();
    }

    @Override
    public AnyObjectPB toProtobufMessage(Object value) throws ProtobufSerializationException {
        if (value == null) {
            return AnyObjectPB.getDefaultInstance();
        }
        MetroProtobufRegistry registry = MetroProtobufRegistry.get();
        ProtobufSerialized<?> serializer = registry.getSerializerFor(value.getClass(), false);
        if (serializer != null) {
            Class<?> registeredClass = registry.getRegisteredClassFor(value.getClass());
            Message message = registry.toMessage(registeredClass, value);
            return AnyObjectPB.newBuilder()
                .setType(registeredClass.getName())
                .setValue(Any.pack(message))
                .build();
        }
        if (value instanceof Serializable serializable) {
            return AnyObjectPB.newBuilder()
                .setType(value.getClass().getName())
                .setValue(Any.pack(BytesValue.of(ByteString.copyFrom(javaSerialize(serializable)))))
                .build();
        }
        throw new ProtobufSerializationException(
            "No protobuf serializer is registered for '%s', and it is not Serializable".formatted(value.getClass().getName()));
    }

    @Override
    public Object fromProtobufMessage(Message message) throws ProtobufDeserializationException {
        AnyObjectPB pb = (AnyObjectPB) message;
        if (!pb.hasValue()) {
            return null;
        }
        MetroProtobufRegistry registry = MetroProtobufRegistry.get();
        Class<?> registered;
        try {
            registered = registry.getJavaClassFor(pb.getType());
        } catch (Exception notRegistered) {
            registered = null;
        }
        if (registered != null && registered != Object.class) {
            return registry.fromAny(registered, pb.getValue());
        }
        try {
            byte[] bytes = pb.getValue().unpack(BytesValue.class).getValue().toByteArray();
            return javaDeserialize(bytes);
        } catch (InvalidProtocolBufferException e) {
            throw new ProtobufDeserializationException(
                "Type '%s' is not registered and its value is not serialized bytes".formatted(pb.getType()), e);
        }
    }

    static byte[] javaSerialize(Serializable value) throws ProtobufSerializationException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new ProtobufSerializationException("Could not serialize '%s'".formatted(value.getClass().getName()), e);
        }
        return bytes.toByteArray();
    }

    static Object javaDeserialize(byte[] bytes) throws ProtobufDeserializationException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new ProtobufDeserializationException("Could not deserialize a Java serialized value", e);
        }
    }
}
