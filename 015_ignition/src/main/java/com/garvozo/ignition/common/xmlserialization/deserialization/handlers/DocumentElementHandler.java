/*
 * Turns the JSON text in an element's body into a DocumentElement: the body is decoded as a plain
 * string, parsed as JSON and converted, and that object, not the raw text, is what the base
 * handler receives.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.DocumentElementDelegate;

/**
 * Deserializes a {@link DocumentElement} written by {@link DocumentElementDelegate}: the element
 * body holds the document as JSON text.
 */
public class DocumentElementHandler extends AbstractBodyDecoderHandler {

    public DocumentElementHandler() {
        super(DocumentElementDelegate.ELEMENT_NAME);
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return Decoders.STRING_DECODER;
    }

    @Override
    public void onBody(Object bodyObject) {
        // The cast holds because getBodyDecoder supplies the string decoder; malformed JSON fails
        // inside parseString.
        super.onBody(DocumentElement.fromJson(JsonParser.parseString((String) bodyObject)));
    }

    @Override
    public DeserializationHandler clone() {
        return new DocumentElementHandler();
    }
}
