/*
 * Parses an element body, read with the Str decoder, into a tag path through TagPathParser and
 * stores the result as the handler's object. startElement and endElement do nothing, so onBody is
 * the only step that produces a value. Nested elements are refused, and clone always throws.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.CodecType;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.io.IOException;

/**
 * Deserializes a tag path from its string form.
 */
public class TagPathHandler extends AbstractDeserializationHandler {

	@Override
	public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
	}

	@Override
	public void endElement(DeserializationContext context) throws Exception {
	}

	@Override
	public void onBody(Object body) {
		// The cast sits outside the try, so a body that is not a String throws ClassCastException
		// out of onBody.
		String text = (String) body;
		try {
			setObject(TagPathParser.parse(text));
		} catch (IOException e) {
			// Only IOException is caught and printed, leaving the object unset; any other
			// exception from parse propagates out of onBody.
			e.printStackTrace();
		}
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		return Decoders.getDecoder(CodecType.Str);
	}

	@Override
	public String getElementName() {
		return "tagpath";
	}

	@Override
	public boolean supportsNestedElements() {
		return false;
	}

	@Override
	public DeserializationHandler clone() {
		// Cloning is refused for every call, unlike the body-decoder handlers.
		throw new UnsupportedOperationException();
	}
}
