/*
 * Decodes a string body through the shared string decoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

public class StringHandler extends AbstractBodyDecoderHandler {

	public StringHandler() {
		super("str");
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		return Decoders.STRING_DECODER;
	}

	@Override
	protected Object createNoBodyObject() {
		return "";
	}
}
