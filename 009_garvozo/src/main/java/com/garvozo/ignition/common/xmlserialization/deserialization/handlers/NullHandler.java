/*
 * Handles the "null" element by ignoring everything: every callback is empty, there is no body
 * decoder, and the result is null. It has no fields, so all instances behave alike.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

public class NullHandler implements DeserializationHandler {

    public void onBody(Object body) {
    }

    public Decoder<?> getBodyDecoder() {
        return null;
    }

    public void endElement(DeserializationContext context) throws Exception {
    }

    public void endObject(Object obj) {
    }

    public void endSubElement(String name, DeserializationContext context) throws Exception {
    }

    public String getElementName() {
        return "null";
    }

    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    /**
     * Null is the value this element stands for, not a sign that decoding failed.
     */
    public Object getObject() {
        return null;
    }

    /**
     * The element carries no children.
     */
    public boolean supportsNestedElements() {
        return false;
    }

    /**
     * Cloning is refused, so any code that clones handlers for each element must not reach this
     * one.
     */
    public DeserializationHandler clone() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns -1 and setRefId ignores its argument, so a null value never gets a reference id.
     */
    public int getRefId() {
        return -1;
    }

    public void setRefId(int id) {
    }


}
