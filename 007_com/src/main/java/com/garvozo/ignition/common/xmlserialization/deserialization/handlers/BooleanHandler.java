/*
 * Represents a constant boolean whose element name is the value itself, "true" or "false".
 * getObject returns the constructor's value directly and ignores the inherited per-thread storage,
 * so the start, body and end callbacks have nothing to do.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractReentrantDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

/** Handles a fixed boolean value, named by that value. */
public class BooleanHandler extends AbstractReentrantDeserializationHandler {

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

    /**
     * Fixed at construction. It serves both as the handled value and as the element name.
     */
    boolean booleanToHandle;

    public BooleanHandler(boolean booleanToHandle) {
        this.booleanToHandle = booleanToHandle;
    }

    @Override
    public Object getObject() {
        // Returns the same autoboxed value on every thread and for every element, whatever the
        // parse state.
        return booleanToHandle;
    }

    @Override
    public String getElementName() {
        // Boolean.toString gives "true" or "false", so the element name matches the value.
        return Boolean.toString(booleanToHandle);
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    @Override
    public boolean supportsNestedElements() {
        return false;
    }

    @Override
    public DeserializationHandler clone() {
        throw new UnsupportedOperationException();
    }
}
