/*
 * Rebuilds java.awt.geom.Ellipse2D.Double values from an "e2dd" element. The bounding box is taken
 * as x, y, width and height, either from a ';'-separated text body or from four binary doubles.
 * Encoding goes through the Ellipse2DDoubleDelegate encoder, and clone returns a fresh handler.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Ellipse2DDoubleDelegate;

import java.awt.geom.Ellipse2D;
import java.io.DataInput;
import java.io.IOException;

/**
 *  This handler deserializes java awt Ellipse2D.Double.
 *  The bounds are encoded as x;y;w;h.
 */
public class Ellipse2DDoubleHandler extends AbstractBodyDecoderHandler {

    public Ellipse2DDoubleHandler() {
        super("e2dd");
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
        return new Ellipse2DDoubleHandler();
    }

    /**
     * The count 4 sizes the array that the delimited-string decoder fills with the four bound
     * values.
     */
    public static Decoder<Ellipse2D.Double> DECODER = new AbstractDelimitedStringDecoder<Ellipse2D.Double>(4) {
        @Override
        protected Ellipse2D.Double arrayToObject(String[] array, DeserializationContext context) {
            // "1.5;2;10;20" gives an ellipse at (1.5, 2) with width 10 and height 20.
            // Double.parseDouble also accepts forms such as "1e3" and throws NumberFormatException
            // on anything unparsable.
            return new Ellipse2D.Double(
                    Double.parseDouble(array[0]),
                    Double.parseDouble(array[1]),
                    Double.parseDouble(array[2]),
                    Double.parseDouble(array[3]));
        }

        @Override
        public Ellipse2D.Double binaryToObject(DataInput input, DeserializationContext context,
                                               StringDecodingTable stringTable)
                throws IOException {
            // The four reads run left to right, so the stream order must be x, y, width, height,
            // matching the text form.
            return new Ellipse2D.Double(
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble(),
                    input.readDouble()
            );
        }


        @Override
        public Encoder createEncoder(Ellipse2D.Double object) {
            return new Ellipse2DDoubleDelegate.Ellipse2DDoubleEncoder(object);
        }
    };
}
