/*
 * Decodes an Ellipse2D.Float from either a four-field text body or four binary floats, and exposes
 * the same decoder as a static field so other code can reuse it without a handler instance. The
 * handler itself only names its element "e2df" and returns DECODER, while createEncoder points to
 * Ellipse2DFloatDelegate's encoder for the reverse direction.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Ellipse2DFloatDelegate;

import java.awt.geom.Ellipse2D;
import java.io.DataInput;
import java.io.IOException;

public class Ellipse2DFloatHandler extends AbstractBodyDecoderHandler {
    public Ellipse2DFloatHandler() {
        super("e2df");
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
     * Returns a fresh handler instead of copying this one, which works because this class adds no
     * fields of its own.
     */
    @Override
    public DeserializationHandler clone() {
        return new Ellipse2DFloatHandler();
    }

    /**
     * The count 4 given to the base decoder matches the four array indices read below. The values
     * map in order to x, y, width and height, so the fields {"1","2","30","40"} give an ellipse at
     * (1,2) that is 30 wide and 40 high. A non-numeric field throws NumberFormatException.
     */
    public static Decoder<Ellipse2D.Float> DECODER = new AbstractDelimitedStringDecoder<Ellipse2D.Float>(4) {
        @Override
        protected Ellipse2D.Float arrayToObject(String[] array, DeserializationContext context) {
            return new Ellipse2D.Float(Float.parseFloat(array[0]),
                    Float.parseFloat(array[1]),
                    Float.parseFloat(array[2]),
                    Float.parseFloat(array[3]));
        }

        @Override
        public Ellipse2D.Float binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            return new Ellipse2D.Float(
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat(),
                    input.readFloat());
        }

        @Override
        public Encoder createEncoder(Ellipse2D.Float object) {
            return new Ellipse2DFloatDelegate.Ellipse2DFloatEncoder(object);
        }
    };


}
