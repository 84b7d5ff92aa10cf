/*
 * Rebuilds java.awt.Cursor values from a "cursor" element. The stored value, as text or as a
 * binary int, is treated as a predefined cursor type, and AWT is asked for that cursor. Encoding
 * goes through the CursorDelegate encoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.CursorDelegate;

import java.awt.Cursor;
import java.io.DataInput;
import java.io.IOException;

/**
 *  This handler deserializes java awt cursor objects.
 */
public class CursorHandler extends AbstractBodyDecoderHandler {

    public CursorHandler() {
        super("cursor");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    public static final Decoder<Cursor> DECODER = new CursorDecoder();

    private static class CursorDecoder implements Decoder<Cursor> {
        @Override
        public Cursor stringToObject(String str, DeserializationContext context) throws IOException {
            // A non-numeric body throws NumberFormatException, and AWT rejects an int outside the
            // predefined cursor types with IllegalArgumentException. Neither of these is an
            // IOException.
            return Cursor.getPredefinedCursor(Integer.parseInt(str));
        }

        @Override
        public Cursor binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable)
                throws IOException {
            int type = input.readInt();
            // The binary form is exactly one int, which is resolved the same way as the text form.
            return Cursor.getPredefinedCursor(type);
        }


        @Override
        public Encoder createEncoder(Cursor object) {
            return new CursorDelegate.CursorEncoder(object);
        }
    }
}
