package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

/**
 * The Encoder interface is implemented by the classes that know how
 * to turn an object into a String representation.
 *
 * 
 */
public interface Encoder {

    /**
     * In string form a value must not contain ';' if it is to be decoded as an element of an
     * array.
     */
    public void objectToString(Writer out, XMLSerializationContext context) throws IOException;

    public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException;

    /**
     * Byte count of the binary form; ArrayEncoder sums these over its elements.
     */
    public int getBinaryLength();
}
