/*
 * Builds an AssociatedData value entirely from the start tag's attributes, with no body and no
 * children. The "name" attribute and the class resolved from "cls" are passed to the constructor
 * and stored as this thread's object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.alarming.config.AssociatedData;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractReentrantDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

/** Used for all associated data. */
public class AssociatedDataHandler extends AbstractReentrantDeserializationHandler {

    /**
     * Nothing is read from a body here, because the value is complete once startElement returns.
     */
    @Override
    public void onBody(Object body) {
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        // A null decoder is returned because this element carries no body to decode.
        return null;
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {
    }

    @Override
    public String getElementName() {
        return "associatedData";
    }

    /**
     * Overwrites the thread's current object on every start tag, so getObject reflects only the
     * most recent element read on that thread.
     */
    @Override
    public synchronized void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
        String elementName = attributes.getString("name");
        Class<?> clazz = attributes.getClass("cls");
        setObject(new AssociatedData(elementName, clazz));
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
