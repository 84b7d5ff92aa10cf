/*
 * Reads the binary serialization format and reports its elements to a ParsingHandler. parse reads,
 * in order, a fixed header (magic UUID, version, timestamp, 20 skipped bytes), a table of strings
 * by id, then one root element, which it reads recursively with its nested children. Element and
 * attribute names are stored as string-table ids, so the table must be read before any element.
 * One BinaryAttributesMap is reused for every element and reset before each start callback.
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
import java.util.Date;
import java.util.UUID;

import org.apache.log4j.Logger;

class BinaryParser {
	ParsingHandler context;
	DataInput in;

	BinaryAttributesMap attributes = new BinaryAttributesMap();
	int version = -1;
	Date timestamp;
	StringDecodingTable stringTable;

    Logger log = Logger.getLogger("Serialization.BinaryParser");

	BinaryParser(InputStream stream, ParsingHandler context) {
		in = new BetterDataInputStream(stream);
		this.context = context;
	}

	public void parse() throws IOException, SerializationException {
		readHead();
		readStringTable();
		readElement();
	}

	private void readHead() throws IOException, SerializationException {
        log.trace("Reading head...");
		// The first 16 bytes form a UUID, high 64 bits then low, that must equal
		// BinaryWriter.MAGIC_NUMBER; any other input is rejected before anything else is read.
		long high = in.readLong();
		long low = in.readLong();
		UUID uuid = new UUID(high, low);
		if(!uuid.equals(BinaryWriter.MAGIC_NUMBER))
			throw new SerializationException(
			        "Data is not binary encoded serialized data. magic number is wrong.");
		
		// The version sets the string-table layout: versions below 2 have no per-string encoding
		// byte and always use readUTF.
		version = in.readInt();
		timestamp = new Date(in.readLong());
		// skipBytes may skip fewer bytes when the stream ends, so a count short of 20 means a
		// truncated header.
		int skipped = in.skipBytes(20);
		if(skipped != 20)
			throw new IOException("Unable to read header completely.");
        if (log.isDebugEnabled())
            log.debug("Read header, version=" + version + ", timestamp=" + timestamp);

    }

	private void readStringTable() throws IOException {
	    log.trace("Reading string table...");
        long start = System.currentTimeMillis();
        stringTable = new StringDecodingTable();
		int numStrings = in.readInt();
		for(int i = 0; i < numStrings; i++) {
			int id = in.readInt();

            // From version 2 on, each string carries an encoding byte
            byte enc = 0;
            if (version >= 2) {
                enc = in.readByte();
            }

            String string;
            // Encoding 0 uses readUTF, which carries an unsigned 16-bit length and so holds at
            // most 65535 encoded bytes. Encoding 1 uses a 4-byte length followed by standard UTF-8
            // bytes.
            if (enc == 0) {
                string = in.readUTF();
            } else if (enc == 1) {
                int len = in.readInt();
                byte[] bytes = readBytes(len);
                string = new String(bytes, "UTF-8");
            } else {
                throw new IOException("Unknown string encoding: " + enc);
            }

			stringTable.putString(id, string);
		}

		// Checked only when the JVM runs with assertions enabled.
		assert(stringTable.getStringCount() == numStrings);
		
		if (log.isDebugEnabled())
			log.debug(String.format("Read %d strings from string-table in %s.",
				    stringTable.getStringCount(), FormatUtil.formatDurationSince(start)));
            
	}

	/**
	 * Reads exactly len bytes in chunks of at most 8192. The result array grows only as bytes
	 * arrive instead of being allocated at len up front, and readFully throws EOFException if the
	 * stream ends early. Example: len 20000 is read as 8192, 8192 and 3616 bytes.
	 */
	private byte[] readBytes(int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid string length: " + len);
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void readElement() throws IOException, SerializationException {
		byte flags = in.readByte();
		// flags == 1 reference only
		// flags& 2 hasSubName
		// flags& 4 hasRef
		// flags& 8 hasAttributes
		// flags& 16 hasChildren
		// flags& 32 hasBody
		if(flags == 1) {
			int refId = in.readInt();
			context.onRef(refId);
		} else {
			int nameId = in.readInt();
			String name = stringTable.getString(nameId);
			String subName = null;
			// Example: flags 10 (2 | 8) means a sub-name and attributes follow, with no ref id, no
			// children and no body.
			if((flags & (1 << 1)) == (1 << 1)) {
				subName = stringTable.getString(in.readInt());
			}
			// -1 means the element carries no reference id.
			int refId = -1;
			if((flags & (1 << 2)) == (1 << 2)) {
				refId = in.readInt();
			}
			if (log.isTraceEnabled())
				log.trace(String.format("Starting element %s%s %s...", name, subName == null? "": ("-" + subName),
                        refId == -1? "": "refId=" + refId));

			// Attributes
            attributes.reset();
			// The map is reset just above even when this bit is clear, so the previous element's
			// attributes never carry over.
			if((flags & (1 << 3)) == (1 << 3)) {
				readAttributes();
			}
			// Start is reported before children and body are read, so nested elements arrive
			// between this element's start and end. Children reset the same attributes map, so the
			// handler must use the attributes during this call.
			context.onElementStart(name, subName, refId, attributes, null);
			
			// Children
			if((flags & (1 << 4)) == (1 << 4)) {
				// Each child is read recursively, so nesting depth is limited only by the thread's
				// stack.
				int childCount = in.readInt();
				for(int i = 0; i < childCount; i++)
					readElement();
			}

			// Body
			if((flags & (1 << 5)) == (1 << 5)) {
				// The body comes after the children, so the handler's body decoder is asked for
				// only once those children have ended.
				readBody(name, subName);
			}
			context.onElementEnd(name, subName, null);
		}
	}

	private void readAttributes() throws IOException {
		// The count is one unsigned byte, so an element holds at most 255 attributes.
		int attribCount = in.readUnsignedByte();
		for(int i = 0; i < attribCount; i++) {
			int nameId = in.readInt();
			String name = stringTable.getString(nameId);
			int type = in.readUnsignedByte();
			// The type byte indexes CodecType in declaration order; a value past the last constant
			// throws ArrayIndexOutOfBoundsException.
			CodecType typeCode = CodecType.values()[type];
			Decoder<?> decoder = Decoders.getDecoder(typeCode);
			// The decoder consumes its own bytes from the stream and gets the string table to
			// resolve string ids.
			Object value = decoder.binaryToObject(in, context, stringTable);
			attributes.putAttribute(name, value, decoder); 
		}
	}

	private void readBody(String elmName, String elmSubName) throws IOException {
		int bodyLen = in.readInt();
		// A negative length marks an absent body. A non-negative length only triggers decoding and
		// does not limit how many bytes the decoder reads.
		if (bodyLen >= 0) {
		    Decoder decoder = context.getBodyDecoder();
		    if (decoder != null) {
		        Object bodyObject = decoder.binaryToObject(in, context, stringTable);
		        context.onElementBody(elmName, elmSubName, bodyObject);
		    } else {
				throw new IOException(String.format(
					"Encountered element body in tag \"%s\", but no decoder available.", elmName));
			}
		}
	}
}
