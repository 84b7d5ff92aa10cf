package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.io.IOException;

/**
 * An attributes map is used for two reasons:
 *  - to abstract away a type specifically tied to SAX
 *  - to allow the caller to interact with the stringly typed
 *    attributes map in a typed way
 * 
 * Eg, <tag name="foo" rate="10"/>
 * should be read as 
 * AttributesMap.getString("name"),
 * AttributesMap.getInt("rate");
 * 
 */
public interface AttributesMap {
	public int getLength();

    /**
     * Index order is left to the implementation; BinaryAttributesMap returns names in alphabetical
     * order.
     */
    public String getName(int index);

    public int getInt(String name) throws IOException;
    public String getString(String name) throws IOException;
    public Class getClass(String name) throws IOException;
    public Class[] getSignature(String name) throws IOException;

    public <T> T getValue(String name, Decoder<T> decoder) throws IOException;

    /** Get a decoder for the type of the associated value, or null if the value may not be directly retrieved. */
    public Decoder<?> getDecoder(String name);

}
