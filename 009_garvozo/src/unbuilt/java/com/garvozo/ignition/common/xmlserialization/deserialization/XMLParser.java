/*
 * Turns SAX callbacks into calls on a ParsingHandler. Each start tag reports its name, the part
 * after '-' or ':', an optional numeric id and its attributes. Text is buffered, and at the end
 * tag it is decoded through the handler's current body decoder before the end is reported.
 * Elements named "ref" bypass this and pass their integer text to onRef. Handler exceptions are
 * wrapped in SAXException so they can pass through the SAX parser.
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
 *  A SAXHandler that is designed to handle our particular dialect of XML.
 */
class XMLParser extends DefaultHandler {

    ParsingHandler context;

    boolean charData = false;

    StringBuilder sb = new StringBuilder();

    /**
     * The parser supplies this only if it supports locators; it may stay null, and error messages
     * then report the line as "?".
     */
    Locator locator;

    XMLParser(ParsingHandler context) {
        this.context = context;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startElement(String uri, String localName, String name,
                             Attributes attributes) throws SAXException {
        if (!"ref".equals(name)) {
            String subName = getSubElementName(name);
            int id = -1;
            String str = attributes.getValue("id");
            if (str != null && str.length() > 0) {
                // A missing or empty id gives -1, and a non-numeric id throws
                // NumberFormatException.
                id = Integer.parseInt(str);
            }
            try {
                context.onElementStart(name, subName, id, new SAXAttributesMap(context, attributes), locator);
            } catch (SerializationException e) {
                throw new SAXException(e);
            }
        }
        // Clearing here drops any text seen before a child tag. Because endElement clears too, a
        // parent's body holds only the text after its last child ends.
        sb.setLength(0);
        charData = false;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one run of text across several calls, so the pieces are appended.
        sb.append(ch, start, length);
        charData = true;
    }

    @Override
    public void endElement(String uri, String localName, String name) throws
                                                                                                SAXException {
        if ("ref".equals(name)) {
            int refId = Integer.parseInt(sb.toString());
            context.onRef(refId);
        } else {

            String subElmName = getSubElementName(name);

            // Check for body(primitive) classes
            if (charData) {
                // Decoding happens only when text arrived and the handler offers a decoder;
                // otherwise only onElementEnd runs.
                Decoder<?> decoder = context.getBodyDecoder();
                if (decoder != null) {
                    String body = sb.toString();

                    try {
                        Object obj = decoder.stringToObject(body, context);
                        context.onElementBody(name, subElmName, obj);

                    } catch (IOException e) {
                        String lineNum = locator == null ? "?" : Integer.toString(locator.getLineNumber());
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

    private String getSubElementName(String name) {
        //extract &lt;sub&gt; from &lt;sup-sub&gt;
        int pos = name.indexOf("-");
        if (pos == -1) {
            pos = name.indexOf(":");
        }

        if (pos > -1) {
            // "sup-sub" gives "sub" and "a:b" gives "b". "a-b:c" gives "b:c" because '-' is
            // checked first, and a name with neither character gives null.
            return name.substring(pos + 1);
        }
        return null;
    }

}
