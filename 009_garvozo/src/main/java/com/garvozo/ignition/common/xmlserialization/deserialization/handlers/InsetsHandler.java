/*
 * Decodes java.awt.Insets from four integers, given either as four text fields or as four binary
 * ints. One static DECODER handles both and is what the handler returns for its "insets" element.
 * InsetsDelegate's encoder handles the reverse direction, so the field order here must match what
 * it writes.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.InsetsDelegate;

import java.awt.Insets;
import java.io.DataInput;
import java.io.IOException;

public class InsetsHandler extends AbstractBodyDecoderHandler {
    public InsetsHandler() {
        super("insets");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    /**
     * A fresh instance is returned because this class holds no fields of its own to copy.
     */
    @Override
    public DeserializationHandler clone() {
        return new InsetsHandler();
    }

    public static Decoder<Insets> DECODER = new AbstractDelimitedStringDecoder<Insets>(4) {
        @Override
        protected Insets arrayToObject(String[] array, DeserializationContext context) {
            // Array order is top, left, bottom, right, as the Insets constructor takes them, so
            // {"1","2","3","4"} gives top 1, left 2, bottom 3 and right 4. A non-numeric field
            // throws NumberFormatException.
            return new Insets(Integer.parseInt(array[0]),
                    Integer.parseInt(array[1]),
                    Integer.parseInt(array[2]),
                    Integer.parseInt(array[3]));
        }

        @Override
        public Insets binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // Java evaluates arguments left to right, so the four reads land in top, left, bottom,
            // right order.
            return new Insets(input.readInt(), input.readInt(), input.readInt(), input.readInt());
        }

        @Override
        public Encoder createEncoder(Insets object) {
            return new InsetsDelegate.InsetsEncoder(object);
        }
    };
}
