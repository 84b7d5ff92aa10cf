/*
 * Converts RPC parameters, return values and push notifications to and from protobuf messages.
 * Each top-level object becomes an RpcMessage that holds either a Value or, for a Throwable, an
 * Error. Values are tried first as built-in primitives, then against the registered delegates in
 * list order, and then with the fallback serializer. Decoding reverses this: a Value with an
 * identifier goes to the deserializer mapped to that identifier (or to the fallback), and one
 * without is read as a primitive or a collection. The instance is itself the context handed to
 * every delegate, so nested values recurse through the same lookup and share the same Gson.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.google.protobuf.ByteString;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.rpc.PushNotificationDeserializer;
import com.garvozo.ignition.common.rpc.PushNotificationSerializer;
import com.garvozo.ignition.common.rpc.RpcCall;
import com.garvozo.ignition.common.rpc.RpcException;
import com.garvozo.ignition.common.rpc.RpcSerializer;
import com.garvozo.ignition.common.rpc.proto.gen.Error;
import com.garvozo.ignition.common.rpc.proto.gen.RpcMessage;
import com.garvozo.ignition.common.rpc.proto.gen.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ClassUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The main serializer implementation.
 * <p>
 * Don't create a serializer directly; use the {@link ProtoSerializerBuilder} to configure and build instances:
 * <code>ProtoRpcSerializer.newBuilder().build()</code>
 */
public final class ProtoRpcSerializer implements RpcSerializer, SerializationContext, DeserializationContext {

    /**
     * Checked in order by encodeObject, and the first delegate whose canSerialize accepts the
     * class wins; the builder passes them reversed, so adapters registered later are tried first.
     */
    private final List<ValueSerializerWrapper> serializers;
    /**
     * Keyed by the identifier string stored in an encoded Value; decodeValue uses
     * fallbackDeserializer when no key matches.
     */
    private final Map<String, ValueDeserializer<?>> deserializers;
    /**
     * Used only when a value is neither a built-in primitive nor accepted by any delegate.
     */
    private final ValueSerializer<Object> fallbackSerializer;
    private final ValueDeserializer<Object> fallbackDeserializer;
    /**
     * Exposed through gson() so Gson-based adapters convert objects with the same registered type
     * adapters.
     */
    private final Gson gson;

    ProtoRpcSerializer(
        Gson gson,
        List<ValueSerializerWrapper> serializationDelegates,
        Map<String, ValueDeserializer<?>> deserializers,
        ValueSerializer<Object> fallbackSerializer,
        ValueDeserializer<Object> fallbackDeserializer
    ) {
        this.gson = gson;
        this.serializers = serializationDelegates;
        this.deserializers = deserializers;
        this.fallbackSerializer = fallbackSerializer;
        this.fallbackDeserializer = fallbackDeserializer;
    }

    /**
     * Adds a class test to ValueSerializer so a delegate can be chosen before anything is encoded.
     */
    interface ValueSerializerWrapper extends ValueSerializer<Object> {
        boolean canSerialize(Class<?> objectClass);
    }

    /**
     * Uses the default Gson setup, only the base adapters and the builtin fallbacks.
     */
    public static final ProtoRpcSerializer DEFAULT_INSTANCE = newBuilder().build();

    public static ProtoSerializerBuilder newBuilder(GsonBuilder base) {
        return new ProtoSerializerBuilder(base);
    }

    public static ProtoSerializerBuilder newBuilder() {
        return new ProtoSerializerBuilder();
    }

    /**
     * A null is sent as an ACTUAL holding an empty Value, which has no identifier and no value
     * case, so decodePrimitive turns it back into null; a Throwable takes the ERROR branch so the
     * receiver can rebuild it.
     */
    private @NonNull RpcMessage encodeRpcMessage(Object any) throws ProtoSerializationException {
        if (any == null) {
            return RpcMessage.newBuilder()
                .setActual(Value.getDefaultInstance())
                .build();
        }

        if (any instanceof Throwable throwable) {
            Error error = encodeThrowable(throwable);

            return RpcMessage.newBuilder()
                .setError(error)
                .build();
        }

        Value value = encodeValue(any, null);
        return RpcMessage.newBuilder()
            .setActual(value)
            .build();
    }

