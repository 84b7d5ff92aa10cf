/*
 * Encodes a GeneralPath under the element name "gp" by walking its PathIterator, writing the
 * winding rule and then each segment's type and coordinates. The text form uses the letters in
 * SEG_TYPES with space-separated float strings. The binary form uses one byte per type and 4-byte
 * floats, and ends with 0xFF. getBinaryLength walks the same path again with no transform, and
 * must count exactly the bytes that objectToBinary writes.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class GeneralPathDelegate extends AbstractEncoderDelegate<GeneralPath> {

    public GeneralPathDelegate() {
        super("gp");
    }

    public Encoder newEncoder(GeneralPath object) {
        return new GeneralPathEncoder(object);
    }

    public static class GeneralPathEncoder implements Encoder {

        /**
         * Indexed by the PathIterator segment constants: MOVETO 0 gives M, LINETO 1 gives L,
         * QUADTO 2 gives Q, CUBICTO 3 gives C and CLOSE 4 gives Z. The order must stay aligned
         * with those constants.
         */
        public static final String[] SEG_TYPES = new String[]{"M", "L", "Q", "C", "Z"};

        GeneralPath path;

        public GeneralPathEncoder(GeneralPath path) {
            this.path = path;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // The text starts with the winding rule as an integer, and every token after it,
            // including the last coordinate, is followed by a space, so the string always ends
            // with a space.
            out.write(Integer.toString(path.getWindingRule()));
            out.write(" ");

            // A null transform yields the path's own coordinates. The six-float buffer holds the
            // most any segment fills, the three points of a cubic.
            PathIterator iter = path.getPathIterator(null);
            float[] coords = new float[6];

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                out.write(SEG_TYPES[type]);
                out.write(" ");
                // Example: a move to (1,2) followed by a line to (3,4) appends "M 1.0 2.0 L 3.0
                // 4.0 " after the winding rule.
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        out.write(Float.toString(coords[0]));
                        out.write(" ");
                        out.write(Float.toString(coords[1]));
                        out.write(" ");
                        break;
                    case PathIterator.SEG_QUADTO:
                        out.write(Float.toString(coords[0]));
                        out.write(" ");
                        out.write(Float.toString(coords[1]));
                        out.write(" ");
                        out.write(Float.toString(coords[2]));
                        out.write(" ");
                        out.write(Float.toString(coords[3]));
                        out.write(" ");
                        break;
                    case PathIterator.SEG_CUBICTO:
                        out.write(Float.toString(coords[0]));
                        out.write(" ");
                        out.write(Float.toString(coords[1]));
                        out.write(" ");
                        out.write(Float.toString(coords[2]));
                        out.write(" ");
                        out.write(Float.toString(coords[3]));
                        out.write(" ");
                        out.write(Float.toString(coords[4]));
                        out.write(" ");
                        out.write(Float.toString(coords[5]));
                        out.write(" ");
                        break;
                    // Close carries no coordinates, so only its letter Z and a space are written.
                    case PathIterator.SEG_CLOSE:
                        break;
                    default:
                        throw new IOException("Unknown path segment type: " + type);
                }

                iter.next();
            }
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The winding rule is written as a single byte, and writeByte keeps only its low 8
            // bits, which is enough for the standard rules 0 and 1.
            out.writeByte(path.getWindingRule());

            PathIterator iter = path.getPathIterator(null);
            float[] coords = new float[6];

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                // Each segment record is one type byte followed by 2, 4 or 6 floats of 4 bytes
                // each, or by nothing for close.
                out.writeByte(type);
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        out.writeFloat(coords[0]);
                        out.writeFloat(coords[1]);
                        break;
                    case PathIterator.SEG_QUADTO:
                        out.writeFloat(coords[0]);
                        out.writeFloat(coords[1]);
                        out.writeFloat(coords[2]);
                        out.writeFloat(coords[3]);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        out.writeFloat(coords[0]);
                        out.writeFloat(coords[1]);
                        out.writeFloat(coords[2]);
                        out.writeFloat(coords[3]);
                        out.writeFloat(coords[4]);
                        out.writeFloat(coords[5]);
                        break;
                    case PathIterator.SEG_CLOSE:
                        break;
                    default:
                        throw new IOException("Unknown path segment type: " + type);
                }

                iter.next();
            }

            // 0xFF ends the segment list, so a reader can stop without a segment count; it differs
            // from every segment type 0 to 4.
            out.writeByte(0xFF);
        }

        public int getBinaryLength() {
            // Example: a moveto, a lineto and a close count 2 + (1+8) + (1+8) + 1 = 21 bytes,
            // which matches what objectToBinary writes for that path.
            int len = 2; // winding rule, plus final ending byte
            PathIterator iter = path.getPathIterator(null);
            float[] coords = new float[6];

            while (!iter.isDone()) {
                int type = iter.currentSegment(coords);
                len++; // seg type byte
                switch (type) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        len += (2 * 4); // floats
                        break;
                    case PathIterator.SEG_QUADTO:
                        len += (4 * 4); // floats
                        break;
                    case PathIterator.SEG_CUBICTO:
                        len += (6 * 4); // floats
                        break;
                    case PathIterator.SEG_CLOSE:
                        break;
                }

                iter.next();
            }

            return len;
        }

    }

}
