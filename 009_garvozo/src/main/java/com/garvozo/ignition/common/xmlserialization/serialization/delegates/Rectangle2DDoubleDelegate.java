/*
 * Encodes a Rectangle2D.Double under the element name "r2dd" as x, y, width and height, in that
 * order. The text form joins the four Double.toString values with semicolons. The binary form
 * writes four 8-byte doubles, so getBinaryLength is a fixed 32.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Rectangle2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class Rectangle2DDoubleDelegate extends AbstractEncoderDelegate<Rectangle2D.Double> {

    public Rectangle2DDoubleDelegate() {
        super("r2dd");
    }

    public Encoder newEncoder(Rectangle2D.Double object) {
        return new Rectangle2DDoubleEncoder(object);
    }

    public static class Rectangle2DDoubleEncoder implements Encoder {

        Rectangle2D.Double rect;

        public Rectangle2DDoubleEncoder(Rectangle2D.Double rect) {
            this.rect = rect;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // Example: a rectangle at (0, 10) with size 5 by 2.5 is written as 0.0;10.0;5.0;2.5.
            out.write(Double.toString(rect.x));
            out.write(";");
            out.write(Double.toString(rect.y));
            out.write(";");
            out.write(Double.toString(rect.width));
            out.write(";");
            out.write(Double.toString(rect.height));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form uses the same field order as the text form, and a reader must take
            // four doubles in this order.
            out.writeDouble(rect.x);
            out.writeDouble(rect.y);
            out.writeDouble(rect.width);
            out.writeDouble(rect.height);
        }

        public int getBinaryLength() {
            // Four doubles at 8 bytes each; keep this equal to what objectToBinary writes.
            return 32;
        }

    }

}
