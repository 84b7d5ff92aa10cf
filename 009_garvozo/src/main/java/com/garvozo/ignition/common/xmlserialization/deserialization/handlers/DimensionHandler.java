/*
 * Rebuilds java.awt.Dimension values from a "dim" element. The text body is split on ';' into two
 * integers, and the binary form is two ints in the same width-then-height order. Encoding goes
 * through the DimensionDelegate encoder.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.DimensionDelegate;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 *  This handler deserializes java awt dimension objects.
 *  The dimension is encoded as "width;height".
 */
public class DimensionHandler extends AbstractBodyDecoderHandler {

    public DimensionHandler() {
        super("dim");
    }

    @Override
    public Decoder<?> getBodyDecoder() {
        return DECODER;
    }

    @Override
    public boolean supportsNestedElements() {
        return true;
    }

    @Override
    public DeserializationHandler clone() {
        return new DimensionHandler();
    }

    /**
     * The count 2 sizes the array that the delimited-string decoder fills, using its default ';'
     * delimiter.
     */
    public static Decoder<Dimension> DECODER = new AbstractDelimitedStringDecoder<Dimension>(2) {
        @Override
        protected Dimension arrayToObject(String[] array, DeserializationContext context) {
            // "640;480" gives width 640 and height 480. A non-integer part throws
            // NumberFormatException rather than IOException.
            return new Dimension(Integer.parseInt(array[0]), Integer.parseInt(array[1]));
        }

        @Override
        public Dimension binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable)
                throws IOException {

            // Java evaluates arguments left to right, so the first int read is the width and the
            // second is the height.
            return new Dimension(input.readInt(), input.readInt());
        }

        @Override
        public Encoder createEncoder(Dimension object) {
            return new DimensionDelegate.DimensionEncoder(object);
        }
    };
}
