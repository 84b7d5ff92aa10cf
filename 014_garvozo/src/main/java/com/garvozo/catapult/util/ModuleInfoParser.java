/*
 * SAX handler that builds one ModuleInfo from a module XML document. fromXml borrows a reader from
 * the shared pool, parses the stream with a new handler and returns the result, and it checks the
 * reader back in even when parsing fails. The handler collects character data between tags. It
 * keeps the trimmed text of an id element, and closing a module element creates the ModuleInfo
 * with the id seen last.
 */
package com.garvozo.catapult.util;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ModuleInfoParser extends DefaultHandler {

	ModuleInfo module = null;
	StringBuilder sb = new StringBuilder();
	String id;
	
	public ModuleInfo getModule() {
		return module;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		sb.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		String val = sb.toString().trim();
		
		name = name.toLowerCase();
		
		if ("module".equals(name)) {
			// A second closing module element throws, so a document yields at most one module. A
			// document with no module leaves getModule returning null.
			if (module != null)
				throw new SAXException("module.xml contains more than one module.");
			module = new ModuleInfo(id);
		}
		else if ("id".equals(name)) {
			id = val;
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("module".equals(name)) {
			id = null;
		}
		// The buffer is cleared at every opening tag, so endElement sees only the text since the
		// most recent opening tag.
		sb.setLength(0);
	}
	
	// Readers are checked out of this shared pool as needed and checked back in after parsing.
	private static XmlReaderPool xmlReaderPool = new XmlReaderPool();

	public static ModuleInfo fromXml(InputStream is) throws SAXException, IOException {
		XMLReader reader = null;
		try {
			reader = xmlReaderPool.checkOut();
			ModuleInfoParser parser = new ModuleInfoParser();
			reader.setContentHandler(parser);
			reader.parse(new InputSource(is));
			return parser.getModule();
		}
		finally {
			xmlReaderPool.checkIn(reader);
		}
	}	
	
	public static class ModuleInfo {
		private String moduleId;

		public ModuleInfo(String id) {
			this.moduleId = id;
		}

		public String getModuleId() {
			return moduleId;
		}
	}
}
