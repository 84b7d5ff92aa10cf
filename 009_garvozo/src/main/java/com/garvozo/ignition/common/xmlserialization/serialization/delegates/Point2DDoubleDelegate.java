/*
 * Encodes a Point2D.Double under the element name "p2dd" as its x and y. The text form is x;y
 * using Double.toString, and the binary form is two 8-byte doubles, so getBinaryLength is a fixed
 * 16.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Point2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class Point2DDoubleDelegate extends AbstractEncoderDelegate<Point2D.Double> {
    public Point2DDoubleDelegate() {
        super("p2dd");
    }

    public Encoder newEncoder(Point2D.Double object) {
        return new Point2DDoubleEncoder(object);
    }

    public static class Point2DDoubleEncoder implements Encoder {
        Point2D.Double point;

        public Point2DDoubleEncoder(Point2D.Double point) {
            this.point = point;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // Example: the point (1.5, -2) is written as 1.5;-2.0, with x always first.
            out.write(Double.toString(point.x));
            out.write(";");
            out.write(Double.toString(point.y));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form uses the same x-then-y order as the text form.
            out.writeDouble(point.x);
            out.writeDouble(point.y);
        }

        public int getBinaryLength() {
            // Two doubles of 8 bytes each; this must match objectToBinary.
            return 16;
        }

    }
}
