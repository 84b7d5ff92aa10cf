/*
 * Reads a RoundRectangle2D.Float back from either a text body of six delimited numbers or six
 * binary floats, both in the order x, y, width, height, arc width, arc height. The handler itself
 * only names the element and points at the static DECODER, which also creates the matching encoder
 * so a decoded value can be written out again.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RoundRectangle2DFloatDelegate;

import java.awt.geom.RoundRectangle2D;
import java.io.DataInput;
import java.io.IOException;

/**
 * This handler deserializes java awt RoundRectangle2D.Float, as written by
 * {@link RoundRectangle2DFloatDelegate}: x;y;width;height;arcwidth;archeight.
 */
public class RoundRectangle2DFloatHandler extends AbstractBodyDecoderHandler {

    public RoundRectangle2DFloatHandler() {
        // The Double handler uses "rndrect2dd", so the element name alone tells the two precisions
        // apart.
        super("rndrect2df");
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
        return new RoundRectangle2DFloatHandler();
    }

    /**
     * One static decoder serves every clone; arrayToObject reads indexes 0 to 5, one per field, so
     * "1;2;10;5;2;2" gives a 10 by 5 rectangle at (1,2) with arcs of 2.
     */
    public static Decoder<RoundRectangle2D.Float> DECODER = new AbstractDelimitedStringDecoder<RoundRectangle2D.Float>(6) {
        @Override
        protected RoundRectangle2D.Float arrayToObject(String[] array, DeserializationContext context) {
            // Float.parseFloat throws NumberFormatException for a field that is not a number.
            return new RoundRectangle2D.Float(
                    Float.parseFloat(array[0]),
                    Float.parseFloat(array[1]),
                    Float.parseFloat(array[2]),
                    Float.parseFloat(array[3]),
                    Float.parseFloat(array[4]),
                    Float.parseFloat(array[5]));
        }

        @Override
        public RoundRectangle2D.Float binaryToObject(DataInput input, DeserializationContext context,
                                                   StringDecodingTable stringTable)
                throws IOException {
            // Six consecutive 4-byte floats; Java evaluates arguments left to right, so the read
            // order is exactly the constructor's parameter order.
            return new RoundRectangle2D.Float(
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat());
        }

        @Override
        public Encoder createEncoder(RoundRectangle2D.Float object) {
            return new RoundRectangle2DFloatDelegate.RoundRectangle2DFloatEncoder(object);
        }
    };
}
