package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractReentrantDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;

/**
 * A base handler type that only accepts a body.  This is useful because it greatly simplifies the deserialization
 * process for new delegates.  Any new delegate can simply implement {@link #getBodyDecoder()}.
 */
public abstract class AbstractBodyDecoderHandler extends AbstractReentrantDeserializationHandler {

    final protected String elementName;
    /**
     * Kept per thread like the object, so elements parsed concurrently on one instance do not
     * share the flag.
     */
    private ThreadLocal<Boolean> foundBody = ThreadLocal.withInitial(() -> false);

    protected AbstractBodyDecoderHandler(final String elementName) {
        this.elementName = elementName;
    }

    @Override
    public void startElement(final String name, final AttributesMap attributes, final DeserializationContext context)
            throws Exception {
        // The instance is reused for every element of this name, so both values are reset before
        // each one.
        setObject(null);
        foundBody.set(false);
    }

    @Override
    public void endElement(final DeserializationContext context) throws Exception {

        // The fallback applies only when no body arrived. A body that decoded to null still counts
        // as found and stays null.
        if (!foundBody.get() && objectTL.get() == null) {
            setObject(createNoBodyObject());
        }

    }

    @Override
    public void onBody(final Object bodyObject) {
        setObject(bodyObject);
        foundBody.set(true);
    }

    /**
     * Hookpoint.  For situations where the handled object does have
     * an empty body-text defined functionality.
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
        throw new UnsupportedOperationException();
    }
}
