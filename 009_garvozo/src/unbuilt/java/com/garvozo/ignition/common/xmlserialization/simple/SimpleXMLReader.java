package com.garvozo.ignition.common.xmlserialization.simple;

import com.garvozo.ignition.common.util.UnicodeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for a simple import/reading of XML, where the object being imported is a relatively straightforward
 * representation of the object; not a 1-to-1 map like the monster xml serializer. Subclasses can customize the mappings
 * for each individual tag for fine-tuned control.
 */
public class SimpleXMLReader<T> extends DefaultHandler {
	StringBuilder valueBuffer = new StringBuilder();
	boolean allowRawData = false;
	Stack<Element> elementStack = new Stack<Element>();
	protected Map<String, Class<? extends Element>> elemTypeDictionary;
	Locator locator;
	Logger log;

	/**
	 * Calls initializeMappings from the constructor, so subclass overrides run before subclass
	 * field initializers.
	 */
	protected SimpleXMLReader() {
		log = LogManager.getLogger(getClass());
		initializeMappings();
	}
	
	protected Logger getLogger() {
		return log;
	}

	protected void initializeMappings() {
		elemTypeDictionary = new HashMap<String, Class<? extends Element>>();
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * Returns the root element's value cast to T, or null if no root element was built.
	 */
	public T parseFile(File file) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Do not resolve external entities or DTDs from the imported file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		InputStream is = null;

		SAXParser parser = factory.newSAXParser();
		try {
			// We'll get a stream and check for unicode BOM markers so we'll know to set up the stream correctly.
			is = new UnicodeUtil.UnicodeInputStream(new FileInputStream(file), "UTF-8");
			InputSource src = new InputSource(is);
			src.setEncoding("UTF-8");
			elementStack.clear();
			valueBuffer.setLength(0);
			allowRawData = false;
			parser.parse(src, this);
		} catch (SAXParseException saxEx) {
			throw new Exception("Error parsing XML on line " + saxEx.getLineNumber() + ": " + saxEx.getMessage(),
					saxEx);
		} finally {
			IOUtils.closeQuietly(is);
		}

		// After parsing, endElement leaves the root pushed back on the stack so it can be read
		// here.
		Element rootElem = getCurrentElement();
		if (rootElem != null) {
			Object rootValue = rootElem.getValue();
			@SuppressWarnings("unchecked")
			T ret = (T) rootValue;
			return ret;
		}

		return null;
	}

	protected Element getCurrentElement() {
		if (elementStack.size() == 0)
			return null;
		return elementStack.peek();
	}

	/**
	 * The element class is resolved first by asking open elements from the innermost outward, then
	 * by the reader's dictionary, with names compared in lower case.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (log.isDebugEnabled())
			log.debug(String.format("Start: %s", name));
		Element newElem = null;

		try {
			if (name == null)
				throw new ImportFormatException("Illegal syntax, missing element name.");

			// Clear the string builder in anticipation of adding values which may be contained in the body of this tag.
			valueBuffer.setLength(0);
			allowRawData = true;

			String elemNameLCase = name.toLowerCase();

			Class<? extends Element> elemClass = null;
			Object elementClassOwner = null;

			// Stops at the first element that resolves the name; that element becomes the owner
			// for inner-class construction.
			for (int i = elementStack.size() - 1; i >= 0 && elemClass == null; i--) {
				elementClassOwner = elementStack.get(i);
				elemClass = ((Element) elementClassOwner).resolveType(elemNameLCase);
			}

			if (elemClass == null) {
				elemClass = elemTypeDictionary.get(elemNameLCase);
				elementClassOwner = this;
			}

			boolean innerClass = false;

			Constructor<? extends Element> c = null;
			try {
				// A no-argument constructor is tried first; if none exists, a constructor taking
				// the owner's class (an inner class) is tried. This also covers a null elemClass.
				c = elemClass.getConstructor();
			} catch (Exception e1) {
				try {
					c = elemClass.getConstructor(elementClassOwner.getClass());
					innerClass = true;
				} catch (Exception e2) {
					c = null;
				}
			}

			if (c == null)
				throw new ImportFormatException(String.format("Unknown element type '%s'", name));

			// Construct our element local data class from the element class dictionary.
			newElem = (innerClass) ? c.newInstance(elementClassOwner) : c.newInstance();

			if (newElem != null) {
				newElem.setAttributes(attributes);
				// Falls back to the tag name when setAttributes did not supply a name.
				if (newElem.getName() == null) {
					newElem.setName(name);
				}
			}

			elementStack.push(newElem);
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (log.isDebugEnabled())
			log.debug(String.format("End: %s", name));
		// Each start pushes exactly one element, so this pop pairs with it.
		Element workingElem = elementStack.pop();

		if (workingElem != null) {
			try {
				// Hand any characters collected from the tag body to the element.
				if (valueBuffer.length() > 0) {
					workingElem.setRawValue(valueBuffer.toString());
					valueBuffer.setLength(0);
					allowRawData = false;
				}

				// Push current data object back into it's own parent
				if (getCurrentElement() != null) {
					// The child is attached to its parent only after it has been given its body
					// text.
					getCurrentElement().addChild(workingElem);
				}
			} catch (Exception e) {
				int line = -1;
				int col = -1;
				if (locator != null) {
					line = locator.getLineNumber();
					col = locator.getColumnNumber();
				}
				throw new SAXException(String.format(
						"Error near line %d, column %d. Please check the syntax of the file near that location.", line,
						col), e);
			}

			// Only the root reaches an empty stack; it is kept so parseFile can read its value.
			if (elementStack.size() == 0)
				elementStack.push(workingElem);
		}
	}

	/**
	 * Collects text only between a start tag and the first end tag; text after a child's end tag
	 * is ignored.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (allowRawData) {
			for (int i = 0; i < length; i++) {
				valueBuffer.append(ch[start + i]);
			}

			if (log.isDebugEnabled())
				log.debug(String.format("Characters received, current buffer: %s", valueBuffer.toString()));

		}
	}

	/**
	 * Recoverable errors are only logged and parsing continues.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		int line = -1;
		int col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}

		log.error(String.format("Error parsing XML, near line %d, column %d", line, col), e);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		int line = -1;
		int col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}

		log.warn(String.format("Warning parsing XML, near line %d, column %d", line, col), e);
	}

	/**
	 * Logs the location, then rethrows so parsing stops.
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		int line = -1;
		int col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}

		log.error(String.format("Fatal error parsing XML, near line %d, column %d", line, col), e);
		throw e;
	}
}
