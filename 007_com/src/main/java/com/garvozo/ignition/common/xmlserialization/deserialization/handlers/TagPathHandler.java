/*
 * Turns a string body into a tag path with the tags.paths parser. When the document root declares
 * a framework.version starting with "7.", it then swaps that path for the sqltags TagPath model by
 * reparsing the path's full string form. The parse happens in onBody and the conversion in
 * endElement, so the swap sees the already-parsed value. The element has no attributes or nested
 * elements.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractReentrantDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.CodecType;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.io.IOException;

public class TagPathHandler extends AbstractReentrantDeserializationHandler {

    @Override
    public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
    }

    @Override
    public void endElement(DeserializationContext context) throws Exception {
        // The root attributes of the whole document decide the path type; a missing version leaves
        // the parsed path as it is.
        String versionStr = context.getRootAttributes().get("framework.version");
        // Documents from 7.x expect the old-style tag path type
        if (versionStr != null && versionStr.startsWith("7.")) {
            Object obj = getObject();
            // Only the new-style TagPath is converted; any other object, or none, is left as it
            // is.
            if (obj instanceof TagPath) {
                TagPath path = (TagPath) getObject();
                com.garvozo.ignition.common.sqltags.model.TagPath oldStylePath = TagPathParser.parse(path.toStringFull());
                setObject(oldStylePath);
            }
        }
    }

    public void onBody(Object body) {
        String str = (String)body;
        try {
            setObject(com.garvozo.ignition.common.tags.paths.parser.TagPathParser.parse(str));
        } catch (IOException e) {
            // An IOException from parsing only prints a stack trace, and setObject is not called.
            e.printStackTrace();
        }
    }

    public Decoder<?> getBodyDecoder() {
        return Decoders.getDecoder(CodecType.Str);
    }

    public String getElementName() {
        return "tagpath";
    }

    @Override
    public boolean supportsNestedElements() {
        return false;
    }

    public DeserializationHandler clone() {
        throw new UnsupportedOperationException();
    }
}
