/*
 * The callback side of parsing. The parser reports each element's start (name, optional sub-name,
 * reference id, attributes), then its body, then its end, and reports a bare back-reference
 * through onRef. getBodyDecoder tells the parser how to decode the current body.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import org.xml.sax.Locator;

/**
 * ParsingHandler
 *
 * Extends DeserializationContext with operations used by the parsing process.
 */
public interface ParsingHandler extends DeserializationContext {

	Decoder<?> getBodyDecoder();

	void onRef(int refId);

	/**
	 * The Locator may be null; BinaryParser passes null because binary input has no source
	 * position.
	 */
	void onElementStart(String name, String subname, int refId, AttributesMap atts, Locator locator) throws SerializationException;

	void onElementBody(String name, String subname, Object body);

	void onElementEnd(String name, String subname, Locator locator) throws SerializationException;

}
