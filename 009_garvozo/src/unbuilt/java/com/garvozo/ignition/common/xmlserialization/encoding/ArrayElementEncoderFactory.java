package com.garvozo.ignition.common.xmlserialization.encoding;

/**
 * The ArrayElementEncoderFactory is a factory interface for creating
 * a new instance of an ArrayElementEncoder.
 *
 */
public interface ArrayElementEncoderFactory<T> extends EncoderFactory<T> {

    /**
     * Narrows the return type so callers need no cast to ArrayElementEncoder.
     */
    public ArrayElementEncoder newEncoder(T o);
}