    /**
     * classOverride replaces the runtime class only when choosing a delegate; primitives are
     * checked first, so an Integer passed with any override still becomes an int value.
     */
    private @NonNull Value encodeValue(Object any, @Nullable Class<?> classOverride) throws ProtoSerializationException {
        if (any == null) {
            return Value.getDefaultInstance();
        }

        // serialize builtin primitives
        Value encodedPrimitive = encodePrimitive(any);
        if (encodedPrimitive != null) {
            return encodedPrimitive;
        }

        // serialize with the first registered delegate that accepts the class
        Value encodedObject = encodeObject(any, classOverride);
        if (encodedObject != null) {
            return encodedObject;
        }

        // nothing matched, use the fallback serializer
        return fallbackSerializer.encode(any, this);
    }

    /**
     * Recurses into the cause chain, so each cause becomes a nested Error that decodeError
     * rebuilds in the same order.
     */
    public Error encodeThrowable(Throwable throwable) {
        Error.Builder builder = Error.newBuilder();
        String message = throwable.getMessage();
        if (message != null) {
            builder.setMessage(message);
        }
        // This name is what decodeError tries to load on the receiving side.
        builder.setClassName(ClassUtils.getCanonicalName(throwable));

        if (throwable instanceof RpcException rpcError) {
            // Only RpcException carries an error number, which decodeError uses to rebuild it with
            // the same code.
            builder.setErrorNumber(rpcError.getErrorCode());
        }

        for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
            Error.StackTrace.Builder st = Error.StackTrace.newBuilder()
                .setClassName(stackTraceElement.getClassName())
                .setMethodName(stackTraceElement.getMethodName());
            String fileName = stackTraceElement.getFileName();
            if (fileName != null) {
                st.setFileName(fileName);
            }

            int lineNumber = stackTraceElement.getLineNumber();
            // StackTraceElement reports negative line numbers when the line is unknown or the
            // method is native, so the field is left unset then.
            if (lineNumber >= 0) {
                st.setLine(lineNumber);
            }

            builder.addStacktrace(st);
        }

        Throwable cause = throwable.getCause();
        if (cause != null) {
            builder.setCause(encodeThrowable(cause));
        }

