/*
 * Supplies the typed getters of AttributesMap by passing each name to the abstract getValue with
 * the matching shared decoder from Decoders. A subclass only stores values and implements
 * getValue, getLength, getName and getDecoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.io.IOException;

public abstract class AbstractAttributesMap implements AttributesMap {
    public int getInt(String name) throws IOException {
        // If getValue returns null for a missing name, unboxing with intValue throws
        // NullPointerException.
        return getValue(name, Decoders.INT_DECODER).intValue();
    }

    public String getString(String name) throws IOException {
        return getValue(name, Decoders.STRING_DECODER);
    }

    public Class getClass(String name) throws IOException {
        return getValue(name, Decoders.CLASS_DECODER);    
    }

    public Class[] getSignature(String name) throws IOException {
        return getValue(name, Decoders.SIGNATURE_DECODER);
    }
}
