/*
 * Keeps a stack of reusable SAX XMLReaders, all built from one shared factory whose
 * external-entity and external-DTD features are switched off when the pool is constructed.
 * checkOut hands back the most recently returned reader or else builds a new one, and checkIn puts
 * a reader back; both are synchronized on the pool.
 */
package com.garvozo.ignition.common;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLReaderPool {

    LinkedList<XMLReader> pool = new LinkedList<XMLReader>();
    private SAXParserFactory saxFactory = SAXParserFactory.newInstance();

    {
        // keep readers from resolving external entities and DTDs
        String[] disabledFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : disabledFeatures) {
            try {
                saxFactory.setFeature(feature, false);
            } catch (ParserConfigurationException | SAXException e) {
                // feature not supported by this parser implementation
            }
        }
    }

    public SAXParserFactory getSaxFactory() {
        return saxFactory;
    }

    protected XMLReader create() {
        try {
            return saxFactory.newSAXParser().getXMLReader();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Parser creation failures are printed and end here, so checkOut can hand a caller null.
        return null;
    }


    public synchronized XMLReader checkOut() {
        if(pool.size() > 0)
            return pool.removeFirst();
        
        XMLReader reader = create();
        return reader;
    }

    public synchronized void checkIn(XMLReader reader) {
        // Null readers are dropped, and the pool has no size limit.
        if(reader != null)
            pool.addFirst(reader);
    }
}
