/*
 * Encodes an AWT Point under the element name "point" as its integer x and y. The text form is x;y
 * and the binary form is two 4-byte ints, 8 bytes in all.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Point;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class PointDelegate extends AbstractEncoderDelegate<Point> {
    public PointDelegate() {
        super("point");
    }

    public Encoder newEncoder(Point object) {
        return new PointEncoder(object);
    }

    public static class PointEncoder implements Encoder {
        Point point;

        public PointEncoder(Point point) {
            this.point = point;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // Example: Point(3, -7) is written as 3;-7, with x first.
            out.write(Integer.toString(point.x));
            out.write(";");
            out.write(Integer.toString(point.y));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form uses the same x-then-y order as the text form.
            out.writeInt(point.x);
            out.writeInt(point.y);
        }

        public int getBinaryLength() {
            // Two ints of 4 bytes each; this must match objectToBinary.
            return 8;
        }

    }

}
