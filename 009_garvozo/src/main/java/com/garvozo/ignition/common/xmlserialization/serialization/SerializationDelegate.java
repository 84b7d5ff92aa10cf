/*
 * Contract for per-type converters that turn a T into an Element using the context.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;

public interface SerializationDelegate<T> {
    public boolean isSkipReferenceTracking();
    public Element serialize(XMLSerializationContext context, T obj) throws SerializationException;
}
