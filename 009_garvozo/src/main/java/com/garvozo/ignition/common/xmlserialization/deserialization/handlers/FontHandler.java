/*
 * Decodes a java.awt.Font from its face name, style and point size. The input is either three text
 * fields or three binary ints, and in the binary form the name is an index into the shared string
 * table. The static DECODER serves both paths and pairs with FontDelegate's encoder for the
 * reverse direction.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.FontDelegate;

import java.awt.Font;
import java.io.DataInput;
import java.io.IOException;

public class FontHandler extends AbstractBodyDecoderHandler {
    public FontHandler() {
        super("font");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    public static Decoder<Font> DECODER = new AbstractDelimitedStringDecoder<Font>(3) {
        @Override
        protected Font arrayToObject(String[] array, DeserializationContext context) {
            // Fields are name, style and size in that order, so {"Dialog","1","12"} gives a Dialog
            // font with style 1 at size 12.
            return new Font(array[0], Integer.parseInt(array[1]), Integer.parseInt(array[2]));
        }

        @Override
        public Font binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // Only the name's id is in the stream. The name is looked up after all three ints are
            // read, so the reads stay in stream order: id, style, size.
            int nameId = input.readInt();

            int style = input.readInt();
            int size = input.readInt();

            return new Font(stringTable.getString(nameId), style, size);
        }

        @Override
        public Encoder createEncoder(Font object) {
            return new FontDelegate.FontEncoder(object);
        }
    };
}
