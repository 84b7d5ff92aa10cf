/*
 * Fills a supplied Message from its XML form as a SAX handler. startElement clears the shared text
 * buffer and, for arg and locale elements, records attributes or allocates the locale array.
 * characters accumulates element text. endElement converts the buffered text and stores it on the
 * Message according to the element name. endDocument rejects a message that lacks version, scope
 * or messagetype, and each of those may appear only once.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.garvozo.ignition.gateway.clientcomm.Message;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class does the grunt work of parsing a message from an xml string into a Message object.  Internal class Only.
 */
public class MessageParser
        extends DefaultHandler
{
    private Message msg;
    private String argName;
    /**
     * -1 means the current arg has no index attribute; endElement uses it to choose between
     * indexed and plain args.
     */
    private int argIndex = -1;
    /**
     * Text of the current element; it is reset at each start tag and read at the matching end tag.
     */
    private StringBuilder data = new StringBuilder();
    private boolean isNull;
    /**
     * Language, country and variant codes, filled by the l, c and v elements. It stays null until
     * the first locale element starts, which gates those branches.
     */
    private String[] locale;
    /**
     * These flags let duplicates and omissions of the required elements be rejected.
     */
    private boolean versionFound = false;
    private boolean scopeFound = false;
    private boolean typeFound = false;

    public MessageParser(Message msg)
    {
        this.msg = msg;
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        // SAX may deliver an element's text in several chunks, so the chunks are appended rather
        // than assigned.
        data.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if (qName.equals("messagetype"))
        {
            if (typeFound)
            {
                throw new SAXException("\"messagetype\" element found twice.");
            }
            try
            {
                // Non-numeric text is rethrown wrapped in a SAXException, which aborts the parse.
                // The flag is set only after a successful parse.
                msg.setType(Integer.parseInt(data.toString()));
                typeFound = true;
            }
            catch (NumberFormatException e)
            {
                throw new SAXException(e);
            }
        }
        else if (qName.equals("arg"))
        {
            // argName and isNull were captured from the attributes at the start tag. An arg marked
            // null stores null whatever its text.
            if (argIndex != -1)
                msg.addIndexedArg(argName, (isNull ? null : data.toString()));
            else
                msg.addArg(argName, (isNull ? null : data.toString()));
        }
        else if ("cookie".equals(qName))
        {
            String cookie = data.toString();
            // An empty cookie element sets the cookie to null rather than to an empty string.
            if (cookie.length() == 0)
                cookie = null;
            msg.setCookie(cookie);
        }
        else if ("version".equals(qName))
        {
            if (versionFound)
            {
                throw new SAXException("\"version\" element found twice.");
            }
            try
            {
                msg.setVersion(Long.parseLong(data.toString()));
                versionFound = true;
            }
            catch (NumberFormatException e)
            {
                throw new SAXException(e);
            }
        }
        else if ("scope".equals(qName))
        {
            if (scopeFound)
            {
                throw new SAXException("\"scope\" element found twice.");
            }
            try
            {
                msg.setScope(Integer.parseInt(data.toString()));
                scopeFound = true;
            }
            catch (NumberFormatException e)
            {
                throw new SAXException(e);
            }
        }
        else if ("l".equals(qName) && locale != null)
        {
            // These fill the array created at the locale start tag. Before any locale element has
            // started, l, c and v elements are ignored.
            locale[0] = data.toString();
        }
        else if ("c".equals(qName) && locale != null)
        {
            locale[1] = data.toString();
        }
        else if ("v".equals(qName) && locale != null)
        {
            locale[2] = data.toString();
        }
        else if ("locale".equals(qName) && locale != null)
        {
            // The array is passed as filled; a code whose element was absent remains null.
            msg.setLocaleCodes(locale);
        }
    }

    /**
     * Runs after the whole document. The checks go in the order version, scope, type, so only the
     * first missing element is reported.
     */
    public void endDocument() throws SAXException
    {
        //things we HAVE to have!
        if (!versionFound)
        {
            throw new SAXException("Invalid message, no version.");
        }
        if (!scopeFound)
        {
            throw new SAXException("Invalid message, no scope.");
        }
        if (!typeFound)
        {
            throw new SAXException("Invalid message, no type.");
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes att) throws SAXException
    {
        if (qName.equals("arg"))
        {
            argName = att.getValue("name");
            if (att.getValue("index") != null)
            {
                // Integer.valueOf throws NumberFormatException for a non-numeric index, and it is
                // not converted to a SAXException here.
                argIndex = Integer.valueOf(att.getValue("index"));
            }
            else
            {
                argIndex = -1;
            }
            String nullVal = att.getValue("isNull");
            // Only the exact value true marks a null arg; any other value or a missing attribute
            // means the arg is not null.
            isNull = (nullVal != null) && (nullVal.equals("true"));
        }
        else if ("locale".equals(qName))
        {
            // Each locale element gets a fresh array, so codes from an earlier locale do not carry
            // over.
            locale = new String[3];
        }
        data.setLength(0); //clear all data from the last tag.
    }
}
