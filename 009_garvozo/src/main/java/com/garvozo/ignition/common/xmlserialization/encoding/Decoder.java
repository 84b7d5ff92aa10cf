package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;

import java.io.DataInput;
import java.io.IOException;

/**
 * The Decoder interface is implemented by the classes that can decode
 * String representations of an object.
 *
 */
public interface Decoder<T> {

    public T stringToObject(String s, DeserializationContext context) throws IOException;

    /**
     * Must consume exactly one value's bytes, because array and signature decoding read values
     * back to back with no lengths between them.
     */
    public T binaryToObject(DataInput input, DeserializationContext context, 
            StringDecodingTable stringTable) throws IOException;

    public Encoder createEncoder(T object);
}
