/*
 * Serializes a Jython PyString as an element built by the inherited startObject. The element holds
 * one constructor call that takes a single String, which is the PyString's toString value.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import org.python.core.PyString;

/**
 * A delegate that serializes a Jython PyString. Similar to a string.
 */
public class PyStringDelegate extends DefaultObjectSerializationDelegate {

    /**
     * These are the parameter types of the recorded constructor, a single String, and the same
     * array is shared by every call to serialize.
     */
    Class[] string = new Class[]{String.class};

    public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
        Element elm = startObject(context, obj);
        elm.addChild(writeConstructor(context, string, new Object[]{((PyString) obj).toString()}));
        return elm;
    }
}
