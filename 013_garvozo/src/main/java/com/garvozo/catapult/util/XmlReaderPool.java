/*
 * Keeps a reusable stack of SAX XMLReaders built from one factory, which is configured to turn off
 * external general entities and to disallow doctype declarations. checkOut hands back the most
 * recently returned reader, or creates a new one when the pool is empty. checkIn puts a reader
 * back for reuse. Both methods synchronize on the pool object, so threads can share it.
 */
package com.garvozo.catapult.util;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * A Pool of XMLReader objects.
 */
public class XmlReaderPool {

    /**
     * Used as a LIFO stack through addFirst and removeFirst; it has no size limit and grows to the
     * largest number of readers checked out at one time.
     */
    LinkedList<XMLReader> pool = new LinkedList<XMLReader>();

    private SAXParserFactory saxFactory;


    public XmlReaderPool() {
        saxFactory = SAXParserFactory.newInstance();

        String feature = null;

        // Both features share one try, so a failure on the first skips the second; feature holds
        // the failing name for the message, and the constructor still returns normally.
        try {
            // Become more secure by preventing processing of External General Entities
            // Also, prevent processing doctype declarations
            feature = "http://xml.org/sax/features/external-general-entities";
            saxFactory.setFeature(feature, false);

            feature = "http://apache.org/xml/features/disallow-doctype-decl";
            saxFactory.setFeature(feature, true);
        }
        catch (ParserConfigurationException e) {
            System.err.println(
                "ParserConfigurationException was thrown. The feature '"
                    + feature
                    + "' is probably not supported by your XML processor."
            );
            e.printStackTrace();
        }
        catch (SAXNotRecognizedException e) {
            System.err.println("The operation for " + feature + " was not recognized by the SAX Parser.");
            e.printStackTrace();
        }
        catch (SAXNotSupportedException e) {
            System.err.println(feature + " is not supported buy SAXParser.");
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the parser cannot be built, so callers of checkOut must allow for a null
     * reader.
     */
    protected XMLReader create() {

        try {
            XMLReader reader = saxFactory.newSAXParser().getXMLReader();
            // Turns the entity feature off on each reader as well as on the factory.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            return reader;
        }
        catch (SAXException e) {
            e.printStackTrace();
        }
        catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        return null;
    }


    public synchronized XMLReader checkOut() {

        if (!pool.isEmpty()) {
            return pool.removeFirst();
        }

        XMLReader reader = create();
        return reader;
    }

    public synchronized void checkIn(XMLReader reader) {
        // Null readers, such as a failed checkOut result, are ignored so the pool never hands out
        // null from its stored readers.
        if (reader != null) {
            pool.addFirst(reader);
        }
    }
}
