/*
 * Presents the attributes of one SAX start tag through the AbstractAttributesMap interface,
 * reporting qualified names and handing each raw attribute string to the caller's Decoder together
 * with the stored deserialization context.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.io.IOException;

import org.xml.sax.Attributes;

public class SAXAttributesMap extends AbstractAttributesMap {

    DeserializationContext context;
    Attributes attributes;

    public SAXAttributesMap(DeserializationContext context,
                            Attributes attributes) {
        this.context = context;
        this.attributes = attributes;
    }

    @Override
    public int getLength() {
        return attributes.getLength();
    }

    @Override
    public String getName(int index) {
        return attributes.getQName(index);
    }

    @Override
    public <T> T getValue(String name, Decoder<T> decoder) throws IOException {
        // An absent attribute comes back from SAX as null, and that null is passed to the decoder
        // unchanged.
        return decoder.stringToObject(attributes.getValue(name), context);
    }

    @Override
    public Decoder<?> getDecoder(String name) {
        throw new UnsupportedOperationException();
    }
}
