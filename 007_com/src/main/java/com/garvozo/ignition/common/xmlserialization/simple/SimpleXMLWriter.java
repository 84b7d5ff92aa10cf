package com.garvozo.ignition.common.xmlserialization.simple;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

public class SimpleXMLWriter {
	
	private static final String NEW_LINE = "\r\n";
	private static final String TAB_CHAR = "   ";

	Writer writer;	

	private Stack<String> elementStack = new Stack<String>();

	private boolean indentNextEnd = true;
	
	private Locale locale;

	public void initialize(String file) throws IOException {
		this.writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public void initialize(Writer writer) {
		this.writer = writer;
	}
	
	public Locale getLocale() {
		return locale == null ? Locale.getDefault() : locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	public void close() throws IOException {
		try {
			// The writer is set to null even if flush fails, so later writes fail instead of going
			// to a closed stream.
			if( writer != null )
				writer.flush();
		} finally {
			IOUtils.closeQuietly(writer);
			writer = null;
		}
	}

	protected void writeLine(String value) throws IOException {
		writer.write(value);
		writer.write(NEW_LINE);
	}

	protected void writeIndent(boolean isEnding) throws IOException {
		// Closing tags are indented one level less, because the element being closed is still on
		// the stack.
		int offset = (isEnding ? 1 : 0);
		for(int i=0; i<elementStack.size()-offset; i++) {
			writer.write(TAB_CHAR);
		}
	}
	
	/*
	 * Element Methods
	 */
	public void startElement(String name, String ... attributes) throws IOException {
		startElement(name, false, false, attributes);
	}

	/**
	 * Opens an element with lots of options.
	 * 
	 * @param name The element name.
	 * @param oneLine If true, will write the end element on the same line as the start.
	 * @param noValue If true, will not write any end element, or queue one up. 
	 * @param attributes The set of attributes for this elements, key/value pairs in order.
	 * @throws IOException
	 */
	public void startElement(String name, boolean oneLine, boolean noValue, String ... attributes) throws IOException {
		startElement(name, oneLine, noValue, Arrays.asList(attributes));
	}

	/**
	 * The main element opening code. Opens an element with lots of options.
	 *
	 * @param name The element name.
	 * @param oneLine If true, will write the end element on the same line as the start.
	 * @param noValue If true, will not write any end element, or queue one up.
	 * @param attributes The set of attributes for this elements, key/value pairs in order.
	 * @throws IOException
	 */
	public void startElement(String name, boolean oneLine, boolean noValue, List<String> attributes) throws IOException {
		writeIndent(false);
		
		writer.write(String.format("<%s", name));
		if( attributes != null ) {
			// Attributes are read in pairs of name and value; an odd-length list makes get(i+1)
			// throw.
			for(int i=0; i<attributes.size(); i+=2) {
				// Only values are escaped, names are written as given.
				writer.write(String.format(" %s=\"%s\"", attributes.get(i), encodeValue(attributes.get(i+1))));
			}
		}
		
		// With noValue nothing is pushed, so no endElement call may follow for this element.
		if( noValue ) {
			// Element will self-terminate.
			writer.write("/");
		} else {
			// Queue up a closing tag for this element
			elementStack.push(name);
		}
		
		writer.write(">");
		if( oneLine ) {
			// Don't wait to emit a newline, write the end tag on the same line...
			if( !noValue ) {
				// A one-line element's end tag follows its value straight away, with no indent;
				// endElement resets this flag.
				indentNextEnd = false;
			}
		} else {
			writer.write(NEW_LINE);
		}
	}

	/**
	 * Main code for writing the element end. Should only be called when there is an explicit
	 * or implicit end-element waiting to be written.
	 *
	 * @throws IOException
	 */
	public void endElement() throws IOException {
		if( indentNextEnd ) {
			writeIndent(true);
		} else {
			indentNextEnd = true;
		}
		
		String elem = elementStack.pop();
		writeLine(String.format("</%s>", elem));
	}

	public void writeElement(String name, List<String> attributes, String value) throws IOException {
		boolean noVal = value == null;
		// A null value gives a self-closing element on its own line; a non-null value puts open
		// tag, value and close tag on one line.
		startElement(name, true, noVal, attributes);

		if( !noVal ) {
			// The value is written as given, without escaping, so the caller must escape it.
			writer.write(value);

			// This will properly complete the open element
			endElement();
		} else {
			writer.write(NEW_LINE);
		}
	}

	/**
	 * Encodes the given value to an XML-escaped string. Enums are written as the result of their
	 * getIntValue() method, or as their ordinal if they have none.
	 *
	 * @param val The value to encode.
	 * @return The serialized form of the value.
	 */
	public String encodeValue(Object val) {
		if (val != null) {
			Class<?> c = val.getClass();
			// Enums are written as numbers: getIntValue() if it exists and works, otherwise the
			// ordinal, e.g. the third constant gives "2".
			if( c.isEnum() ) {
				// See if we can find a getIntValue method, if we can't return the ordinal
				try {
					Method m = c.getMethod("getIntValue");
					return TypeUtilities.toInteger(m.invoke(val)).toString();
				} catch(Exception ex) {
					return TypeUtilities.toString(((Enum)val).ordinal());
				}
			}
		}
		// Only numbers are formatted with the writer's locale, the default locale when none is
		// set, before XML escaping.
		String stringValue = TypeUtilities.toStringOnlyNumberLocalized(val, getLocale());
		return StringEscapeUtils.escapeXml(stringValue);
	}
}
