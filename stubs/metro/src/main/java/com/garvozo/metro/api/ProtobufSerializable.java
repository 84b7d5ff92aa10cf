// Stands in for com.garvozo.metro.api.ProtobufSerializable of the gateway network library.
package com.garvozo.metro.api;

import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.google.protobuf.Message;

/**
 * Converts values of type T to the protobuf message P and back. Registered with
 * {@link MetroProtobufRegistry} for the classes it handles.
 */
public interface ProtobufSerializable<T, P extends Message> extends ProtobufSerialized<P> {
    P toProtobufMessage(T value) throws ProtobufSerializationException;

    T fromProtobufMessage(Message message) throws ProtobufDeserializationException;

    /**
     * The version of the gateway that the message being encoded goes to, or null when it is not
     * known; serializers then write the oldest form. The stand-in connects no remote gateway, so
     * no remote version is ever known.
     */
    default Version getRemoteVersion() {
        return null;
    }
}
