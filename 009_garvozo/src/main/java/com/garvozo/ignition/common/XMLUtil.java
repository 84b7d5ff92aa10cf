package com.garvozo.ignition.common;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Miscellaneous XML stuff.
 */
public class XMLUtil {

	private static final String XML_HEAD =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + System.getProperty("line.separator");

	// For writing XML to a java.io.Writer
	public static void printXMLHead(Writer out) throws IOException {
		out.write(XML_HEAD);
	}

	// For writing XML to a java.io.PrintWriter
	public static void printXMLHead(PrintWriter out) {
		out.print(XML_HEAD);
	}

	// For writing XML to a java.util.Formatter
	public static void printXMLHead(Formatter out) {
		out.format(XML_HEAD);
	}
	
	// For writing XML to a java.lang.StringBuilder
	public static void printXMLHead(StringBuilder out) {
		out.append(XML_HEAD);
	}

	public static void openElement(PrintWriter out, String element) {
		out.print("<");
		out.print(element);
		out.print(">");

	}

	public static void closeElement(PrintWriter out, String element) {
		out.print("</");
		out.print(element);
		out.print(">");		
	}

	public static void writeElement(PrintWriter out, String element, String contents) {
		out.print("<");
		out.print(element);
		if (contents == null) {
			out.print("/>");
		} else {
			out.print(">");
			out.print(quoteCharacters(contents));
			out.print("</");
			out.print(element);
			out.print(">");			
		}
	}


    public static void main(String[] args) {
        String s = "abc\000def well isn't this \"grand\" <yeah> oh\u000bnoes";
        System.out.println(quoteCharacters(s));
        System.out.println(StringEscapeUtils.escapeXml(s));
    }


    /**
	 * This method will quote quotes in text going into the XML.
	 * ASCII low-index "control" characters, which are illegal in the XML payload, will be deleted
	 * instead of quoted.
	 */
	public static String quoteCharacters(String s) {
		StringBuffer result = null;
		if (s == null) {
			return null;
		}
		int max = s.length();
		int delta = 0;
		for (int i = 0; i < max; i++) {
			char c = s.charAt(i);
			String replacement = null;
			boolean strip = false;
			if (c == '&')
				replacement = "&amp;";
			else if (c == '<')
				replacement = "&lt;";
			else if (c == '\r')
				replacement = "&#13;";
			else if (c == '>')
				replacement = "&gt;";
			else if (c == '\"')
				replacement = "&quot;";
			else if (c == '\'')
				replacement = "&apos;";
			else {
				strip |= (c < (char) 0x09);
				strip |= (c > (char) 0x0A) && (c < (char) 0x0D);
				strip |= (c > (char) 0x0D) && (c < (char) 0x20);
				strip |= c == 0xFFFF;
			}
			if (replacement != null || strip) {
				if (result == null) {
					result = new StringBuffer(s);
				}
				if (strip) {
					result.deleteCharAt(i + delta);
					delta--;
				} else {
					result.replace(i + delta, i + delta + 1, replacement);
					delta += replacement.length() - 1;
				}

			}
		}

		if (result == null) {
			return s;
		} else {
			return result.toString();
		}
	}
	
	public final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Disallows DOCTYPE and external DTDs and entities, so parsed files cannot pull in external
	 * content.
	 */
	private static final Map<String, Boolean> SAFE_FEATURES = Map.of(
		XMLConstants.FEATURE_SECURE_PROCESSING, true,
		"http://apache.org/xml/features/disallow-doctype-decl", true,
		"http://apache.org/xml/features/nonvalidating/load-external-dtd", false,
		"http://xml.org/sax/features/external-general-entities", false,
		"http://xml.org/sax/features/external-parameter-entities", false);

	/**
	 * @return a namespace-unaware SAX parser factory whose parsers refuse DOCTYPE declarations and
	 * never load external DTDs or entities.
	 * @throws IllegalStateException if the platform's parser does not support these features
	 */
	public static SAXParserFactory createSafeSAXParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			for (Map.Entry<String, Boolean> feature : SAFE_FEATURES.entrySet()) {
				factory.setFeature(feature.getKey(), feature.getValue());
			}
		} catch (ParserConfigurationException | SAXException e) {
			throw new IllegalStateException("Unable to configure a safe XML parser.", e);
		}
		factory.setXIncludeAware(false);
		return factory;
	}

	/**
	 * @return an XML reader from {@link #createSafeSAXParserFactory()}.
	 */
	public static XMLReader createSafeXMLReader() throws SAXException {
		try {
			return createSafeSAXParserFactory().newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

}
