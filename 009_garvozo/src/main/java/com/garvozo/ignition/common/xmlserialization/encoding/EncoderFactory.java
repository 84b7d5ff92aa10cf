package com.garvozo.ignition.common.xmlserialization.encoding;

/**
 * The EncoderFactory is a factory interface for creating
 * a new instance of an Encoder.
 *
 */
public interface EncoderFactory<T> {

    /**
     * Builds an encoder for the given object, which becomes the value it writes.
     */
    public Encoder newEncoder(T o);
}
