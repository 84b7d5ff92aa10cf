/*
 * Unchecked exception for values that cannot be encoded or decoded; the helpers name the runtime
 * class involved.
 */
package com.garvozo.ignition.common.rpc.proto;

public class ProtoSerializationException extends RuntimeException {
    public ProtoSerializationException(String message) {
        super(message);
    }

    public ProtoSerializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProtoSerializationException(Throwable cause) {
        super(cause);
    }

    /**
     * Reads the argument's class, so it needs a non-null object.
     */
    static ProtoSerializationException notSerializable(Object any) {
        return new ProtoSerializationException("Not serializable: " + any.getClass());
    }

    static ProtoSerializationException notDeserializable(Object value) {
        return new ProtoSerializationException("Not deserializable: " + value.getClass());
    }
}