        return builder.build();
    }

    /**
     * Returns null when no delegate accepts the class, so encodeValue falls through to the
     * fallback. Example: an ArrayList is checked against the Map and Set delegates first, which
     * reject it, and then the List delegate takes it.
     */
    private @Nullable Value encodeObject(Object any, @Nullable Class<?> classOverride) throws ProtoSerializationException {
        for (ValueSerializerWrapper delegate : serializers) {
            // getClass is only evaluated when no override is given.
            if (delegate.canSerialize(Objects.requireNonNullElseGet(classOverride, any::getClass))) {
                return delegate.encode(any, this);
            }
        }

        return null;
    }

    /**
     * Returns null for anything that is not a built-in type so the caller moves on. Short, Byte
     * and Character are widened to an int or a one-character string, so they decode as Integer and
     * String.
     */
    private Value encodePrimitive(@NonNull Object any) {
        Value.Builder pv = Value.newBuilder();

        switch (any) {
            case Boolean bool -> pv.setBoolValue(bool);
            case Short shortValue -> pv.setIntValue(shortValue);
            case Byte byteValue -> pv.setIntValue(byteValue);
            case Integer integer -> pv.setIntValue(integer);
            case Long longValue -> pv.setLongValue(longValue);
            case Float floatValue -> pv.setFloatValue(floatValue);
            case Double doubleValue -> pv.setDoubleValue(doubleValue);
            case Character charValue -> pv.setStringValue(charValue.toString());
            case String stringValue -> pv.setStringValue(stringValue);
            case byte[] bytes -> pv.setBinaryValue(ByteString.copyFrom(bytes));
            default -> {
                return null;
            }
        }

        return pv.build();
    }

    /**
     * parseDelimitedFrom yields null at the end of the stream, which passes straight through; a
     * message with neither branch set is rejected.
     */
    private @Nullable Object decodeRpcMessage(RpcMessage value) throws ProtoSerializationException {
        if (value == null) {
            return null;
        }

        return switch (value.getValueCase()) {
            case VALUE_NOT_SET -> throw new ProtoSerializationException("Invalid Protobuf value");
            case ACTUAL -> decodeValue(value.getActual());
            case ERROR -> decodeError(value.getError());
        };
    }

    private @Nullable Object decodeValue(Value value) throws ProtoSerializationException {
        String identifier = null;
        if (value.hasIdentifier()) {
            identifier = value.getIdentifier();
        }

        return decodeValue(value, identifier);
    }

    /**
     * An identifier always takes precedence over the value's own content; an unknown identifier
     * goes to the fallback deserializer rather than failing here.
     */
    private @Nullable Object decodeValue(Value value, @Nullable String identifier) throws ProtoSerializationException {
        if (identifier != null) {
            ValueDeserializer<?> deserializer = deserializers.getOrDefault(identifier, fallbackDeserializer);
            return deserializer.decode(value, this);
        }

        return decodePrimitive(value);
    }

    /**
     * Untagged collections decode element by element through decodeValue, so tagged elements still
     * reach their own deserializers, and the result is read-only.
     */
    private @Nullable Object decodePrimitive(Value value) {
        return switch (value.getValueCase()) {
            case BOOL_VALUE -> value.getBoolValue();
            case INT_VALUE -> value.getIntValue();
            case LONG_VALUE -> value.getLongValue();
            case FLOAT_VALUE -> value.getFloatValue();
            case DOUBLE_VALUE -> value.getDoubleValue();
            case STRING_VALUE -> value.getStringValue();
            case BINARY_VALUE -> value.getBinaryValue().toByteArray();
            case COLLECTION_VALUE -> {
                List<Value> valueList = value.getCollectionValue().getValueList();

                List<@Nullable Object> list = new ArrayList<>(valueList.size());
                for (Value pv : valueList) {
                    list.add(decodeValue(pv));
                }
                yield Collections.unmodifiableList(list);
            }
            case VALUE_NOT_SET -> null;
        };
    }

    /**
     * RpcException types come back as a plain RpcException with the message and error number;
     * other Exception types are built through a public constructor taking one String. A
     * non-Exception class, a missing class or any reflection failure yields a
     * ProtoWrappedException that keeps the raw name, message, trace and number.
     */
    public Throwable decodeError(Error value) {
        String className = value.getClassName();

        Throwable ret = null;
        try {
            // try to load our local exception class; it is only initialized if it is instantiated below
            Class<?> exceptionClass = ClassUtils.getClass(
                Thread.currentThread().getContextClassLoader(),
                className,
                false
            );

            Object instance = null;
            if (RpcException.class.isAssignableFrom(exceptionClass)) {
                instance = new RpcException(value.getMessage(), value.getErrorNumber());
            }
            else if (Exception.class.isAssignableFrom(exceptionClass)) {
                // only exception types are instantiated from received data
                Constructor<?> constructor = exceptionClass.getConstructor(String.class);
                instance = constructor.newInstance(value.getMessage());
            }

            if (instance instanceof Exception exception) {
                // Replaces the stack captured at construction here with the frames received from
                // the sender.
                exception.setStackTrace(BuiltinAdapters.toStackTraceElements(value.getStacktraceList()));
                ret = exception;
            }
        }
        catch (Exception ignored) {
            // continue to generate a ProtoWrappedException based on the received data
        }

        if (ret == null) {
            ret = new ProtoWrappedException(
                value.getClassName(),
                value.getMessage(),
                value.getStacktraceList(),
                value.getErrorNumber()
            );
        }

        if (value.hasCause()) {
            // Causes are attached after construction because each constructor used takes only a
            // message.
            ret.initCause(decodeError(value.getCause()));
        }

        return ret;
    }

    @Override
    public Gson gson() {
        return gson;
    }

    @Override
    public Value protoEncode(Object any) throws ProtoSerializationException {
        // The cast picks the Class overload; a null override means the runtime class is used.
        return protoEncode(any, (Class<?>)null);
    }

    @Override
    public Value protoEncode(Object any, Class<?> identifier) throws ProtoSerializationException {
        return encodeValue(any, identifier);
    }

    @Override
    public <T> T protoDecode(Value value) throws ProtoSerializationException {
        // The cast is unchecked, so a type mismatch shows up only where the caller assigns the
        // result.
        return (T)decodeValue(value);
    }

    @Override
    public <T> T protoDecode(Value value, @Nullable Class<T> clazz) throws ProtoSerializationException {
        // The class's canonical name is the lookup key and the identifier stored in the value is
        // ignored; a null class decodes as a primitive even if the value is tagged.
        return (T)decodeValue(value, clazz != null ? clazz.getCanonicalName() : null);
    }

    @Override
    public JsonElement decodeToGson(Value value) throws ProtoSerializationException {
        return BuiltinAdapters.decodeToGson(value);
    }

    @Override
    public void writeParameters(@NonNull OutputStream stream, @NonNull RpcCall call, @Nullable Object @NonNull ... parameters) throws IOException {
        // Each parameter is written as its own length-prefixed message, so readParameters can read
        // until the stream ends without a count being sent.
        for (Object parameter : parameters) {
            RpcMessage protoValue = encodeRpcMessage(parameter);
            protoValue.writeDelimitedTo(stream);
        }
    }

    @Override
    public Object readReturnValue(@NonNull InputStream stream, @NonNull RpcCall call) throws IOException {
        // Reads exactly one delimited message; an empty stream gives null.
        RpcMessage serializedValue = RpcMessage.parseDelimitedFrom(stream);
        return decodeRpcMessage(serializedValue);
    }

    @Override
    public @NonNull List<@Nullable Object> readParameters(@NonNull InputStream stream, @NonNull RpcCall call) throws IOException {
        List<@Nullable Object> parameters = new ArrayList<>();

        RpcMessage value;
        // Loops until parseDelimitedFrom returns null at the end of the stream, so everything left
        // in the stream is read as parameters.
        do {
            value = RpcMessage.parseDelimitedFrom(stream);
            if (value != null) {
                parameters.add(decodeRpcMessage(value));
            }
        }
        while (value != null);

        return parameters;
    }

    @Override
    public void writeReturnValue(@NonNull OutputStream stream, @NonNull RpcCall call, @NonNull Object parameter) throws IOException {
        // A Throwable return value is written as the ERROR branch, which readReturnValue rebuilds
        // with decodeError.
        RpcMessage protoValue = encodeRpcMessage(parameter);
        protoValue.writeDelimitedTo(stream);
    }

    /**
     * Notifications are written as a bare Value with no length prefix and no RpcMessage wrapper,
     * so the paired deserializer reads the whole stream as one value.
     */
    public <T> PushNotificationSerializer<T> asPushNotificationSerializer() {
        return (notification, stream) -> {
            Value value = protoEncode(notification);
            value.writeTo(stream);
        };
    }

    public <T> PushNotificationDeserializer<T> asPushNotificationDeserializer() {
        return (stream) -> {
            // parseFrom reads to the end of the stream, so the stream must hold exactly one
            // notification.
            Value value = Value.parseFrom(stream);
            return protoDecode(value);
        };
    }
}
