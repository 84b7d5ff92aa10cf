/*
 * Keeps a reusable stack of SAX XMLReaders, all built from one factory that is set to skip
 * external general entities and reject DOCTYPE declarations. checkOut returns the reader checked
 * in most recently, or creates a new one when the stack is empty. checkIn pushes a reader back
 * onto the stack. Both methods are synchronized on the pool.
 */
package com.garvozo.catapult.util;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * Pool of {@link XMLReader}s to be used for parsing xml files.
 * </p>
 */
public class XmlReaderPool {
	LinkedList<XMLReader> pool = new LinkedList<XMLReader>();
	private SAXParserFactory saxFactory = null;

	public XmlReaderPool() {
		this.saxFactory = SAXParserFactory.newInstance();
		
		String feature = "http://xml.org/sax/features/external-general-entities";
		try {
			// don't load external entities
			saxFactory.setFeature(feature, false);						
			
			// If setting the first feature throws, this second feature is never set; the feature
			// variable names whichever one failed in the error message.
			feature = "http://apache.org/xml/features/disallow-doctype-decl";
            saxFactory.setFeature(feature, true);            
		} catch (ParserConfigurationException e) {
			System.err.println("ParserConfigurationException was thrown. The feature '" + feature + "' is probably not supported by your XML processor.");
			e.printStackTrace();
		} catch (SAXNotRecognizedException e) {
			System.err.println("The operation for " + feature  + " was not recognized by the SAX Parser.");
			e.printStackTrace();
		} catch (SAXNotSupportedException e) {
			System.err.println( feature + " is not supported buy SAXParser.");
			e.printStackTrace();
		}
	}

	protected XMLReader create() {
		try {
			// create a SAXParser object
			SAXParser parser = saxFactory.newSAXParser();

			// create and return the XMLReader
			XMLReader reader = parser.getXMLReader();
			// This repeats the factory's external-entity setting on each reader it creates.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			return reader;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}

		// Reached only when creating the parser or reader fails, so checkOut returns null in that
		// case.
		return null;
	}

	public synchronized XMLReader checkOut() {
		if (pool.size() > 0)
			return pool.removeFirst();

		XMLReader reader = create();
		return reader;
	}

	public synchronized void checkIn(XMLReader reader) {
		// Null is ignored, so a finally block can check in whatever checkOut returned.
		if (reader != null)
			pool.addFirst(reader);
	}

}
