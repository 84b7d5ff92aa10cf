/*
 * Serializes a DocumentElement as one "json" element whose body is the document's text form; the
 * delegate adds no attributes or child elements. The element keeps a link to the source object,
 * which lets XMLSerializationContext.getRefForElement look up a reference id for it later.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public class DocumentElementDelegate extends AbstractSerializationDelegate<DocumentElement> {
    public static final String ELEMENT_NAME = "json";

    @Override
    public Element serialize(XMLSerializationContext context, DocumentElement obj)
        throws SerializationException {
        // Passing obj rather than null ties the element to this document, so the reference tracker
        // can find its id. A null object would make getRefForElement always return -1.
        Element elm = new Element(obj, ELEMENT_NAME);
        // entire document goes into the xml body, written without indentation
        elm.setBody(Encoders.forString(obj.toStringNoIndent(), true));
        return elm;
    }
}
