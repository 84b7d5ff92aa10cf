/*
 * SAX handler that turns XML serialized data into the same ParsingHandler events as the binary
 * format. Each element other than ref raises onElementStart with its optional numeric id. On
 * close, its collected text is decoded into a body and onElementEnd follows. A ref element's text
 * is instead parsed as a reference id. Text accumulates in one buffer that every start and end tag
 * clears.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Deserialization of XML encoded objects into a standard object structure.
 */
class XMLParser extends DefaultHandler {
    ParsingHandler context;
    /**
     * Records whether any character data arrived since the last tag, so an element with no text
     * gets no body call.
     */
    boolean charData = false;
    StringBuilder sb = new StringBuilder();
    Locator locator;

    XMLParser(ParsingHandler context) {
        this.context = context;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (!"ref".equals(name)) {
            String subName = getSubElementName(name);
            int id = -1;
            String str = attributes.getValue("id");
            // A missing or empty id leaves -1; any other value must be a decimal integer, or
            // parseInt throws.
            if (str != null && !str.isEmpty()) {
                id = Integer.parseInt(str);
            }
            try {
                // SAX callbacks may only throw SAXException, so handler failures are wrapped.
                context.onElementStart(name, subName, id, new SAXAttributesMap(context, attributes), locator);
            } catch (SerializationException e) {
                throw new SAXException(e);
            }
        }
        sb.setLength(0);
        charData = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
        charData = true;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        if ("ref".equals(name)) {
            int refId = Integer.parseInt(sb.toString());
            context.onRef(refId);
        } else {
            String subElmName = getSubElementName(name);
            // The buffer holds only text after the last child's closing tag. If the handler offers
            // no body decoder, the text is dropped.
            if (charData) {
                Decoder<?> decoder = context.getBodyDecoder();
                if (decoder != null) {
                    String body = sb.toString();
                    try {
                        Object obj = decoder.stringToObject(body, context);
                        context.onElementBody(name, subElmName, obj);
                    } catch (IOException e) {
                        String lineNum = (locator == null) ? "?" : Integer.toString(locator.getLineNumber());
                        String msg = String.format("Body decoding failed in tag \"%s\" on line %s.", name, lineNum);
                        throw new SAXException(new SerializationException(msg, e));
                    }
                }
            }
            try {
                context.onElementEnd(name, subElmName, locator);
            } catch (SerializationException e) {
                throw new SAXException(e);
            }
        }
        sb.setLength(0);
        charData = false;
    }

    /**
     * Returns the part after the first '-', or after the first ':' when there is no '-', so
     * "dataset-rows" gives "rows". A name with neither gives null, and the full name still goes to
     * the handler unchanged.
     */
    private String getSubElementName(String name) {
        int pos = name.indexOf("-");  // Pattern "tag-subname"
        if (pos == -1) {
            pos = name.indexOf(":");   // Pattern "tag:subname"
        }
        if (pos > -1) {
            return name.substring(pos + 1);
        } else {
            return null;
        }
    }
}
