/*
 * Rebuilds an ArrayList from an "arraylist" element. The start tag creates an empty list sized by
 * its "len" attribute and registers it as the result. Each finished nested object is then appended
 * in arrival order. The element carries no body of its own.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.util.ArrayList;

/**
 *  This handler deserializes java ArrayList objects.
 */
public class ArrayListHandler extends AbstractDeserializationHandler {

    ArrayList list;

    @Override
    public void startElement(String name, AttributesMap attr, DeserializationContext context
    ) throws Exception {
        int len = attr.getInt("len");
        // The len attribute only sets the initial capacity, and the final size depends on how many
        // nested objects actually end. A negative len makes the ArrayList constructor throw
        // IllegalArgumentException.
        list = new ArrayList(len);
        setObject(list);
    }

    @Override
    public void endObject(Object obj) {
        list.add(obj);
    }

    @Override
    public void onBody(Object body) {
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return null;
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {
    }

    @Override
    public String getElementName() {
        return "arraylist";
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        return new ArrayListHandler();
    }
}
