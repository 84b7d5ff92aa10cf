/*
 * Builds a tree of Element objects from XML read from a file or a string, and returns the value of
 * the root element. parseFile and parseString open a UTF-8 stream and pass it to parseStream.
 * parseStream configures a fresh SAX parser from system properties, resets the shared state and
 * registers this object as the handler. As the parser calls back, startElement chooses and creates
 * an Element and pushes it onto elementStack, characters collects text into valueBuffer, and
 * endElement pops the element, validates it and attaches it to its parent. The finished root is
 * left on the stack, where getParsedValue reads it.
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
import java.util.Optional;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SimpleXMLReader<T> extends DefaultHandler {
    /**
     * Text of the element most recently opened; cleared on every start tag and again once
     * endElement has handed it to an element.
     */
    StringBuilder valueBuffer = new StringBuilder();
    /**
     * Gates characters(): startElement turns it on, and endElement turns it off after using a
     * non-empty buffer, so text after that point is dropped until the next start tag.
     */
    boolean allowRawData = false;
    /**
     * Open elements, with the innermost on top; once the root closes it holds only the root.
     */
    Stack<Element> elementStack = new Stack<>();
    /**
     * Fallback map from lowercased tag name to Element class, used when no element on the stack
     * resolves the name; keys containing capitals can never match a lookup.
     */
    protected Map<String, Class<? extends Element>> elemTypeDictionary;


    //Used for error handling and debugging/verbose mode
    Locator locator;
    /**
     * Created lazily by getLogger.
     */
    LoggerEx logger;

    private static final String ENCODING = "UTF-8";

    /**
     * initializeMappings runs here, before a subclass's own field initializers, so an override
     * must not depend on them.
     */
    protected SimpleXMLReader() {
        initializeMappings();
    }

    /**
     * synchronized so that concurrent first calls create a single LoggerEx.
     */
    protected final synchronized LoggerEx getLogger() {
        if (logger == null) {
            logger = new LoggerEx(createLogger());
        }
        return logger;
    }

    /**
     * Hook for subclasses; by default the logger is named after the runtime class.
     */
    protected Logger createLogger() {
        return LogManager.getLogger(getClass());
    }


    /**
     * Put keys in lower case only, unless you make use of a class' resolveType method.
     */
    protected void initializeMappings() {
        // Subclasses override this to fill the dictionary, normally after calling super to get the
        // empty map.
        elemTypeDictionary = new HashMap<>();
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        // Supplies line and column numbers for messages; when it is null the handlers below report
        // -1.
        this.locator = locator;
    }

    public T parseFile(File file) throws Exception {
        // The stream is closed in finally even when parsing fails; the result is read afterwards
        // from elementStack, not from the stream.
        InputStream is = null;
        try {
            is = new UnicodeUtil.UnicodeInputStream(new FileInputStream(file), ENCODING);
            parseStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return getParsedValue();
    }


    /**
     * The string is encoded as UTF-8 bytes and then read exactly as a file would be.
     */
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

    /**
     * Returns one of three outcomes. An unset property gives the default, or empty when the
     * default is null. A blank property gives empty even if there is a default. Any other value
     * goes through Boolean.valueOf, so "TRUE" gives true, and "yes" or "1" give false.
     */
    private Optional<Boolean> getBooleanSystemProperty(final String systemPropertyName, final @Nullable Boolean defaultSystemPropertyValue) {
        final String systemPropertyValue = System.getProperty(systemPropertyName);
        if (systemPropertyValue == null) {
            if (defaultSystemPropertyValue == null) {
                getLogger().debugf("System property '%s' is unspecified, defaulting to unspecified", systemPropertyName);
                return Optional.empty();
            }
            getLogger().debugf("System property '%s' is unspecified, defaulting to '%s'", systemPropertyName, defaultSystemPropertyValue);
            return Optional.of(defaultSystemPropertyValue);
        }
        if (StringUtils.isBlank(systemPropertyValue)) {
            getLogger().debugf("System property '%s' is blank, defaulting to unspecified", systemPropertyName);
            return Optional.empty();
        }
        final Boolean parsedSystemPropertyValue = Boolean.valueOf(systemPropertyValue);
        getLogger().debugf("System property '%s' is '%s', defaulting to '%s'", systemPropertyName, systemPropertyValue, parsedSystemPropertyValue);
        return Optional.of(parsedSystemPropertyValue);
    }

    /**
     * An empty value leaves the factory at its own default. A feature the parser rejects raises an
     * exception that propagates out of parseStream.
     */
    private void setFeature(final SAXParserFactory saxParserFactory, final String systemPropertyName, final String featureName, final @Nullable Boolean defaultFeatureValue) throws SAXNotSupportedException, SAXNotRecognizedException, ParserConfigurationException {
        final Optional<Boolean> optFeatureValue = getBooleanSystemProperty(systemPropertyName, defaultFeatureValue);
        if (optFeatureValue.isPresent()) {
            final boolean featureValue = optFeatureValue.get();
            getLogger().debugf("Setting feature '%s' to '%s'", featureName, featureValue);
            saxParserFactory.setFeature(featureName, featureValue);
        } else {
            getLogger().debugf("Leaving feature '%s' unspecified", featureName);
        }
    }

    private void parseStream(InputStream is) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();

        // Parser hardening features; each one can be overridden through a system property.
        setFeature(factory, "ignition.SimpleXMLReader.disallowDoctypeDecl", "http://apache.org/xml/features/disallow-doctype-decl", null);
        // The doctype rule above has a null default, so it changes only when its property is set.
        // The external-entity and DTD-loading features default to false and secure processing to
        // true.
        setFeature(factory, "ignition.SimpleXMLReader.externalGeneralEntities", "http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
        setFeature(factory, "ignition.SimpleXMLReader.externalParameterEntities", "http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
        setFeature(factory, "ignition.SimpleXMLReader.loadExternalDtd", "http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
        setFeature(factory, "ignition.SimpleXMLReader.secureProcessing", "http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);

        // Same property rules as setFeature, but applied through setXIncludeAware because XInclude
        // is not set as a named feature here.
        final Optional<Boolean> optXIncludeAware = getBooleanSystemProperty("ignition.SimpleXMLReader.xIncludeAware", Boolean.FALSE);
        if (optXIncludeAware.isPresent()) {
            final boolean xIncludeAware = optXIncludeAware.get();
            getLogger().debugf("Setting xIncludeAware to '%s'", xIncludeAware);
            factory.setXIncludeAware(xIncludeAware);
        } else {
            getLogger().debug("Leaving xIncludeAware unspecified");
        }

        // A new factory and parser are built on every parse, so changes to the system properties
        // take effect on the next call.
        SAXParser parser = factory.newSAXParser();


        try {
            InputSource src = new InputSource(is);
            src.setEncoding(ENCODING);
            // Clears what a previous parse left behind, including the old root, so one reader can
            // be reused for another document.
            elementStack.clear();
            valueBuffer.setLength(0);
            allowRawData = false;
            parser.parse(src, this);
        } catch (SAXParseException saxEx) {
            // Only SAXParseException gets the line number added. A SAXException raised by
            // startElement or endElement propagates unchanged.
            throw new Exception("Error parsing XML on line " + saxEx.getLineNumber() + ": " + saxEx.getMessage(), saxEx);
        }
    }

    @SuppressWarnings("unchecked")
    public T getParsedValue() {
        Element rootElem = getCurrentElement();
        if (rootElem != null) {
            return (T) rootElem.getValue();
        } else {
            return null;
        }
    }

    protected Stack<Element> getElementStack() {
        return elementStack;
    }

    protected Element getCurrentElement() {
        // Returns null on an empty stack instead of letting peek throw EmptyStackException.
        if (elementStack.isEmpty()) {
            return null;
        } else {
            return elementStack.peek();
        }
    }


    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        // The guard avoids formatting the message when tracing is off.
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Start: %s", name));
        }

        Element newElem = null;

        try {

            if (name == null) {
                throw new ImportFormatException("Illegal syntax, missing element name.");
            }

            // Clearing the buffer drops the parent's text so far. For <a>x<b>y</b>z</a>, "x" is
            // lost here, b receives "y", and "z" is ignored because endElement of b switched
            // allowRawData off, so a gets no raw value.
            valueBuffer.setLength(0);
            allowRawData = true;
            // Both the resolveType and dictionary lookups use the lowercased name, so tag matching
            // ignores case.
            String elemNameLCase = name.toLowerCase();

            //First, determine what kind of element it is.
            Class<? extends Element> elemClass = null;

            Object elementClassOwner = null;
            int i = elementStack.size() - 1;

            // Searches from the top of the stack, the parent, down to the root, so the innermost
            // element able to resolve a name wins. The owner found is kept to build inner classes.
            for (; i >= 0 && elemClass == null; i--) {
                elementClassOwner = elementStack.get(i);
                elemClass = ((Element) elementClassOwner).resolveType(elemNameLCase);
            }
            // Only when no open element knows the name; the reader itself then becomes the owner
            // for inner-class construction.
            if (elemClass == null) {
                elemClass = elemTypeDictionary.get(elemNameLCase);
                elementClassOwner = this;
            }

            Constructor<? extends Element> c;

            boolean innerClass = false;
            // A no-arg constructor is tried first. If elemClass is null, both lookups throw, c
            // ends up null, and the name is reported as an unknown element type.
            try {
                c = elemClass.getConstructor();
            } catch (Exception e) {
                try {
                    // A non-static inner class constructor takes its enclosing instance as first
                    // parameter; it is matched against the owner's exact runtime class.
                    c = elemClass.getConstructor(elementClassOwner.getClass());
                    innerClass = true;
                } catch (Exception e2) {
                    c = null;
                }
            }

            if (c == null) {
                throw new ImportFormatException(String.format("Unknown element type '%s'", name));
            }

            if (innerClass) {
                newElem = c.newInstance(elementClassOwner);
            } else {
                newElem = c.newInstance();
            }

            // A child takes its parent's locale before its attributes are applied.
            Element currentElement = getCurrentElement();
            if (currentElement != null) {
                newElem.setLocale(currentElement.getLocale());
            }

            newElem.setAttributes(attributes);
            // Attributes are applied first so an element can take its name from them; the tag name
            // is used only if none was set.
            if (newElem.getName() == null) {
                newElem.setName(name);
            }
            elementStack.push(newElem);
        } catch (Exception e) {
            // Any failure aborts the parse as a SAXException that wraps the cause.
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("End: %s", name));
        }

        Element workingElem = elementStack.pop();

        if (workingElem != null) {
            try {
                // Only a VALID element receives its text and is attached; any other result is
                // logged, and the element and its subtree are dropped.
                Element.ValidationResult validation = workingElem.validate();
                switch (validation) {
                    case VALID:
                        // The raw value is set before addChild, so the parent always receives a
                        // finished child.
                        if (!valueBuffer.isEmpty()) {
                            workingElem.setRawValue(valueBuffer.toString());
                            valueBuffer.setLength(0);
                            allowRawData = false;
                        }

                        if (getCurrentElement() != null) {
                            getCurrentElement().addChild(workingElem);
                        }
                        break;
                    default:
                        logger.info(String.format("`%s` ignored at line %d, system defined property.", workingElem.getName(), locator.getLineNumber()));
                        break;
                }

            } catch (Exception e) {
                int line = -1;
                int col = -1;

                if (locator != null) {
                    line = locator.getLineNumber();
                    col = locator.getColumnNumber();
                }

                throw new SAXException(String.format("Error near line %d, column %d. Please check the syntax of the file near that location.", line, col), e);
            }

            // When the root closes the stack becomes empty. The root is pushed back, whatever its
            // validation result, so getParsedValue can find it.
            if (elementStack.isEmpty()) {
                elementStack.push(workingElem);
            }

        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // The parser may deliver one run of text in several calls, so chunks are appended, never
        // replaced.
        if (allowRawData) {
            for (int i = 0; i < length; i++) {
                valueBuffer.append(ch[start + i]);
            }

            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("Characters received, current buffer: %s", valueBuffer));
            }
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

        getLogger().error(String.format("Error parsing XML, near line %d, column %d", line, col), e);
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        int line = -1;
        int col = -1;

        if (locator != null) {
            line = locator.getLineNumber();
            col = locator.getColumnNumber();
        }

        getLogger().warn(String.format("Warning parsing XML, near line %d, column %d", line, col), e);
    }

    /**
     * Logged and then rethrown, which stops the parse; parseStream turns it into an Exception that
     * carries the line number.
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        int line = -1;
        int col = -1;

        if (locator != null) {
            line = locator.getLineNumber();
            col = locator.getColumnNumber();
        }

        getLogger().error(String.format("Fatal error parsing XML, near line %d, column %d", line, col), e);
        throw (e);
    }
}
