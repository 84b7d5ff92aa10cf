/*
 * Maps the "date" element to the shared date decoder from Decoders. An element without a body
 * throws from the base class.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

/**
 *  This handler deserializes a date.
 */
public class DateHandler extends AbstractBodyDecoderHandler {

    public DateHandler() {
        super("date");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return Decoders.DATE_DECODER;
    }

}
