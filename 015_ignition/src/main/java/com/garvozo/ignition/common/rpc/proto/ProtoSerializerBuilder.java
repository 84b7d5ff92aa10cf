/*
 * Collects type adapters and Gson settings and builds a ProtoRpcSerializer from them. Every
 * registration ends in the private three-argument addAdapter, which appends a class-test delegate
 * to the serializer list and maps an identifier to a deserializer; the public variants differ in
 * how they turn an object into a Value and tag it with the identifier. The base adapters are
 * registered in the constructor, so adapters that callers add later are checked first once build
 * reverses the list. Gson adapters go both into the GsonBuilder and into the delegate list, and
 * build creates the Gson from the configuration present at that moment.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.audit.rpc.AuditProfileProtoSerializer;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.ToNumberPolicy;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.rpc.proto.gen.Value;
import com.garvozo.ignition.common.rpc.proto.json.BasicQualifiedValueGsonAdapter;
import com.garvozo.ignition.common.rpc.proto.json.ColorAdapter;
import com.garvozo.ignition.common.rpc.proto.json.DateGsonAdapter;
import com.garvozo.ignition.common.rpc.proto.json.LocalizedStringRpcGsonAdapter;
import com.garvozo.ignition.common.rpc.proto.json.UuidGsonAdapter;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public final class ProtoSerializerBuilder {

    /**
     * Every addGsonAdapter call and customizeGson mutate this builder, including one supplied by
     * the caller.
     */
    private final GsonBuilder gsonBuilder;
    private final List<ProtoRpcSerializer.ValueSerializerWrapper> serializers = new ArrayList<>();
    private final Map<String, ValueDeserializer<?>> deserializers = new HashMap<>();

    /**
     * Null until withFallbackSerializationStrategy sets it; build substitutes the builtin
     * fallbacks.
     */
    private ValueSerializer<Object> fallbackSerializer = null;
    private ValueDeserializer<Object> fallbackDeserializer = null;

    /**
     * Base adapters are registered before any caller registration, so after build reverses the
     * list they are tried last.
     */
    ProtoSerializerBuilder(GsonBuilder builder) {
        gsonBuilder = builder;
        initBaseProtoSerializers();
    }

    /**
     * LONG_OR_DOUBLE parses integral JSON numbers as Long and all others as Double, and disabling
     * HTML escaping keeps characters such as angle brackets literal in the JSON.
     */
    ProtoSerializerBuilder() {
        this(
            new GsonBuilder()
                .disableHtmlEscaping()
                .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                .registerTypeAdapter(Date.class, new DateGsonAdapter())
                .registerTypeAdapter(Locale.class, new JsonUtilities.LocaleAdapter())
                .registerTypeAdapter(UUID.class, new UuidGsonAdapter())
                .registerTypeAdapter(byte[].class, new JsonUtilities.ByteArrayAdapter())
                .registerTypeAdapter(Color.class, new ColorAdapter())
                .registerTypeHierarchyAdapter(SecretConfig.class, new SecretConfig.GsonAdapter())
        );
    }

    /**
     * Order matters here: because build reverses the list, entries further down are tried before
     * earlier ones when encoding.
     */
    private void initBaseProtoSerializers() {
        // These types are sent as tagged binary so they come back as their own types rather than
        // as plain byte arrays.
        addBinaryAdapter(
            ByteString.class,
            (ByteString bytestring, SerializationContext ctx) -> bytestring.toByteArray(),
            (byte[] bytes, DeserializationContext ctx) -> ByteString.copyFrom(bytes)
        );

        addBinaryAdapter(
            ImmutableBytes.class,
            (ImmutableBytes immutableBytes, SerializationContext ctx) -> immutableBytes.getBytes(),
            (byte[] bytes, DeserializationContext ctx) -> ImmutableBytes.copyOf(bytes)
        );

        addAdapter(boolean[].class, BuiltinAdapters.BOOL_ARRAY_ADAPTER);
        addAdapter(short[].class, BuiltinAdapters.SHORT_ARRAY_ADAPTER);
        addAdapter(int[].class, BuiltinAdapters.INT_ARRAY_ADAPTER);
        addAdapter(long[].class, BuiltinAdapters.LONG_ARRAY_ADAPTER);
        addAdapter(float[].class, BuiltinAdapters.FLOAT_ARRAY_ADAPTER);
        addAdapter(double[].class, BuiltinAdapters.DOUBLE_ARRAY_ADAPTER);

        // Registered under the fixed key "array" with a custom wrapper, so, unlike the class-based
        // overloads, this path does not add an identifier to the value.
        addAdapter("array", new ProtoRpcSerializer.ValueSerializerWrapper() {
            @Override
            public boolean canSerialize(Class<?> objectClass) {
                return objectClass.isArray();
            }

            @Override
            public Value encode(Object any, SerializationContext context) throws ProtoSerializationException {
                return BuiltinAdapters.BOXED_ARRAY_ADAPTER.encode(any, context);
            }
        }, BuiltinAdapters.BOXED_ARRAY_ADAPTER);

        // addGsonAdapter registers these on the GsonBuilder too, alongside the adapters the
        // default constructor already set up.
        addGsonAdapter(UUID.class, new UuidGsonAdapter());
        addGsonAdapter(Date.class, new DateGsonAdapter());
        addGsonAdapter(Locale.class, new JsonUtilities.LocaleAdapter());

        addAdapter(AuditRecord.class, new AuditProfileProtoSerializer());

        addGsonAdapter(NamedQuery.class, new NamedQuery.GsonSerializer());
        addGsonAdapter(BasicQualifiedValue.class, new BasicQualifiedValueGsonAdapter());
        addGsonAdapter(LicenseState.class, new LicenseState.GsonAdapter());
        addGsonAdapter(LicenseDetails.class, new LicenseDetails.GsonAdapter());
        addGsonAdapter(SecurityLevelConfig.class, new SecurityLevelConfig.GsonAdapter());
        addGsonAdapter(LocalizedString.class, new LocalizedStringRpcGsonAdapter());

        // Uses the fixed identifiers "gson" and "document" instead of class names, and the same
        // names are passed to gsonAdapter for encoding.
        addAdapter(
            "gson",
            JsonElement.class,
            BuiltinAdapters.gsonAdapter("gson"),
            (value, ignored) -> BuiltinAdapters.decodeToGson(value)
        );

        // A DocumentElement travels as its JSON tree and is rebuilt from that tree on decoding.
        addAdapter(
            "document",
            DocumentElement.class,
            (jsonElement, ctx) -> BuiltinAdapters.gsonAdapter("document").encode(jsonElement.toJsonElement(), ctx),
            (value, ignored) -> DocumentElement.fromJson(BuiltinAdapters.decodeToGson(value))
        );

        // Registered last, so any object that implements List, Set or Map is matched by these
        // before the other delegates.
        addAdapter(List.class, BuiltinAdapters.LIST_ADAPTER);
        addAdapter(Set.class, BuiltinAdapters.SET_ADAPTER);
        addAdapter(Map.class, BuiltinAdapters.MAP_ADAPTER);
    }

    /**
     * Nothing is checked for duplicates: registering an identifier twice keeps both serializers in
     * the list, but only the later deserializer.
     */
    private <T> ProtoSerializerBuilder addAdapter(
        String identifier,
        ProtoRpcSerializer.ValueSerializerWrapper wrapper,
        ValueDeserializer<T> deserializer
    ) {
        serializers.add(wrapper);
        deserializers.put(identifier, deserializer);
        return this;
    }

    private <T> ProtoSerializerBuilder addAdapter(
        String identifier,
        Class<T> clazz,
        ValueSerializer<T> serializer,
        ValueDeserializer<T> deserializer
    ) {
        // The unchecked cast holds because encodeObject calls encode only after canSerialize has
        // accepted the object's class.
        SerializationDelegate serializationDelegate = new SerializationDelegate(clazz,
            (ValueSerializer<Object>) serializer);
        return addAdapter(identifier, serializationDelegate, deserializer);
    }

    /**
     * isAssignableFrom also accepts subclasses and implementations of clazz.
     */
    private record SerializationDelegate(Class<?> clazz, ValueSerializer<Object> serializer) implements ProtoRpcSerializer.ValueSerializerWrapper {

        @Override
        public boolean canSerialize(Class<?> objectClass) {
            return clazz.isAssignableFrom(objectClass);
        }

        @Override
        public Value encode(Object any, SerializationContext context) throws ProtoSerializationException {
            return serializer().encode(any, context);
        }
    }

    /**
     * The identifier is clazz.getName(), and the returned bytes are copied into a ByteString
     * inside a Value tagged with it; decoding hands the stored bytes to the deserializer.
     */
    public <T> ProtoSerializerBuilder addBinaryAdapter(
        Class<T> clazz,
        BinarySerializer<T> serializer,
        BinaryDeserializer<T> deserializer
    ) {
        String identifier = clazz.getName();
        return addAdapter(
            identifier,
            clazz,
            (T any, SerializationContext context) ->
                Value.newBuilder()
                    .setIdentifier(identifier)
                    .setBinaryValue(ByteString.copyFrom(serializer.encode(any, context)))
                    .build(),
            (Value complexValue, DeserializationContext context) ->
                deserializer.decode(complexValue.getBinaryValue().toByteArray(), context)
        );
    }

    public <T> ProtoSerializerBuilder addBinaryAdapter(Class<T> clazz, BinaryAdapter<T> adapter) {
        return addBinaryAdapter(clazz, adapter, adapter);
    }

    /**
     * Whatever identifier the serializer set is replaced with clazz.getName(), so decodeValue
     * routes the value back to the deserializer registered here.
     */
    public <T> ProtoSerializerBuilder addAdapter(
        Class<T> clazz,
        ValueSerializer<T> serializer,
        ValueDeserializer<T> deserializer
    ) {
        String identifier = clazz.getName();
        return addAdapter(
            identifier,
            clazz,
            (complexValue, context) ->
                serializer.encode(complexValue, context)
                    .toBuilder()
                    .setIdentifier(identifier)
                    .build(),
            deserializer
        );
    }

    public <T> ProtoSerializerBuilder addAdapter(Class<T> clazz, ValueAdapter<T> adapter) {
        return addAdapter(clazz, adapter, adapter);
    }

    /**
     * The adapter is registered on the GsonBuilder as well, so the Gson created in build knows the
     * type; objects travel as JSON trees inside Values tagged with the class name.
     */
    public <T, S extends JsonSerializer<T> & JsonDeserializer<T>> ProtoSerializerBuilder addGsonAdapter(
        Class<T> clazz,
        S adapter
    ) {
        gsonBuilder.registerTypeAdapter(clazz, adapter);
        String identifier = clazz.getName();
        return addAdapter(
            identifier,
            clazz,
            (object, context) -> {
                // Passing clazz as the type makes Gson use the adapter registered for clazz even
                // when the object is a subclass.
                JsonElement jsonTree = context.gson().toJsonTree(object, clazz);
                return BuiltinAdapters.gsonAdapter(identifier).encode(jsonTree, context);
            },
            (value, context) -> {
                JsonElement json = BuiltinAdapters.decodeToGson(value);
                return context.gson().fromJson(json, clazz);
            }
        );
    }

    /**
     * The object is mapped to a protobuf message and then to bytes; on receipt the bytes are
     * parsed by protoDeserializer and mapped back. Any failure on either side is rethrown as a
     * ProtoSerializationException carrying the cause.
     */
    public <T, S extends Message> ProtoSerializerBuilder addProtoAdapter(
        Class<T> clazz,
        FragileFunction<byte[], S, InvalidProtocolBufferException> protoDeserializer,
        FragileFunction<T, S, Exception> serializer,
        FragileFunction<S, T, Exception> deserializer
    ) {
        return addBinaryAdapter(
            clazz,
            (object, ctx) -> {
                try {
                    S proto = serializer.apply(object);
                    return proto.toByteArray();
                }
                catch (Exception e) {
                    throw new ProtoSerializationException("Unable to serialize " + object, e);
                }
            },
            (bytes, ctx) -> {
                try {
                    S message = protoDeserializer.apply(bytes);
                    return deserializer.apply(message);
                }
                catch (Exception e) {
                    throw new ProtoSerializationException(e);
                }
            }
        );
    }

    /**
     * Changes take effect in the Gson created by later calls to build.
     */
    public ProtoSerializerBuilder customizeGson(Consumer<GsonBuilder> customizer) {
        customizer.accept(gsonBuilder);
        return this;
    }

    /**
     * One adapter serves both directions and replaces both builtin fallbacks; the casts are
     * unchecked.
     */
    public ProtoSerializerBuilder withFallbackSerializationStrategy(ValueAdapter<?> adapter) {
        fallbackSerializer = (ValueSerializer<Object>) adapter;
        fallbackDeserializer = (ValueDeserializer<Object>) adapter;
        return this;
    }

    /**
     * A fallback left unset is replaced by the builtin method references, and each call to build
     * creates a fresh Gson from the builder's current state.
     */
    public ProtoRpcSerializer build() {
        return new ProtoRpcSerializer(
            gsonBuilder.create(),
            Lists.reverse(serializers), // later-registered adapters take precedence when picking a serialization delegate
            deserializers,
            Objects.requireNonNullElse(fallbackSerializer, BuiltinAdapters::fallbackSerializer),
            Objects.requireNonNullElse(fallbackDeserializer, BuiltinAdapters::fallbackDeserializer)
        );
    }
}
