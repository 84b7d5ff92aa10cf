// Stands in for com.garvozo.metro.api.MessageCodec of the gateway network library.
package com.garvozo.metro.api;

import java.io.InputStream;

/**
 * Encodes message data to bytes and back, under an id that travels with the bytes.
 */
public interface MessageCodec {
    String getId();

    InputStream encode(Object data) throws Exception;

    Object decode(InputStream inputStream) throws Exception;
}
