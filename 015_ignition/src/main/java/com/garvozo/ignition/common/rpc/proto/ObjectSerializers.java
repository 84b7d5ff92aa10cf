package com.garvozo.ignition.common.rpc.proto;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.util.SaferObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Set;

/**
 * Object serializers are inherently sort of fragile. As such, they should be only used in the safest of circumstances.
 */
public final class ObjectSerializers {

    /**
     * An object serializer that is known to be unsafe to be deserialized outside a very particular use case.
     */
    public static final UnsafeObjectProtoSerializer<Object> UNSAFE_OBJECT = new UnsafeObjectProtoSerializer<>(Object.class);

    /**
     * Create an object serializer that possesses parameters that can be customized. This serializer does not actually
     * attempt to deserialize unknown or unsafe classes contained within that object.
     * <p>
     * Think long and hard about the risks associated with the use of object serialization before using this
     * implementation.
     *
     * @param safeClasses classes that are safe to be deserialized
     * @param targetClass target class of this deserializer
     * @param <T>         type of this deserializer
     * @return default object with adapter
     */
    public static <T> SaferObjectProtoSerializer<T> forSafeObject(Class<T> targetClass, Class<?>... safeClasses) {
        // The resulting serializer admits targetClass and SaferObjectInputStream.DEFAULT_WHITELIST
        // even when no safeClasses are given.
        return new SaferObjectProtoSerializer<>(targetClass, safeClasses);
    }

    /**
     * Create an object serializer that will deserialize any object provided to it.
     * @param targetClass class to be serialized
     * @param <T> target class (type)
     * @return an instance of a binary adapter that can serialize types T
     */
    public static <T> UnsafeObjectProtoSerializer<T> forUnsafeObject(Class<T> targetClass) {
        return new UnsafeObjectProtoSerializer<>(targetClass);
    }

    // Suppress constructor
    private ObjectSerializers() {}

    /**
     * Wrapper class of {@link DefaultObjectProtoSerializer} for serializing unsafe object types. Unsafe object types
     * are objects that will be deserialized regardless of whether we actually know anything about said object or not.
     *
     * @param <T> unsafe object to be serialized
     */
    public static class UnsafeObjectProtoSerializer<T> extends DefaultObjectProtoSerializer<T> {

        public UnsafeObjectProtoSerializer(Class<T> clazz) {
            // A plain ObjectInputStream applies no class list of its own, so the stream decides
            // which classes are instantiated.
            super(clazz, ObjectInputStream::new);
        }
    }

    /**
     * Wrapper class around {@link DefaultObjectProtoSerializer} for serializing untrusted objects. All serialization
     * classes should use this supermethod so that we don't just sort of deserialize anything.
     *
     * @param <T> type of object to be serialized
     */
    public static class SaferObjectProtoSerializer<T> extends DefaultObjectProtoSerializer<T> {

        /**
         * Sets.union returns views. The allowed set is clazz, then DEFAULT_WHITELIST, then
         * safeClasses, and duplicates are harmless. The lambda runs once per decode, so each
         * stream gets its own wrapper.
         */
        public SaferObjectProtoSerializer(Class<T> clazz, Class<?>... safeClasses) {
            super(clazz, (inputStream) ->
                new SaferObjectInputStream(inputStream, Sets.union(
                    Set.of(clazz),
                    Sets.union(SaferObjectInputStream.DEFAULT_WHITELIST, Set.of(safeClasses))
                ))
            );
        }
    }

    /**
     * Default provided adapter that will attempt to use java ObjectInputStream. Prefer to use the concrete classes
     * separately instead of this class for clearer intent.
     *
     * @param <T> type of object to be serialized
     */
    public static class DefaultObjectProtoSerializer<T> implements BinaryAdapter<T> {

        /**
         * A fresh object stream is built for every decode call, so no stream state or class cache
         * carries over between calls.
         */
        private final FragileFunction<InputStream, ObjectInputStream, IOException> objStreamSupplier;
        private final Class<T> clazz;

        protected DefaultObjectProtoSerializer(
            Class<T> clazz,
            FragileFunction<InputStream, ObjectInputStream, IOException> objStreamSupplier
        ) {
            this.objStreamSupplier = objStreamSupplier;
            this.clazz = clazz;
        }

        @Override
        public T decode(byte[] serialized, DeserializationContext unused) throws ProtoSerializationException {
            return decode(serialized);
        }

        public T decode(byte[] serialized) throws ProtoSerializationException {
            // The ObjectInputStream constructor reads the stream header. Empty or truncated bytes
            // therefore fail here and are reported through the generic catch below.
            try (var in = objStreamSupplier.apply(new ByteArrayInputStream(serialized))) {
                // Read the object and cast it to the target class
                return clazz.cast(in.readObject());
            } catch (ClassCastException e) {
                // This catch must stay before the Exception catch, which would otherwise absorb
                // it, so that a wrong-type object gets its own message.
                throw new ProtoSerializationException(
                    String.format("Failed to cast object to class %s", clazz.getName()),
                    e
                );
            } catch (Exception e) {
                throw new ProtoSerializationException(
                    String.format("Failed to deserialize object to target class %s", clazz.getName()),
                    e
                );
            }
        }

        @Override
        public byte[] encode(T object, SerializationContext unused) throws ProtoSerializationException {
            return encode(object);
        }

        /**
         * A null object is written as a stream null marker. Decoding it returns null, since
         * Class.cast accepts null.
         */
        public byte[] encode(T object) throws ProtoSerializationException {
            try (
                var baos = new ByteArrayOutputStream();
                var out = new ObjectOutputStream(baos)
            ) {
                out.writeObject(object);
                return baos.toByteArray();
            } catch (Exception e) {
                throw new ProtoSerializationException(
                    String.format("Failed to serialize object class %s", clazz.getName()),
                    e
                );
            }
        }
    }

}
