/*
 * Encodes an AWT Font for the serializer under the element name "font", as text or as fixed-size
 * binary. The delegate creates one FontEncoder per font. That encoder writes the name, style and
 * size in that order in both forms, so a reader must expect the same order.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Font;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class FontDelegate extends AbstractEncoderDelegate<Font> {

    public FontDelegate() {
        super("font");
    }

    public Encoder newEncoder(Font object) {
        return new FontEncoder(object);
    }

    public static class FontEncoder implements Encoder {

        Font font;

        public FontEncoder(Font font) {
            this.font = font;
        }

        public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
            // Only the name goes through XMLUtil.quoteCharacters, and style and size are plain
            // integers, so a 12-point font with style 1 is written as name;1;12.
            out.write(XMLUtil.quoteCharacters(font.getName()));
            out.write(";");
            out.write(Integer.toString(font.getStyle()));
            out.write(";");
            out.write(Integer.toString(font.getSize()));
        }

        public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
            // The binary form stores the name as a string-table id instead of its characters,
            // which keeps the record at three ints.
            int nameId = stringTable.getStringId(font.getName());
            out.writeInt(nameId);
            out.writeInt(font.getStyle());
            out.writeInt(font.getSize());
        }

        public int getBinaryLength() {
            // Three 4-byte ints (name id, style, size) make 12 bytes, and this must stay equal to
            // what objectToBinary writes.
            return 12;
        }

    }
}
