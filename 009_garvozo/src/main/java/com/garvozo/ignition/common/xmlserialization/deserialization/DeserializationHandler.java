package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

/**
 * Receives the parse events for one element and builds the object for it.
 */
public interface DeserializationHandler {

    /**
     * Called when a new Element was created with the relevant info
     *
     * @param atts        the attributes
     * @param name        the name of the Element
     * @param context     the current context accessible from all points of the deserialization
     * @throws Exception if necessary
     */
    public void startElement(String name, AttributesMap atts, DeserializationContext context) throws Exception;

    /**
     * Called when an Element ends.
     *
     * @param context the current deserialization context
     * @throws Exception
     */
    public void endElement(DeserializationContext context) throws Exception;

    // ---- ON GET Methods ----

    public Object getObject();

    /**
     * Called when a new Child Element was created with the relevant info
     *
     *
     * @param atts        the attributes of the Child Element
     * @param name        the name of the Child Element
     * @param context     the current context accessible from all points of the deserialization
     * @throws Exception if necessary
     */
    public void startSubElement(String name, AttributesMap atts, DeserializationContext context) throws Exception;

    /**
     * Called when a Child Element ends.
     *
     * @param context the current deserialization context
     * @throws Exception
     */
    public void endSubElement(String childName, DeserializationContext context) throws Exception;

    public void onBody(Object body);
    public Decoder<?> getBodyDecoder();

    /**
     * Called at the end of the creation of this object, to check if the object is ok
     */
    public void endObject(Object object);

    public int getRefId();

    public void setRefId(int refId);

    public String getElementName();

    public boolean supportsNestedElements();

    /**
     * All implementations must implement this clone method.
     * @return an exact copy of this DeserializationHandler.
     */
    public DeserializationHandler clone();
}
