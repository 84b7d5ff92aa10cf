/*
 * Converts common Java values to and from the protobuf `Value` message. Each static adapter walks
 * its container and hands every element to the context's `protoEncode` or `protoDecode`, so
 * nesting goes back through the context rather than through these adapters directly. JSON trees
 * are mapped onto `Value` fields by `gsonAdapter` and read back by `decodeToGson`.
 * `fallbackSerializer` and `fallbackDeserializer` use those two with the context's Gson, storing
 * the runtime class name as the identifier so the same class can be loaded again when decoding.
 * The adapters keep no state of their own beyond the identifier constants.
 */
package com.garvozo.ignition.common.rpc.proto;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.internal.LazilyParsedNumber;
import com.garvozo.ignition.common.rpc.proto.gen.Error.StackTrace;
import com.garvozo.ignition.common.rpc.proto.gen.Value;
import com.garvozo.ignition.common.rpc.proto.gen.Value.ValueCollection;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This class contains the builtin adapters for the most common types of data that we like to send around. Types
 * without a dedicated adapter fall back to a GSON based format.
 */
@SuppressWarnings("unchecked")
class BuiltinAdapters {

    /**
     * Support predictable identifiers for GSON
     */
    static final String GSON = "gson";

    /**
     * Support predictable identifiers for documents
     */
    static final String DOCUMENT = "document";

    /**
     * Support predictable identifiers for boxed arrays
     */
    static final String ARRAY = "array";

    // suppress instantiation
    private BuiltinAdapters() { }

    /**
     * Each boolean is boxed and encoded separately in array order, so position i in the collection
     * maps back to index i. The collection carries no identifier, so the element type is known
     * only from which adapter decodes it.
     */
    static ValueAdapter<boolean[]> BOOL_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(boolean[] any, SerializationContext context) throws ProtoSerializationException {
            ValueCollection.Builder builder = ValueCollection.newBuilder();
            for (boolean b : any) {
                builder.addValue(context.protoEncode(b));
            }

            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public boolean[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            // Protobuf returns a default empty collection for an unset message field, so a `Value`
            // without one decodes to a zero-length array rather than failing.
            boolean[] array = new boolean[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                // The target type of `protoDecode` is inferred as `Boolean` from the assignment
                // and then unboxed, so each element must decode to a `Boolean`.
                array[i] = context.protoDecode(collection.getValue(i));
            }
            return array;
        }
    };

    /**
     * Mirrors the boolean adapter for `int`: elements are boxed, encoded in order, and read back
     * by index.
     */
    static ValueAdapter<int[]> INT_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(int[] any, SerializationContext context) throws ProtoSerializationException {
            ValueCollection.Builder builder = ValueCollection.newBuilder();
            for (int i : any) {
                builder.addValue(context.protoEncode(i));
            }
            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public int[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            int[] array = new int[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                // The inferred decode type here is `Integer`, unboxed into the slot.
                array[i] = context.protoDecode(collection.getValue(i));
            }
            return array;
        }
    };

    /**
     * Shorts are boxed to `Short` for encoding, but decoding reads every element as an `Integer`
     * and narrows it, which matches the `Integer` header the boxed-array adapter writes for short
     * components.
     */
    static ValueAdapter<short[]> SHORT_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(short[] any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();
            for (short s : any) {
                builder.addValue(context.protoEncode(s));
            }
            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public short[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            short[] array = new short[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                // `shortValue` keeps only the low 16 bits, so an incoming 70000 becomes 4464
                // (70000 − 65536) instead of raising an error.
                array[i] = context.<Integer>protoDecode(collection.getValue(i)).shortValue();
            }
            return array;
        }
    };

    /**
     * Same element-by-element pattern for `long`; decoding infers `Long` for each element.
     */
    static ValueAdapter<long[]> LONG_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(long[] any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();
            for (long l : any) {
                builder.addValue(context.protoEncode(l));
            }
            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public long[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            long[] array = new long[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                array[i] = context.protoDecode(collection.getValue(i));
            }
            return array;
        }
    };

    /**
     * Same pattern for `float`; each decoded element must come back as a `Float`.
     */
    static ValueAdapter<float[]> FLOAT_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(float[] any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();
            for (float f : any) {
                builder.addValue(context.protoEncode(f));
            }
            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public float[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            float[] array = new float[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                array[i] = context.protoDecode(collection.getValue(i));
            }
            return array;
        }
    };

    /**
     * Same pattern for `double`; each decoded element must come back as a `Double`.
     */
    static ValueAdapter<double[]> DOUBLE_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(double[] any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();
            for (double f : any) {
                builder.addValue(context.protoEncode(f));
            }
            return Value.newBuilder()
                .setCollectionValue(builder)
                .build();
        }

