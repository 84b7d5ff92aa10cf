/*
 * Narrows an encoder factory so each object yields an ArrayElementEncoder.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

public interface ArrayElementEncoderFactory<T> extends EncoderFactory<T> {

    @Override
    ArrayElementEncoder newEncoder(T object);
}
