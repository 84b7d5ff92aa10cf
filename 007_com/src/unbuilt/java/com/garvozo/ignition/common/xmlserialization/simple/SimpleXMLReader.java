/*
 * Parses an XML document with SAX into a tree of Element objects and returns the root element's
 * value. Each start tag creates an Element whose class comes from the open elements' resolveType
 * or, failing that, from elemTypeDictionary. Text between tags is buffered and handed to that
 * element at its end tag, after which the element is attached to its parent. elementStack holds
 * the open elements during a parse and only the root afterwards, which is where getParsedValue
 * reads it. Parses on one instance must not overlap, because each one clears and reuses the same
 * stack and buffer.
 */
package com.garvozo.ignition.common.xmlserialization.simple;

import com.garvozo.ignition.common.util.LoggerEx;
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

public class SimpleXMLReader<T> extends DefaultHandler {

	private static final String ENCODING = "UTF-8";

	/**
	 * Holds only the text seen since the most recent start tag; characters appends to it only
	 * while allowRawData is true.
	 */
	StringBuilder valueBuffer = new StringBuilder();
	boolean allowRawData = false;
	Stack<Element> elementStack = new Stack<Element>();

	/**
	 * Keys must be lowercase, because startElement lowercases each tag name before the lookup; an
	 * entry such as "Tag" never matches.
	 */
	protected Map<String, Class<? extends Element>> elemTypeDictionary;

	Locator locator;
	LoggerEx logger;

	protected SimpleXMLReader() {
		// initializeMappings runs inside this constructor, so an override runs before the
		// subclass's own field initializers and cannot rely on them.
		initializeMappings();
	}

	protected final synchronized LoggerEx getLogger() {
		if( logger == null ) {
			logger = new LoggerEx(createLogger());
		}
		return logger;
	}

	/** @return A log4j logger for this instance, defaults to the logger of the instance's class name */
	protected Logger createLogger() {
		return LogManager.getLogger(getClass());
	}

