/*
 * Turns the string body of an "igpath" element into a QualifiedPath. The start and end of the
 * element do nothing, and the element takes no children.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.CodecType;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

@Deprecated
public class IgPathHandler extends AbstractDeserializationHandler {
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    public void endElement(DeserializationContext context) throws Exception {
    }

    public void onBody(Object body) {
        // The cast holds because getBodyDecoder supplies the string decoder, so the body arrives
        // as a String.
        String str = (String)body;
        try {
            setObject(QualifiedPath.parse(str));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public Decoder<?> getBodyDecoder() {
        return Decoders.getDecoder(CodecType.Str);
    }

    public String getElementName() {
        return "igpath";
    }

    public boolean supportsNestedElements() {
        return false;
    }

    /**
     * Cloning is refused for this handler.
     */
    public DeserializationHandler clone() {
        throw new UnsupportedOperationException();
    }
}
