/*
 * Reads the binary serialized format from a stream and replays it as events on a ParsingHandler.
 * parse runs three steps in a fixed order. The header comes first, because its version decides how
 * the string table is read. The string table comes next, because every name lookup needs its ids.
 * Last comes a single root element that recurses through its children. Names arrive as integer ids
 * into the string table, and attribute and body values are read by codec decoders given the same
 * stream, handler and table.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.BetterDataInputStream;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.CodecType;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;
import com.garvozo.ignition.common.xmlserialization.serialization.BinaryWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Deserialization of binary encoded objects into a standard object structure.
 */
class BinaryParser {

    ParsingHandler context;
    DataInput in;
    StringDecodingTable stringTable;
    /**
     * One map is reused for every element and reset before each. The handler sees fresh attributes
     * at each onElementStart, but later elements refill the same object.
     */
    BinaryAttributesMap attributes = new BinaryAttributesMap();
    /**
     * Stays -1 until readHead runs; readStringTable checks it to decide whether each string has an
     * encoding byte.
     */
    int version = -1;
    Date timestamp;
    Logger log = Logger.getLogger("Serialization.BinaryParser");

    BinaryParser(InputStream stream, ParsingHandler context) {
        this.in = new BetterDataInputStream(stream);
        this.context = context;
    }

    public void parse() throws IOException, SerializationException {
        readHead();
        readStringTable();
        readElement(); // root element
    }

    /**
     * The header is 48 bytes: a 16-byte UUID magic number read as two longs, an int version, a
     * long millisecond timestamp and 20 reserved bytes that are skipped. A wrong magic number
     * stops parsing before anything else is read.
     */
    private void readHead() throws IOException, SerializationException {
        log.trace("Reading head...");
        long high = in.readLong();
        long low = in.readLong();
        UUID uuid = new UUID(high, low);
        if (!uuid.equals(BinaryWriter.MAGIC_NUMBER)) {
            throw new SerializationException("Data is not binary encoded serialized data. magic number is wrong.");
        }
        version = in.readInt();         // version

        timestamp = new Date(in.readLong());

        // Skip the remaining bytes at the end of the header
        int skipped = in.skipBytes(5 * 4);
        if (skipped != 5 * 4) {
            throw new IOException("Unable to read header completely.");
        }
        if (log.isDebugEnabled()) {
            log.debug("Read header, version=" + version + ", timestamp=" + timestamp);
        }
    }

    private void readStringTable() throws IOException {
        log.trace("Reading string table...");
        long start = System.currentTimeMillis();
        stringTable = new StringDecodingTable();
        // From version 2, each entry carries an encoding byte. 0 means Java modified UTF-8 read by
        // readUTF with its two-byte length. 1 means an int length followed by standard UTF-8
        // bytes. Older streams have no such byte and use readUTF.
        int numStrings = in.readInt();
        for (int i = 0; i < numStrings; i++) {
            int id = in.readInt();
            byte enc = 0x00;   // Java "modified utf8"
            if (version >= 2) {
                enc = in.readByte();
            }
            String string;
            if (enc == 0x00) {
                string = in.readUTF();  // Java "modified utf8"
            } else if (enc == 0x01) {
                int len = in.readInt();
                byte[] bytes = readBytes(len);
                string = new String(bytes, StandardCharsets.UTF_8);
            } else {
                throw new IOException("Unknown string encoding: " + enc);
            }
            stringTable.putString(id, string);
        }
        assert stringTable.getStringCount() == numStrings;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Read %d strings from string-table in %s.",
                    stringTable.getStringCount(), FormatUtil.formatDurationSince(start)));
        }
    }

    /**
     * Reads through a buffer of at most 8192 bytes, so memory grows with the bytes actually
     * received rather than with the declared length. readFully throws EOFException if the stream
     * ends early. A length of 20000 is read as 8192, 8192 and 3616.
     */
    private byte[] readBytes(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid string length: " + len);
        }
        int chunk = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buf = new byte[chunk];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, buf.length);
            in.readFully(buf, 0, n);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void readElement() throws IOException, SerializationException {
        // Flag bits are 0x02 subname id, 0x04 reference id, 0x08 attributes, 0x10 children and
        // 0x20 body, read in that order. A flag of exactly 0x01 is a back-reference carrying only
        // an int id. For example, 0x2A reads a name, a subname, attributes and a body.
        byte flags = in.readByte();
        if (flags == 0x01) {   // Reference to another object
            int refId = in.readInt();
            context.onRef(refId);
            return;
        }
        int nameId = in.readInt();
        String name = stringTable.getString(nameId);

        String subName = null;
        if ((flags & 0x02) == 0x02) {
            subName = stringTable.getString(in.readInt());
        }
        int refId = -1;
        if ((flags & 0x04) == 0x04) {
            refId = in.readInt();
        }
        if (log.isTraceEnabled()) {
            log.trace(String.format("Starting element %s%s %s...",
                    name, subName == null ? "" : "-" + subName, (refId == -1) ? "" : "refId=" + refId));
        }
        attributes.reset();
        if ((flags & 0x08) == 0x08) {  // attributes
            readAttributes();
        }
        // Start is reported before the children are read, so handler events nest like XML tags,
        // and onElementEnd comes after the body.
        context.onElementStart(name, subName, refId, attributes, null);

        // Child elements. This can be recursive.
        if ((flags & 0x10) == 0x10) {  // children
            int childCount = in.readInt();
            for (int i = 0; i < childCount; i++) {
                readElement();
            }
        }
        if ((flags & 0x20) == 0x20) {  // body
            readBody(name, subName);
        }
        context.onElementEnd(name, subName, null);
    }

    @SuppressWarnings("unchecked")
    private void readAttributes() throws IOException {
        // The count is one unsigned byte, so an element carries at most 255 attributes. Each type
        // byte is an index into CodecType's constants.
        int attribCount = in.readUnsignedByte();
        for (int i = 0; i < attribCount; i++) {
            int nameId = in.readInt();
            String name = stringTable.getString(nameId);

            int type = in.readUnsignedByte();
            CodecType[] codecTypes = CodecType.values();
            if (type >= codecTypes.length) {
                throw new IOException("Unknown attribute type: " + type);
            }
            CodecType typeCode = codecTypes[type];
            Decoder<?> decoder = Decoders.getDecoder(typeCode);
            Object value = decoder.binaryToObject(in, context, stringTable);

            attributes.putAttribute(name, value, decoder);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void readBody(String elmName, String elmSubName) throws IOException {
        // A negative length means a null body, and nothing more is read. Otherwise the length does
        // not bound the read; the handler's body decoder consumes the value bytes itself.
        int bodyLen = in.readInt();
        if (bodyLen >= 0) {  // negative values indicate null body
            Decoder decoder = context.getBodyDecoder();
            if (decoder == null) {
                throw new IOException(String.format("Encountered element body in tag \"%s\", but no decoder available.", elmName));
            }
            Object bodyObject = decoder.binaryToObject(in, context, stringTable);
            context.onElementBody(elmName, elmSubName, bodyObject);
        }
    }
}