	protected void initializeMappings() {
		elemTypeDictionary = new HashMap<String, Class<? extends Element>>();
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public T parseFile(File file) throws Exception {

		InputStream is = null;
		try {
			is = new UnicodeUtil.UnicodeInputStream(new FileInputStream(file), ENCODING);
			parseStream(is);
		} finally {
			IOUtils.closeQuietly(is);
		}

		return getParsedValue();
	}

	public T parseString(String xml) throws Exception {

		InputStream is = null;
		try {
			is = new UnicodeUtil.UnicodeInputStream(IOUtils.toInputStream(xml, ENCODING), ENCODING);
			parseStream(is);
		} finally {
			IOUtils.closeQuietly(is);
		}

		return getParsedValue();
	}

	private void parseStream(InputStream is) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// With external general and parameter entities turned off, the parser does not include
		// content named by the document's external entity declarations.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		try {
			InputSource src = new InputSource(is);
			src.setEncoding(ENCODING);
			// Resetting the stack, the buffer and the flag lets the same reader parse again with
			// nothing left over from an earlier document.
			elementStack.clear();
			valueBuffer.setLength(0);
			allowRawData = false;
			parser.parse(src, this);
		} catch (SAXParseException saxEx) {
			// Only a SAXParseException is reworded with its line number; a SAXException thrown by
			// the handler methods below passes through unchanged.
			throw new Exception("Error parsing XML on line " + saxEx.getLineNumber() + ": " + saxEx.getMessage(), saxEx);
		}
	}

	@SuppressWarnings("unchecked")
	public T getParsedValue() {
		// After a completed parse, the top of the stack is the root. Before any parse the stack is
		// empty and null is returned. Because the cast is unchecked, a root value of another type
		// fails only where the caller uses it as T.
		Element rootElem = getCurrentElement();
		if( rootElem != null ) {
			Object rootValue = rootElem.getValue();
			T ret = (T)rootValue;
			return ret;
		} else {
			return null;
		}
	}

	protected Stack<Element> getElementStack() {
		return elementStack;
	}
	
	protected Element getCurrentElement() {
		if( elementStack.size() == 0 ) return null;
		return elementStack.peek();
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

		if( getLogger().isTraceEnabled() ) {
			getLogger().trace(String.format("Start: %s", name));
		}
		
		Element newElem = null;

		try {
			if( name == null ) {
				throw new ImportFormatException("Illegal syntax, missing element name.");
			}

			// Clearing the buffer here drops text seen before this tag. In <a>x<b>y</b></a>,
			// element b receives y and a receives no raw value.
			valueBuffer.setLength(0);
			allowRawData = true;
	
			String elemNameLCase = name.toLowerCase();
			
			// Walks the element stack to let open elements resolve the type of their child elements.
			// If no element defines the type, the default mapping of this reader is used.
			Class<? extends Element> elemClass = null;
			// elementClassOwner ends up as the element whose resolveType answered, or as the
			// reader itself when the dictionary is used. It becomes the argument for a
			// one-parameter constructor.
			Object elementClassOwner = null;
			// The search runs from the top of the stack, i.e. the parent, down to the root, so
			// inner elements win over outer ones.
			for( int i=elementStack.size()-1; i>=0 && elemClass == null; i-- ) {
				elementClassOwner = elementStack.get(i);
				elemClass = ((Element)elementClassOwner).resolveType(elemNameLCase);
			}
			if( elemClass == null ) {
				elemClass = elemTypeDictionary.get(elemNameLCase);
				elementClassOwner = this;
			}
			
			Constructor<? extends Element> c = null;
			boolean innerClass = false;

			// Now find a constructor either with no-args (standard), or with one arg for owner so we can make inner-classes
			try {
				// getConstructor matches parameter types exactly, so the fallback only finds a
				// constructor declared with the owner's runtime class, not with a supertype. If no
				// class was resolved, elemClass is null and both lookups fail, which ends in the
				// unknown element type error below.
				c = elemClass.getConstructor();
			} catch (Exception ex) {
				try {
					c = elemClass.getConstructor(elementClassOwner.getClass());
					innerClass = true;
				} catch (Exception ex2) {
					c = null;
				}
			}
	
			if( c != null ) {
				if( innerClass ) {
					newElem = c.newInstance(elementClassOwner);
				} else {
					newElem = c.newInstance();
				}
			} else {
				throw new ImportFormatException(String.format("Unknown element type '%s'", name));
			}

			Element currentElement = getCurrentElement();
			if( currentElement != null ) {
				// A child inherits its parent's locale, while the root starts without one.
				newElem.setLocale(currentElement.getLocale());
			}
			newElem.setAttributes(attributes);
			// A name attribute read in setAttributes takes precedence; otherwise the tag name is
			// used as written, not lowercased.
			if( newElem.getName() == null ) {
				newElem.setName(name);
			}
			
			elementStack.push(newElem);
		} catch( Exception ex ) {
			// Every failure, including ImportFormatException, reaches the parser wrapped in a
			// SAXException.
			throw new SAXException(ex);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {

		if( getLogger().isTraceEnabled() ) {
			getLogger().trace(String.format("End: %s", name));
		}

		Element workingElem = elementStack.pop();
		if (workingElem != null) {
			try {
				Element.ValidationResult validation = workingElem.validate();
				switch (validation) {
					// An ignored element is only logged: it gets no raw text and is not attached
					// to its parent.
					case IGNORE_SYSTEM_PROPERTY:
						logger.info(String.format("`%s` ignored at line %d, system defined property.",
								workingElem.getName(), locator.getLineNumber()));
						break;
					// A valid element takes the buffered text as its raw value only if some text
					// was collected, and is then added to the element now on top of the stack,
					// which is its parent.
					case VALID:
						if (valueBuffer.length() > 0) {
							workingElem.setRawValue(valueBuffer.toString());
							valueBuffer.setLength(0);
							allowRawData = false;
						}

						if (getCurrentElement() != null) {
							getCurrentElement().addChild(workingElem);
						}
						break;
				}
			} catch (Exception ex) {
				// A value of -1 marks the line and column as unknown when the parser supplied no
				// locator.
				int line = -1, col = -1;
				if (locator != null) {
					line = locator.getLineNumber();
					col = locator.getColumnNumber();
				}
				throw new SAXException(String.format("Error near line %d, column %d. Please check the syntax" +
						" of the file near that location.", line, col), ex);
			}

			// Keep the root element on the stack so that getParsedValue() can return it.
			if (elementStack.size() == 0) {
				elementStack.push(workingElem);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, and each chunk is appended, so the
		// raw value is their concatenation.
		if( allowRawData ) {
			for(int i=0; i<length; i++) {
				valueBuffer.append(ch[start + i]);
			}
			
			if( getLogger().isTraceEnabled() ) {
				getLogger().trace(String.format("Characters received, current buffer: %s", valueBuffer.toString()));
			}
		}
	}

	/**
	 * Recoverable errors and warnings are only logged, so parsing continues; fatalError logs and
	 * then rethrows to stop the parse.
	 */
	@Override
	public void error(SAXParseException e) throws SAXException {
		int line = -1, col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}
		getLogger().error(String.format("Error parsing XML, near line %d, column %d",
				line, col), e);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		int line = -1, col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}

		getLogger().warn(String.format("Warning parsing XML, near line %d, column %d",
				line, col), e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		int line = -1, col = -1;
		if (locator != null) {
			line = locator.getLineNumber();
			col = locator.getColumnNumber();
		}

		getLogger().error(String.format("Fatal error parsing XML, near line %d, column %d",
				line, col), e);
		throw e;
	}
}
