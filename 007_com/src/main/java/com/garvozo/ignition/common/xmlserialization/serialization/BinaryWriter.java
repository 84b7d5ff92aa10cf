/*
 * Serializes an Element tree into a binary stream. Elements are written depth-first into an
 * in-memory buffer, and each name, subname and attribute name gets an integer id from a shared
 * string table along the way. Only after the walk are the fixed header, the finished string table
 * and then the buffered element bytes written to the real stream. Buffering is what lets the table
 * precede the element data, and it lets the size of each body be measured.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BinaryWriter implements SerializationWriter {
    public static final UUID MAGIC_NUMBER =
            UUID.fromString("98298faa-43f7-4a4f-b28d-ca3c4896afc9");

    public static final int VERSION = 2;

    /**
     * Bit flags OR-ed into the one byte that starts each element. A "ref" element sets only bit 0.
     * Any other element combines the remaining bits to say which optional fields follow, in the
     * order writeElement0 writes them; for example, a subname plus children gives 0b10010.
     */
    public static final byte REF_ELM_FLG = 0b1; // only fill REF_ELM_FLG (OR the rest)
    public static final byte HAS_SUBNAME_FLG = 0b10;
    public static final byte HAS_REF_FLG = 0b100;
    public static final byte HAS_ATTRIB_FLG = 0b1000;
    public static final byte HAS_CHILDREN_FLG = 0b10000;
    public static final byte HAS_BODY_FLG = 0b100000;

    DataOutputStream out;
    ByteArrayOutputStream eOutBytes; // For element data. Lets us check the binary size of each body.
    DataOutputStream eOut;

    StringEncodingTable stringTable;

    public BinaryWriter(OutputStream stream) {
        this.out = new DataOutputStream(stream);
        this.eOutBytes = new ByteArrayOutputStream();
        this.eOut = new DataOutputStream(eOutBytes);
        this.stringTable = new StringEncodingTable();
    }

    @Override
    public void writeElement(XMLSerializationContext context, Element baseElement) throws IOException {
        // The tree has to be walked first so the string table is complete before it is written.
        // The flush moves any bytes still held in eOut into eOutBytes before they are copied out.
        writeElement0(context, baseElement);
        eOut.flush();
        writeHead();
        writeStringTable();
        eOutBytes.writeTo(out);
    }

    /**
     * Writes a fixed 48-byte header: a 16-byte UUID, a 4-byte version, an 8-byte timestamp and 20
     * zero bytes.
     */
    private void writeHead() throws IOException {
        out.writeLong(MAGIC_NUMBER.getMostSignificantBits());
        out.writeLong(MAGIC_NUMBER.getLeastSignificantBits());
        out.writeInt(VERSION);
        out.writeLong(System.currentTimeMillis());

        byte[] reserved = new byte[20];
        Arrays.fill(reserved, (byte) 0);
        out.write(reserved);
    }

    private void writeStringTable() throws IOException {
        Map<String, Integer> table = stringTable.getTable();
        out.writeInt(table.size());

        for (var e : table.entrySet()) {
            int id = e.getValue();
            String string = e.getKey();
            out.writeInt(id);

            // writeUTF can hold at most 65535 encoded bytes, and one char encodes to at most 3
            // bytes. So any string shorter than 0x5555 (21845) chars fits. Longer strings use
            // marker 1, followed by an int byte length and the raw UTF-8 bytes.
            if (string.length() < 0x5555) {
                out.writeByte(0);
                out.writeUTF(string);
            } else {
                out.writeByte(1);
                byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
    }

    private void writeElement0(XMLSerializationContext context, Element elm) throws IOException {
        String name = elm.getName();

        if ("ref".equals(name)) {
            eOut.writeByte(REF_ELM_FLG);
            // The cast requires a ref element's body to be an IntEncoder; any other body type
            // throws ClassCastException.
            Encoders.IntEncoder encoder = (Encoders.IntEncoder) elm.getBody();
            eOut.writeInt(encoder.getValue());
        } else {
            String subName = elm.getSubName();
            int refId = context.getRefForElement(elm);
            List<Element.Attribute> attributes = Objects.requireNonNullElseGet(elm.getAttributes(), Collections::emptyList);
            int attrLength = attributes.size();
            List<Element> children = Objects.requireNonNullElseGet(elm.getChildren(), Collections::emptyList);
            int childLength = children.size();
            Encoder body = elm.getBody();

            byte elmFlags = 0;

            if (subName != null) elmFlags |= HAS_SUBNAME_FLG;
            // A ref id of -1 means none, so the flag stays clear and no id is written.
            if (refId != -1) elmFlags |= HAS_REF_FLG;
            if (attrLength > 0) elmFlags |= HAS_ATTRIB_FLG;
            if (childLength > 0) {
                assert body == null; // Can't have both body and children.
                elmFlags |= HAS_CHILDREN_FLG;
            }
            if (body != null) elmFlags |= HAS_BODY_FLG;

            eOut.writeByte(elmFlags);

            int nameId = stringTable.getStringId(elm.getName());
            assert nameId >= 0;
            eOut.writeInt(nameId);

            if (subName != null) {
                eOut.writeInt(stringTable.getStringId(subName));
            }

            if (refId != -1) {
                eOut.writeInt(refId);
            }

            if (attrLength > 0) {
                // writeByte keeps only the low 8 bits of the count, so 300 attributes would be
                // recorded as 44.
                eOut.writeByte(attrLength);
                for (Element.Attribute attr : attributes) {
                    eOut.writeInt(stringTable.getStringId(attr.getName()));

                    // Each attribute is written as its name id, then its codec type byte, then the
                    // value's own binary form.
                    eOut.writeByte(attr.getValue().getCodecType());

                    attr.getValue().objectToBinary(eOut, context, stringTable);
                }
            }

            if (childLength > 0) {
                eOut.writeInt(childLength);

                for (Element child : children) {
                    // Children are written recursively into the same buffer, right after their
                    // parent's fields.
                    writeElement0(context, child);
                }
            }

            if (body != null) {
                int len = body.getBinaryLength();
                eOut.writeInt(len);

                // The declared length comes before the body so a reader can skip it. The buffer
                // size before and after the write gives the real byte count, and a mismatch, for
                // example declaring 8 but writing 12, throws.
                int s = eOutBytes.size();
                body.objectToBinary(eOut, context, stringTable);
                int e = eOutBytes.size();
                if (e - s != len) {
                    throw new IllegalArgumentException(
                            String.format("Encoder %s misreported its binary size. (%d != %d)",
                                    body.getClass().getSimpleName(), e -s, len));
                }
            }
        }
    }
}
