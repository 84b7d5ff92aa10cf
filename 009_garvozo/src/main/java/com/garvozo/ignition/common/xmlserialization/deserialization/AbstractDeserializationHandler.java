/*
 * Base for deserialization handlers. It holds the object being built and its reference id, and
 * gives empty defaults for the sub-element and end-of-object callbacks. startElement, endElement,
 * the body callbacks, getElementName, supportsNestedElements and clone stay abstract.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

public abstract class AbstractDeserializationHandler implements DeserializationHandler {

    protected Object object;
    /**
     * -1 means no reference id has been assigned; setRefId replaces it.
     */
    protected int refId = -1;

    public void startSubElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    public void endSubElement(String name, DeserializationContext context) throws Exception {
    }

    /**
     * Empty by default, so a subclass overrides it only when the finished object needs checking.
     */
    public void endObject(Object obj) {
    }

    public Object getObject() {
        return object;
    }

    protected void setObject(Object object) {
        this.object = object;
    }

    /**
     * All subclasses must implement this clone method.
     *
     * @return an exact copy of this DeserializationHandler.
     */
    public abstract DeserializationHandler clone();

    public int getRefId() {
        return refId;
    }

    public void setRefId(int id) {
        this.refId = id;
    }

}
