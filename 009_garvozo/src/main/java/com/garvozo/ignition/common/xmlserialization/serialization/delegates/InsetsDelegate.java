/*
 * Encodes an AWT Insets under the element name "insets" as four integers in the order top, left,
 * bottom, right. The text form joins them with semicolons, and the binary form writes four 4-byte
 * ints, so getBinaryLength is a fixed 16.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Insets;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class InsetsDelegate extends AbstractEncoderDelegate<Insets> {

    public InsetsDelegate() {
        super("insets");
    }

    public Encoder newEncoder(Insets object) {
        return new InsetsEncoder(object);
    }

    public static class InsetsEncoder implements Encoder {

        Insets insets;

        public InsetsEncoder(Insets size) {
            this.insets = size;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // The order matches the Insets(top, left, bottom, right) constructor, so insets of 1,
            // 2, 3, 4 are written as 1;2;3;4.
            out.write(Integer.toString(insets.top));
            out.write(";");
            out.write(Integer.toString(insets.left));
            out.write(";");
            out.write(Integer.toString(insets.bottom));
            out.write(";");
            out.write(Integer.toString(insets.right));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form uses the same field order as the text form, and a reader must take
            // the four ints in this order.
            out.writeInt(insets.top);
            out.writeInt(insets.left);
            out.writeInt(insets.bottom);
            out.writeInt(insets.right);
        }

        public int getBinaryLength() {
            // Four ints at 4 bytes each; keep this in step with objectToBinary.
            return 16;
        }

    }

}
