/*
 * Serializes a primitive array as an element named by the type string plus "_arr". The element
 * carries a len attribute and, when the array is not empty, a body from ArrayEncoder. The
 * per-element encoder comes from the factory passed to the constructor. It is created with a null
 * argument and handed to ArrayEncoder together with the whole array.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.ArrayElementEncoderFactory;
import com.garvozo.ignition.common.xmlserialization.encoding.ArrayEncoder;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Array;

/**
 * A delegate for primitive arrays.
 */
public class PrimitiveArrayDelegate extends AbstractSerializationDelegate<Object> {

    /**
     * Used as the prefix of the element name, so type "int" yields elements named int_arr.
     */
    String type;
    ArrayElementEncoderFactory elementEncoderFactory;

    public <T> PrimitiveArrayDelegate(String type, ArrayElementEncoderFactory<T> factory) {
        this.type = type;
        this.elementEncoderFactory = factory;
    }

    @SuppressWarnings("unchecked")
    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element element = new Element(obj, type + "_arr");
        // Array.getLength works on an array of any component type and throws
        // IllegalArgumentException if obj is not an array.
        int len = Array.getLength(obj);

        element.setAttribute("len", len);
        // An empty array gets only len=0 and no body.
        if (len > 0) {
            element.setBody(new ArrayEncoder(elementEncoderFactory.newEncoder(null), obj));
        }
        return element;
    }

}
