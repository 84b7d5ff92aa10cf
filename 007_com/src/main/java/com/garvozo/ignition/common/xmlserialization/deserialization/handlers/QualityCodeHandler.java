/*
 * Reads a single quality code from an element named qc, leaving all decoding to the shared
 * quality-code body decoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

public class QualityCodeHandler extends AbstractBodyDecoderHandler {
	public QualityCodeHandler() {
		super("qc");
	}

	public Decoder<?> getBodyDecoder() {
		return Decoders.QUALITY_CODE_DECODER;
	}
}
