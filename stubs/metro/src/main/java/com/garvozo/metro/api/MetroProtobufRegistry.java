// Stands in for com.garvozo.metro.api.MetroProtobufRegistry of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.metro.api.ex.SerializableNotFoundException;
import com.garvozo.metro.impl.protoserializers.generic.ExceptionSerializer;
import com.garvozo.metro.impl.protoserializers.generic.UuidSerializer;
import com.google.protobuf.BoolValue;
import com.google.protobuf.ByteString;
import com.google.protobuf.BytesValue;
import com.google.protobuf.DoubleValue;
import com.google.protobuf.FloatValue;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int64Value;
import com.google.protobuf.Message;
import com.google.protobuf.StringValue;

import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * The registry of protobuf serializers: which serializer handles which class, and which class a
 * type name sent along with a value stands for. The boxed primitives, strings, byte arrays, dates,
 * UUIDs and throwables are registered from the start; everything else is registered by the
 * gateway and its modules.
 */
public class MetroProtobufRegistry {
    private static final MetroProtobufRegistry INSTANCE = new MetroProtobufRegistry();

    private final Map<Class<?>, ProtobufSerialized<?>> serializers = new ConcurrentHashMap<>();
    private final Map<String, Class<?>> classesByName = new ConcurrentHashMap<>();
    private final Map<String, GenericJsonEncoder> genericEncoders = new ConcurrentHashMap<>();

    public static MetroProtobufRegistry get() {
        return INSTANCE;
    }

    protected MetroProtobufRegistry() {
        register(new WrapperSerializer<>(StringValue.getDefaultInstance(), StringValue::of,
            m -> ((StringValue) m).getValue()), String.class);
        register(new WrapperSerializer<>(BoolValue.getDefaultInstance(), BoolValue::of,
            m -> ((BoolValue) m).getValue()), Boolean.class, boolean.class);
        register(new WrapperSerializer<>(Int32Value.getDefaultInstance(), Int32Value::of,
            m -> ((Int32Value) m).getValue()), Integer.class, int.class);
        register(new WrapperSerializer<Short, Int32Value>(Int32Value.getDefaultInstance(), s -> Int32Value.of(s),
            m -> (short) ((Int32Value) m).getValue()), Short.class, short.class);
        register(new WrapperSerializer<Byte, Int32Value>(Int32Value.getDefaultInstance(), b -> Int32Value.of(b),
            m -> (byte) ((Int32Value) m).getValue()), Byte.class, byte.class);
        register(new WrapperSerializer<Character, Int32Value>(Int32Value.getDefaultInstance(), c -> Int32Value.of(c),
            m -> (char) ((Int32Value) m).getValue()), Character.class, char.class);
        register(new WrapperSerializer<>(Int64Value.getDefaultInstance(), Int64Value::of,
            m -> ((Int64Value) m).getValue()), Long.class, long.class);
        register(new WrapperSerializer<>(FloatValue.getDefaultInstance(), FloatValue::of,
            m -> ((FloatValue) m).getValue()), Float.class, float.class);
        register(new WrapperSerializer<>(DoubleValue.getDefaultInstance(), DoubleValue::of,
            m -> ((DoubleValue) m).getValue()), Double.class, double.class);
        register(new WrapperSerializer<byte[], BytesValue>(BytesValue.getDefaultInstance(),
            b -> BytesValue.of(ByteString.copyFrom(b)), m -> ((BytesValue) m).getValue().toByteArray()),
            byte[].class);
        register(new WrapperSerializer<Date, Int64Value>(Int64Value.getDefaultInstance(),
            d -> Int64Value.of(d.getTime()), m -> new Date(((Int64Value) m).getValue())), Date.class);
        register(new UuidSerializer(), UUID.class);
        register(new ExceptionSerializer(), Throwable.class);
    }

