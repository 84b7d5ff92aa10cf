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
import java.util.Stack;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Base class for a simple XML writer. This writer doesn't know about objects or where to get their data from, just how
 * to encode their data as text in the XML files.
 */
public class SimpleXMLWriter {
	/**
	 * Lines always end with CRLF, whatever the platform.
	 */
	private static final String NEW_LINE = "\r\n";
	private static final String TAB_CHAR = "   ";

	Writer writer;
	private Stack<String> elementStack = new Stack<String>();
	private boolean indentNextEnd = true;

	/**
	 * Tell this writer what file to write to.
	 */
	public void initialize(String file) throws IOException {
		// Uses the platform default charset, since no encoding is given.
		writer = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)));
	}

	/**
	 * Tell the writer what writer to... write... on. This is useful for writing to in-memory objects like StringWriter.
	 */
	public void initialize(Writer writer) {
		this.writer = writer;
	}

	/**
	 * Flushes before closing and clears the writer, so calling close twice is harmless.
	 */
	public void close() throws IOException {
		try {
			if (writer != null)
				writer.flush();
		} finally {
			IOUtils.closeQuietly(writer);
			writer = null;
		}
	}

	/**
	 * Write out a single line to the XML file being written.
	 */
	protected void writeLine(String value) throws IOException {
		writer.write(value);
		writer.write(NEW_LINE);
	}

	/**
	 * Write out the current indentation for where we are in the XML tree.
	 */
	protected void writeIndent(boolean isEnding) throws IOException {
		// An end tag is indented one level less because its name is still on the stack when this
		// runs.
		int offset = (isEnding) ? 1 : 0;
		for (int i = 0; i < elementStack.size() - offset; i++) {
			writer.write(TAB_CHAR);
		}
	}

	/**
	 * Start a new element in the XML tag with no value body.
	 */
	protected void startElement(String name, String... attributes) throws IOException {
		startElement(name, false, false, attributes);
	}

	/**
	 * Start a new element in the XML tag with no value body.
	 * 
	 * @param name Name of the element, the tag name
	 * @param oneLine Set to true to keep the open tag, body and close tag on one line.
	 * @param noValue Set to true to write an XML element tag with no value body.
	 * @param attributes A list of key, value pairs for attributes. This is the arguments key1:value1, key2:value2, etc
	 */
	protected void startElement(String name, boolean oneLine, boolean noValue, String... attributes)
			throws IOException {
		startElement(name, oneLine, noValue, Arrays.asList(attributes));
	}

	/**
	 * Start a new element in the XML tag with no value body.
	 * 
	 * @param name Name of the element, the tag name
	 * @param oneLine Set to true to keep the open tag, body and close tag on one line.
	 * @param noValue Set to true to write an XML element tag with no value body.
	 * @param attributes A list of key, value pairs for attributes. This is the arguments key1:value1, key2:value2, etc
	 */
	protected void startElement(String name, boolean oneLine, boolean noValue, List<String> attributes)
			throws IOException {
		// Attributes come as a flat name, value list; an odd-length list fails on the final get(i
		// + 1). Only values are escaped, names are not.
		writeIndent(false);
		writer.write(String.format("<%s", name));

		// Write attributes
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i += 2) {
				writer.write(String.format(" %s=\"%s\"", attributes.get(i), encodeValue(attributes.get(i + 1))));
			}
		}

		// Self-closed tags are not pushed, so they need no endElement.
		if (noValue) {
			writer.write("/");
		} else {
			elementStack.push(name);
		}

		writer.write(">");

		// For a one-line open element, the next end tag skips indentation so it stays on the same
		// line as the body.
		if (oneLine) {
			if (noValue == false)
				indentNextEnd = false;
		} else {
			// End the line as per the contract this method signature entails.
			writer.write(NEW_LINE);
		}
	}

	/**
	 * Write out the closing of the most recent element in the stack.
	 */
	protected void endElement() throws IOException {
		if (indentNextEnd) {
			writeIndent(true);
		} else {
			indentNextEnd = true;
		}
		String elem = elementStack.pop();
		writeLine(String.format("</%s>", elem));
	}

	/**
	 * A null value gives a self-closed tag; anything else is written raw, without escaping,
	 * between open and close tags on one line.
	 */
	protected void writeElement(String name, List<String> attributes, String value) throws IOException {
		boolean noVal = (value == null);
		startElement(name, true, noVal, attributes);
		if (noVal == false) {
			writer.write(value);
			endElement();
		} else {
			writer.write(NEW_LINE);
		}
	}

	/**
	 * Enums are written as their getIntValue result when that method exists; otherwise, or if it
	 * fails, as their ordinal. All other values are XML-escaped text.
	 */
	protected String encodeValue(Object val) {
		if (val != null) {
			Class<?> c = val.getClass();
			if (c.isEnum()) {
				// Try to get the getIntValue method
				try {
					Method m = c.getMethod("getIntValue");
					return TypeUtilities.toInteger(m.invoke(val)).toString();
				} catch (Exception e) {
					return TypeUtilities.toString(((Enum<?>) val).ordinal());
				}
			}
		}

		return StringEscapeUtils.escapeXml(TypeUtilities.toString(val));
	}
}
