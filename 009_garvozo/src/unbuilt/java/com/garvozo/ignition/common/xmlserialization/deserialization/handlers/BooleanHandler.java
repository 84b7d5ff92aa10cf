/*
 * Handles a boolean element whose tag name alone carries the value. The instance built with true
 * answers to "true" and the one built with false answers to "false", and each sets its fixed
 * Boolean when the element ends.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

/**
 *  This class handles the java boolean primitives.
 */
public class BooleanHandler extends AbstractDeserializationHandler {

    boolean booleanToHandle;

    public BooleanHandler(boolean booleanToHandle) {
        this.booleanToHandle = booleanToHandle;
    }

    @Override
    public void onBody(Object body) {
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        // With no decoder, any text inside the element is never decoded, so it cannot change the
        // result.
        return null;
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {
        // Uses the shared Boolean constants rather than allocating new instances.
        setObject(booleanToHandle ? Boolean.TRUE : Boolean.FALSE);
    }

    @Override
    public String getElementName() {
        return Boolean.toString(booleanToHandle);
    }

    @Override
    public void startElement(String name, AttributesMap attributes,
                             DeserializationContext context) throws Exception {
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