    /**
     * Registers the serializer for each of the classes. A class registered again takes the newer
     * serializer.
     */
    public void register(ProtobufSerialized<?> serializer, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            serializers.put(clazz, serializer);
            classesByName.put(clazz.getName(), clazz);
        }
    }

    /**
     * The registered class whose name is the given one.
     */
    public Class<?> getJavaClassFor(String name) throws SerializableNotFoundException {
        Class<?> clazz = name == null ? null : classesByName.get(name);
        if (clazz == null) {
            throw new SerializableNotFoundException("No class registered under the name '%s'".formatted(name));
        }
        return clazz;
    }

    /**
     * The serializer registered for the class itself, or else for the nearest of its superclasses
     * and interfaces. With {@code includeObject} false, a serializer registered for Object itself
     * does not count. Null when there is none.
     */
    public ProtobufSerialized<?> getSerializerFor(Class<?> clazz, boolean includeObject) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (c == Object.class && !includeObject) {
                break;
            }
            ProtobufSerialized<?> s = serializers.get(c);
            if (s != null) {
                return s;
            }
            ProtobufSerialized<?> byInterface = findForInterfaces(c);
            if (byInterface != null) {
                return byInterface;
            }
        }
        if (clazz != null && clazz.isInterface() && includeObject) {
            return serializers.get(Object.class);
        }
        return null;
    }

    private ProtobufSerialized<?> findForInterfaces(Class<?> clazz) {
        for (Class<?> i : clazz.getInterfaces()) {
            ProtobufSerialized<?> s = serializers.get(i);
            if (s == null) {
                s = findForInterfaces(i);
            }
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /**
     * The class under which the serializer that handles {@code clazz} is registered: the name of
     * that class is the type name sent with a value.
     */
    public Class<?> getRegisteredClassFor(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            if (serializers.containsKey(c)) {
                return c;
            }
            Class<?> byInterface = findRegisteredInterface(c);
            if (byInterface != null) {
                return byInterface;
            }
        }
        return null;
    }

    private Class<?> findRegisteredInterface(Class<?> clazz) {
        for (Class<?> i : clazz.getInterfaces()) {
            if (serializers.containsKey(i)) {
                return i;
            }
            Class<?> deeper = findRegisteredInterface(i);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /**
     * Converts the value with the serializer registered for {@code clazz}. A value that is itself a
     * protobuf message registered through {@link ProtobufSerialized} goes as it is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Message toMessage(Class<?> clazz, Object value) throws ProtobufSerializationException {
        ProtobufSerialized<?> serializer = getSerializerFor(clazz, true);
        if (serializer instanceof ProtobufSerializable ps) {
            return ps.toProtobufMessage(value);
        }
        if (value instanceof Message message) {
            return message;
        }
        throw new ProtobufSerializationException("No protobuf serializer is registered for '%s'".formatted(clazz));
    }

    /**
     * Parses the message given as {@code any} with the prototype of the serializer registered for
     * {@code clazz} and converts it back to a value.
     */
    public Object fromAny(Class<?> clazz, com.google.protobuf.Any any) throws ProtobufDeserializationException {
        ProtobufSerialized<?> serializer = getSerializerFor(clazz, true);
        if (serializer == null) {
            throw new ProtobufDeserializationException("No protobuf serializer is registered for '%s'".formatted(clazz));
        }
        try {
            Message message = any.unpack(serializer.getProtoMsgInstance().getClass());
            if (serializer instanceof ProtobufSerializable<?, ?> ps) {
                return ps.fromProtobufMessage(message);
            }
            return message;
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new ProtobufDeserializationException("Could not parse a value of '%s'".formatted(clazz), e);
        }
    }

    /**
     * The converting serializer whose prototype is of the message class, or null.
     */
    public ProtobufSerializable<?, ?> getSerializerForMessage(Class<? extends Message> messageClass) {
        for (ProtobufSerialized<?> s : serializers.values()) {
            if (s instanceof ProtobufSerializable<?, ?> ps && s.getProtoMsgInstance().getClass() == messageClass) {
                return ps;
            }
        }
        return null;
    }

    public void registerGenericEncoder(String name, GenericJsonEncoder encoder) {
        genericEncoders.put(name, encoder);
    }

    /**
     * The encoder registered for a type that has no Java class of its own (for example a Python
     * class, named "module.name"), or null.
     */
    public GenericJsonEncoder getGenericEncoder(String name) {
        return genericEncoders.get(name);
    }

    /**
     * Writes values of a type that has no Java class as JSON.
     */
    public interface GenericJsonEncoder {
        JsonElement toJson(Object value);
    }

    private static final class WrapperSerializer<T, P extends Message> implements ProtobufSerializable<T, P> {
        private final P prototype;
        private final Function<T, P> to;
        private final Function<Message, T> from;

        WrapperSerializer(P prototype, Function<T, P> to, Function<Message, T> from) {
            this.prototype = prototype;
            this.to = to;
            this.from = from;
        }

        @Override
        public P getProtoMsgInstance() {
            return prototype;
        }

        @Override
        public P toProtobufMessage(T value) {
            return to.apply(value);
        }

        @Override
        public T fromProtobufMessage(Message message) {
            return from.apply(message);
        }
    }
}
