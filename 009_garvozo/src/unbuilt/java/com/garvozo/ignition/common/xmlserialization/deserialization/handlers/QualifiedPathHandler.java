/*
 * Parses an element body, read with the Str decoder, into a QualifiedPath and stores the result as
 * the handler's object. startElement and endElement do nothing, so onBody is the only step that
 * produces a value. Nested elements are refused, and clone always throws.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.CodecType;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

/**
 * Deserializes a QualifiedPath from its string form.
 */
public class QualifiedPathHandler extends AbstractDeserializationHandler {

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
			setObject(QualifiedPath.parse(text));
		} catch (Exception e) {
			// A parse failure is only printed; setObject is not called, so the handler's object
			// stays as it was.
			e.printStackTrace();
		}
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		return Decoders.getDecoder(CodecType.Str);
	}

	@Override
	public String getElementName() {
		return "qualifiedpath";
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
