/*
 * Reads a RoundRectangle2D.Double back from either a text body of six delimited numbers or six
 * binary doubles, both in the order x, y, width, height, arc width, arc height. The handler itself
 * only names the element and points at the static DECODER, which also creates the matching encoder
 * so a decoded value can be written out again.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RoundRectangle2DDoubleDelegate;

import java.awt.geom.RoundRectangle2D;
import java.io.DataInput;
import java.io.IOException;

/**
 * This handler deserializes java awt RoundRectangle2D.Double, as written by
 * {@link RoundRectangle2DDoubleDelegate}: x;y;width;height;arcwidth;archeight.
 */
public class RoundRectangle2DDoubleHandler extends AbstractBodyDecoderHandler {

    public RoundRectangle2DDoubleHandler() {
        // The Float handler uses "rndrect2df", so the element name alone tells the two precisions
        // apart.
        super("rndrect2dd");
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
        return new RoundRectangle2DDoubleHandler();
    }

    /**
     * One static decoder serves every clone; arrayToObject reads indexes 0 to 5, one per field, so
     * "1;2;10;5;2;2" gives a 10 by 5 rectangle at (1,2) with arcs of 2.
     */
    public static Decoder<RoundRectangle2D.Double> DECODER = new AbstractDelimitedStringDecoder<RoundRectangle2D.Double>(6) {
        @Override
        protected RoundRectangle2D.Double arrayToObject(String[] array, DeserializationContext context) {
            // Double.parseDouble throws NumberFormatException for a field that is not a number.
            return new RoundRectangle2D.Double(
                    Double.parseDouble(array[0]),
                    Double.parseDouble(array[1]),
                    Double.parseDouble(array[2]),
                    Double.parseDouble(array[3]),
                    Double.parseDouble(array[4]),
                    Double.parseDouble(array[5]));
        }

        @Override
        public RoundRectangle2D.Double binaryToObject(DataInput input, DeserializationContext context,
                                                   StringDecodingTable stringTable)
                throws IOException {
            // Six consecutive 8-byte doubles; Java evaluates arguments left to right, so the read
            // order is exactly the constructor's parameter order.
            return new RoundRectangle2D.Double(
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble());
        }

        @Override
        public Encoder createEncoder(RoundRectangle2D.Double object) {
            return new RoundRectangle2DDoubleDelegate.RoundRectangle2DDoubleEncoder(object);
        }
    };
}
