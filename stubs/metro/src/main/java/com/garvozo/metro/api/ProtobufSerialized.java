// Stands in for com.garvozo.metro.api.ProtobufSerialized of the gateway network library.
package com.garvozo.metro.api;

import com.google.protobuf.Message;

/**
 * Registered for values that already are protobuf messages: it only supplies the prototype that
 * the received bytes are parsed with.
 */
public interface ProtobufSerialized<P extends Message> {
    P getProtoMsgInstance();
}
