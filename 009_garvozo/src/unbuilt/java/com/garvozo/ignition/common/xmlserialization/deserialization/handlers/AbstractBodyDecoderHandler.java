package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

/**
 *  A base class for handlers that have body-decoding, but no children.
 */
public abstract class AbstractBodyDecoderHandler extends AbstractDeserializationHandler {

    protected String elementName;
    /**
     * Tells a body that decoded to null apart from an element with no body at all.
     */
    private boolean foundBody;

    protected AbstractBodyDecoderHandler(String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context)
            throws Exception {
        // Reset on every start so a reused handler never reports the previous element's object.
        setObject(null);
        foundBody = false;
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {
        // The fallback applies only when no body arrived and nothing was set. A body that decoded
        // to null stays null.
        if (!foundBody && object == null) {
            setObject(createNoBodyObject());
        }
    }

    @Override
    public void onBody(Object bodyObject) {
        setObject(bodyObject);
        foundBody = true;
    }

    /**
     *  Create an object to use when no body object is found. This implementation throws the UnsupportedOperationException.
     *  Derived classes must either override this method, or override the endElement() method.
     *
     *  @return the non-null object to use as the deserialized object
     */
    protected Object createNoBodyObject() {
        throw new UnsupportedOperationException(String.format("This handler(\"%s\") requires a body.", elementName));
    }

    @Override
    public String getElementName() {
        return elementName;
    }

    @Override
    public boolean supportsNestedElements() {
        return false;
    }

    @Override
    public DeserializationHandler clone() {
        // Subclasses must override this to be cloned. The ones that do return a fresh instance.
        throw new UnsupportedOperationException();
    }
}
