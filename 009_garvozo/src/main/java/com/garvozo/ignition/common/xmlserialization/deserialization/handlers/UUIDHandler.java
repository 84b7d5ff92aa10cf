/*
 * Decodes a UUID body by delegating entirely to the shared UUID decoder from Decoders.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

public class UUIDHandler extends AbstractBodyDecoderHandler {
	public UUIDHandler() {
		super("uuid");
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		return Decoders.UUID_DECODER;
	}
}
