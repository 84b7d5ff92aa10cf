package com.garvozo.ignition.common.xmlserialization.encoding;

/**
 * An extension of the Encoder interface that accepts
 * a new object to be encoded.
 *
 */
public interface ArrayElementEncoder extends Encoder {

    /**
     * Replaces the encoded object, so one encoder can be reused for every element of an array.
     */
    public void resetObject(Object obj);
}
