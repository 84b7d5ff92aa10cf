/*
 * Encodes a Point2D.Float under the element name "p2df" as its x and y. The text form is x;y via
 * Float.toString, and the binary form is two 4-byte floats, 8 bytes in all. The values stay in
 * single precision in both forms.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Point2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class Point2DFloatDelegate extends AbstractEncoderDelegate<Point2D.Float> {

    public Point2DFloatDelegate() {
        super("p2df");
    }

    public Encoder newEncoder(Point2D.Float object) {
        return new Point2DFloatEncoder(object);
    }

    public static class Point2DFloatEncoder implements Encoder {

        Point2D.Float point;

        public Point2DFloatEncoder(Point2D.Float point) {
            this.point = point;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // Example: the point (0.5, 3) becomes 0.5;3.0, with x always before y.
            out.write(Float.toString(point.x));
            out.write(";");
            out.write(Float.toString(point.y));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form uses the same x-then-y order as the text form.
            out.writeFloat(point.x);
            out.writeFloat(point.y);
        }

        public int getBinaryLength() {
            // Two floats of 4 bytes each; keep this equal to what objectToBinary writes.
            return 8;
        }

    }

}
