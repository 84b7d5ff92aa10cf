package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.lang.reflect.Array;

/**
 *  This handler deserializes java arrays. <br/>
 *  <br/>
 *  Currently elements are placed straight into the array, starting at index 0.
 *  When there are no more elements left, the array is considered complete.
 *  Therefore no nulls can be in the array, or it will be considered a list.
 */
public class ArrayHandler extends AbstractDeserializationHandler {

    /**
     * Next slot to fill. It is reset in startElement, so each array element starts at slot 0.
     */
    int index = 0;
    Object array;

    @Override
    public void startElement(String name, AttributesMap attr, DeserializationContext context
    ) throws Exception {
        // "cls" is the component type and "len" the fixed length. The array is published before
        // any nested objects arrive.
        Class clazz = attr.getClass("cls");
        int len = attr.getInt("len");
        array = Array.newInstance(clazz, len);
        setObject(array);
        index = 0;
    }

    @Override
    public void endObject(Object obj) {
        // Nested objects fill slots in arrival order. Extra ones throw
        // ArrayIndexOutOfBoundsException, and slots that are never filled keep the component's
        // default value.
        Array.set(array, index++, obj);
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
        return "array";
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        // Returns a fresh handler, so no array or index carries over.
        return new ArrayHandler();
    }
}
