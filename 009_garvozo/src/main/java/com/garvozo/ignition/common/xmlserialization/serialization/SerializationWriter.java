/*
 * Contract for writing one Element out through the context.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import java.io.IOException;

public interface SerializationWriter {
    public void writeElement(XMLSerializationContext ctx, Element elm) throws IOException;
}
