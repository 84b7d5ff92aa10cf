/*
 * Maps the "clr" element to the shared color decoder from Decoders. Body handling, and the
 * exception for a missing body, come from AbstractBodyDecoderHandler.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

/**
 *  This handler deserializes java awt color objects.
 */
public class ColorHandler extends AbstractBodyDecoderHandler {

    public ColorHandler() {
        super("clr");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return Decoders.COLOR_DECODER;
    }
}