        @Override
        public double[] decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            ValueCollection collection = serialized.getCollectionValue();
            double[] array = new double[collection.getValueCount()];
            for (int i = 0; i < collection.getValueCount(); i++) {
                array[i] = context.protoDecode(collection.getValue(i));
            }
            return array;
        }
    };

    /**
     * Handles arrays typed only as `Object`. The first collection entry is a header naming the
     * component class, and the array elements follow. The `ARRAY` identifier marks this layout so
     * it is not read as a plain list.
     */
    static ValueAdapter<Object> BOXED_ARRAY_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(Object any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();

            // Example: `Short[]{1, 2}` is written as `["java.lang.Integer", 1, 2]`, so decoding
            // builds an `Integer[]` of length 2.
            String componentType = getBoxedComponent(any.getClass());
            builder.addValue(context.protoEncode(componentType));

            // `Array.getLength` and `Array.get` work on both primitive and reference arrays;
            // `Array.get` boxes primitive elements before they reach `protoEncode`.
            int length = Array.getLength(any);
            for (int i = 0; i < length; i++) {
                builder.addValue(context.protoEncode(Array.get(any, i)));
            }
            return Value.newBuilder()
                .setIdentifier(ARRAY)
                .setCollectionValue(builder)
                .build();
        }

        // `char` and `Character` components are named as `String`, `byte`/`short` and their boxes
        // as `Integer`, and any other component keeps its own class name, so primitive names such
        // as `int` can appear in the header.
        private String getBoxedComponent(Class<?> arrayClass) {
            Class<?> componentType = arrayClass.getComponentType();
            if (componentType == Character.class || componentType == char.class) {
                return String.class.getName();
            } else if (
                componentType == Short.class
                || componentType == Byte.class
                || componentType == short.class
                || componentType == byte.class
            ) {
                return Integer.class.getName();
            } else {
                return componentType.getName();
            }
        }

        @Override
        public Object decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            var collection = serialized.getCollectionValue();
            // A valid encoding always has the header, so even a zero-length array has one value. A
            // count of zero therefore means the value is not in this layout.
            if (collection.getValueCount() == 0) {
                throw ProtoSerializationException.notDeserializable(serialized);
            }

            var componentTypeName = context.<String>protoDecode(collection.getValue(0));
            // Create a new array of the right type and size
            Class<?> componentType;
            try {
                // Class lookup uses the current thread's context class loader, so whether a name
                // resolves depends on the calling thread. Commons-lang `ClassUtils` also accepts
                // primitive names such as `int`.
                componentType = ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), componentTypeName);
            } catch (ClassNotFoundException e) {
                throw new ProtoSerializationException("Unable to load class %s".formatted(componentTypeName), e);
            }

            // The header is not an element, so 4 collection values produce an array of length 3.
            Object array = Array.newInstance(componentType, collection.getValueCount() - 1);
            // Set the elements in the array
            for (int i = 1; i < collection.getValueCount(); i++) {
                // Elements are shifted down by one to skip the header. `Array.set` unboxes values
                // for primitive component types and rejects values whose type does not fit the
                // component.
                Array.set(array, i - 1, context.protoDecode(collection.getValue(i)));
            }
            return array;
        }
    };

    /**
     * Encodes the list in iteration order. Decoding always returns an unmodifiable view over a new
     * `ArrayList`, whatever list type was sent.
     */
    static final ValueAdapter<List> LIST_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(List any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();

            for (Object o : any) {
                builder.addValue(context.protoEncode(o));
            }

            return Value.newBuilder().setCollectionValue(builder).build();
        }

        @Override
        public List decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            var collectionValue = serialized.getCollectionValue();
            // Presized to the element count to avoid regrowth while filling.
            var list = new ArrayList<>(collectionValue.getValueCount());
            for (Value value : collectionValue.getValueList()) {
                list.add(context.protoDecode(value));
            }
            return Collections.unmodifiableList(list);
        }
    };

    /**
     * Decoding uses a `LinkedHashSet`, so wire order is kept. Two entries that decode to equal
     * objects collapse into one, so the decoded set can be smaller than the collection.
     */
    static final ValueAdapter<Set> SET_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(Set any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();

            for (Object o : any) {
                builder.addValue(context.protoEncode(o));
            }

            return Value.newBuilder().setCollectionValue(builder).build();
        }

        @Override
        public Set decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            var collection = serialized.getCollectionValue();
            var set = new LinkedHashSet<>(collection.getValueCount());
            for (Value value : collection.getValueList()) {
                set.add(context.protoDecode(value));
            }
            return Collections.unmodifiableSet(set);
        }
    };

    /**
     * Each map entry is encoded through the context as a two-element list of key then value.
     * Decoding expects each entry back as such a list, with the key at index 0 and the value at
     * index 1.
     */
    static final ValueAdapter<Map> MAP_ADAPTER = new ValueAdapter<>() {
        @Override
        public Value encode(Map any, SerializationContext context) throws ProtoSerializationException {
            var builder = ValueCollection.newBuilder();

            any.forEach((key, value) -> {
                // `Arrays.asList` accepts null elements, so a null key or value is still handed to
                // the context as a list element.
                var entry = context.protoEncode(Arrays.asList(key, value));
                builder.addValue(entry);
            });

            return Value.newBuilder().setCollectionValue(builder).build();
        }

        @Override
        public Map decode(Value serialized, DeserializationContext context) throws ProtoSerializationException {
            var complexSequence = serialized.getCollectionValue();
            // A `HashMap` is used, so the sender's entry order is not kept; a key repeated later
            // in the collection overwrites the earlier value.
            var map = new HashMap<>(complexSequence.getValueCount());
            for (Value entry : complexSequence.getValueList()) {
                var unpacked = context.protoDecode(entry);
                // Any entry that does not decode to a `List` stops the whole decode with an
                // exception instead of being skipped.
                if (unpacked instanceof List<?> list) {
                    var key = list.get(0);
                    var val = list.get(1);
                    //noinspection unchecked
                    map.put(key, val);
                } else {
                    // protobuf Collection not deserializable to a Map!
                    throw ProtoSerializationException.notDeserializable(unpacked);
                }
            }
            return Collections.unmodifiableMap(map);
        }
    };

    /**
     * Builds a serializer that tags the result with the given identifier. Objects become `MAP`
     * collections of alternating key and value, arrays become plain collections, and primitives
     * become scalar fields. Any other element, such as JSON null, yields a `Value` with only the
     * identifier, which `decodeToGson` reads back as null.
     */
    static ValueSerializer<JsonElement> gsonAdapter(String identifier) {
        return (element, context) -> {

            var vb = Value.newBuilder().setIdentifier(identifier);
            if (element instanceof JsonObject object) {
                var builder = ValueCollection.newBuilder();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    // Keys are written directly as string values, not through the context, so the
                    // string-key check in `decodeToGson` always holds for maps built here.
                    builder.addValue(Value.newBuilder().setStringValue(entry.getKey()).build()); // key
                    builder.addValue(context.protoEncode(entry.getValue()));  // value
                }
                // The `MAP` marker is what lets `decodeToGson` rebuild an object rather than an
                // array, including for an empty object.
                builder.setImplementation(ValueCollection.Implementation.MAP);
                return vb.setCollectionValue(builder).build();
            } else if (element instanceof JsonArray array) {
                var builder = ValueCollection.newBuilder();
                for (int i = 0; i < array.size(); i++) {
                    builder.addValue(context.protoEncode(array.get(i)));
                }
                return vb.setCollectionValue(builder).build();
            } else if (element instanceof JsonPrimitive primitive) {
                if (primitive.isString()) {
                    return vb.setStringValue(primitive.getAsString()).build();
                } else if (primitive.isBoolean()) {
                    return vb.setBoolValue(primitive.getAsBoolean()).build();
                } else {
                    var asNumber = primitive.getAsNumber();
                    // `LazilyParsedNumber` keeps only the text, so its kind is chosen from that
                    // text. `"1233346456363"` is all digits and becomes a long. `"1.534"` and
                    // `"-5"` both fail `NumberUtils.isDigits`, because of the dot and the sign,
                    // and become doubles. A digit string beyond long range makes `Long.parseLong`
                    // throw `NumberFormatException`.
                    if (asNumber instanceof LazilyParsedNumber) {
                        // we basically have to do whatever they do to determine what type of number this is
                        String asString = asNumber.toString();
                        if (NumberUtils.isDigits(asString)) {
                            return vb.setLongValue(Long.parseLong(asString)).build(); // es. {"counter": 1233346456363}
                        } else {
                            return vb.setDoubleValue(primitive.getAsDouble()).build(); // es. {"value": 1.534}
                        }
                    } else if (asNumber instanceof Short shortValue) {
                        // Short and byte values widen to the int field, so they decode back as
                        // ints.
                        return vb.setIntValue(shortValue).build();
                    } else if (asNumber instanceof Byte byteValue) {
                        return vb.setIntValue(byteValue).build();
                    } else if (asNumber instanceof Integer integerValue) {
                        return vb.setIntValue(integerValue).build();
                    } else if (asNumber instanceof Long longValue) {
                        return vb.setLongValue(longValue).build();
                    } else if (asNumber instanceof Float floatValue) {
                        // Floats keep single precision instead of being widened to double.
                        return vb.setFloatValue(floatValue).build();
                    } else {
                        // we are either a Double or this is some custom Number (and we'll convert to double here)
                        return vb.setDoubleValue(primitive.getAsDouble()).build();
                    }
                }
            } else {
                return vb.build();
            }
        };
    }

    /**
     * Rebuilds a JSON tree from a `Value` by its set field, recursing into collections. The
     * identifier is ignored here, so nested values decode the same whatever they were tagged with.
     */
    static @NonNull JsonElement decodeToGson(Value value) throws ProtoSerializationException {
        return switch (value.getValueCase()) {
            case BOOL_VALUE -> new JsonPrimitive(value.getBoolValue());
            case INT_VALUE -> new JsonPrimitive(value.getIntValue());
            case LONG_VALUE -> new JsonPrimitive(value.getLongValue());
            case FLOAT_VALUE -> new JsonPrimitive(value.getFloatValue());
            case DOUBLE_VALUE -> new JsonPrimitive(value.getDoubleValue());
            case STRING_VALUE -> new JsonPrimitive(value.getStringValue());
            // Binary content has no JSON form, so it becomes a Base64 text string; Gson then sees
            // a string where bytes were sent.
            case BINARY_VALUE -> new JsonPrimitive(Base64.encodeBytes(value.getBinaryValue().toByteArray(),
                8
            ));
            // for a MAP collection, keys and values alternate and every key must be a string value
            case COLLECTION_VALUE -> {
                ValueCollection collection = value.getCollectionValue();
                List<Value> values = collection.getValueList();

                if (collection.getImplementation() == ValueCollection.Implementation.MAP) {
                    JsonObject obj = new JsonObject();

                    // An odd count, such as 3 values, leaves a key with no value, so the
                    // collection is rejected before any entry is read.
                    if (values.size() % 2 != 0) {
                        throw new ProtoSerializationException("Map collection must have an even number of elements");
                    }
                    for (int i = 0; i < values.size(); i += 2) {
                        Value key = values.get(i);
                        // Only string-valued keys are allowed, because JSON object member names
                        // are strings.
                        if (key.hasStringValue()) {
                            obj.add(key.getStringValue(), decodeToGson(values.get(i + 1)));
                        } else {
                            throw new ProtoSerializationException("Map keys must be strings");
                        }
                    }
                    yield obj;
                } else {
                    // Collections without the `MAP` marker become arrays in wire order.
                    JsonArray array = new JsonArray(values.size());
                    for (Value pv : values) {
                        array.add(decodeToGson(pv));
                    }
                    yield array;
                }
            }
            // null
            case VALUE_NOT_SET -> JsonNull.INSTANCE;
        };
    }

    /**
     * Converts protobuf stack frames to Java `StackTraceElement`s, one per frame in the same
     * order. The class, method, file and line fields are copied as they are.
     */
    static StackTraceElement[] toStackTraceElements(List<StackTrace> protoStacktrace) {
        return protoStacktrace.stream()
            .map(proto -> new StackTraceElement(
                proto.getClassName(),
                proto.getMethodName(),
                proto.getFileName(),
                proto.getLine()
            ))
            .toArray(StackTraceElement[]::new);
    }

    /**
     * Deliberately permissive fallback implementation that converts any object into GSON, identified by its class
     * name, so that it can be re-serialized back into the same type.
     */
    static Value fallbackSerializer(Object any, SerializationContext ctx) throws ProtoSerializationException {
        try {
            // The context's Gson turns the object into a tree, so the fields written are the ones
            // that Gson instance chooses to include.
            JsonElement json = ctx.gson().toJsonTree(any);
            // The runtime class name becomes the identifier; `fallbackDeserializer` later loads
            // that same name to pick the target class.
            return gsonAdapter(any.getClass().getName()).encode(json, ctx);
        } catch (Exception e) {
            // Any exception from tree building or encoding, runtime ones included, is wrapped into
            // the single checked type callers handle.
            throw new ProtoSerializationException("Fallback serialization failed", e);
        }
    }

    /**
     * Fallback implementation to re-hydrate anything that was deserializable in GSON
     */
    static @Nullable Object fallbackDeserializer(Value value, DeserializationContext context)
        throws ProtoSerializationException {
        // The identifier is expected to be a loadable class name, as written by
        // `fallbackSerializer`.
        var identifier = value.getIdentifier();
        try {
            // Same lookup rule as the boxed-array decode: it depends on the current thread's
            // context class loader.
            Class<?> clazz = ClassUtils.getClass(Thread.currentThread().getContextClassLoader(), identifier);
            JsonElement json = decodeToGson(value);
            // Gson maps the rebuilt tree onto the loaded class, so number fields written as long
            // or double are converted to whatever types the class declares.
            return context.gson().fromJson(json, clazz);
        } catch (Exception e) {
            // A missing class, a malformed map collection and a Gson mapping error all surface as
            // this one exception, with the cause attached.
            throw new ProtoSerializationException("Unable to deserialize %s; no deserializer found".formatted(
                identifier), e);
        }
    }

}
