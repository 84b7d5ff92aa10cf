package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

/**
 *  A handler for deserializing java classes. <br/>
 *  The java.class is essentially a string with a couple special properties. <br/>
 */
public class ClassHandler extends AbstractBodyDecoderHandler {

    /**
     * Reads the "class" element through Decoders.CLASS_DECODER. Without a body, endElement throws
     * UnsupportedOperationException.
     */
    public ClassHandler() {
        super("class");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return Decoders.CLASS_DECODER;
    }
}
