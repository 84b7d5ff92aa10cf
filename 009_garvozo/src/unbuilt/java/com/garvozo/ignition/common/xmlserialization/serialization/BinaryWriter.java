/*
 * Writes an Element tree in a binary layout: a fixed header, then a table of strings with integer
 * ids, then the encoded elements. Elements are encoded first into an in-memory buffer, because
 * that pass is what asks stringTable for the ids of names, sub-names and attributes. Only after it
 * finishes is the table complete, so it is written ahead of the buffered element bytes. Each
 * element begins with a flag byte saying which optional fields follow it.
 */
package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.util.Arrays;

public class BinaryWriter implements SerializationWriter {
	
	public static final UUID MAGIC_NUMBER = UUID.fromString("98298faa-43f7-4a4f-b28d-ca3c4896afc9");
	public static final int VERSION = 2;
	
	/**
	 * Flag bits of each element's leading byte; for example an element with a sub-name and
	 * children writes 0b10 | 0b010000 = 18.
	 */
	public static final byte REF_ELM_FLG 		= 0b01;
	public static final byte HAS_SUBNAME_FLG 	= 0b10;
	public static final byte HAS_REF_FLG		= 0b0100;
	public static final byte HAS_ATTRIB_FLG 	= 0b01000;
	public static final byte HAS_CHILDREN_FLG 	= 0b010000;
	public static final byte HAS_BODY_FLG 		= 0b0100000;
	
	/**
	 * out receives the final stream; eOut writes into eOutBytes, which holds the element bytes
	 * until the string table is known.
	 */
	DataOutputStream out;
	ByteArrayOutputStream eOutBytes;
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
		writeElement0(context,baseElement);
		// Flush so no bytes are left in eOut before the buffer is copied; the header and string
		// table must reach out before the element bytes.
		eOut.flush();
		writeHead();
		writeStringTable();
		eOutBytes.writeTo(out);
	}

	/**
	 * The header is 48 bytes: two longs of the magic UUID, the version int, the write time in
	 * milliseconds and 20 zero bytes.
	 */
	private void writeHead() throws IOException {
		out.writeLong(MAGIC_NUMBER.getMostSignificantBits());
		out.writeLong(MAGIC_NUMBER.getLeastSignificantBits());
		
		out.writeInt(VERSION);
		out.writeLong(System.currentTimeMillis());
		// empty metadata
		byte[] reserved = new byte[20];
		Arrays.fill(reserved, (byte)0);
		out.write(reserved);
	}

	private void writeStringTable() throws IOException {
		Map<String,Integer> table = stringTable.getTable();
		out.writeInt(table.size());
		for(Map.Entry<String, Integer> entry : table.entrySet()) {
			int id = entry.getValue();
			String string = entry.getKey();

			// Each entry is the id, a marker byte, then the string; marker 0 means writeUTF and
			// marker 1 means an int byte count followed by UTF-8 bytes.
			out.writeInt(id);
			// short strings fit writeUTF's 64K byte limit even at 3 bytes per char
			if(string.length() < (int)((2 << 15) / 3)) {
				out.writeByte(0);
				out.writeUTF(string);
			} else {
				out.writeByte(1);
				byte[] bytes = string.getBytes("UTF-8");
				out.writeInt(bytes.length);
				out.write(bytes);
			}
		}
		
	}

	private void writeElement0(XMLSerializationContext context, Element elm) throws IOException {
		String name = elm.getName();
		// An element named "ref" is written as just the flag byte and the int held by its body,
		// which must be an IntEncoder.
		if("ref".equals(name)) {
			eOut.writeByte(REF_ELM_FLG);
			Encoders.IntEncoder encoder = (Encoders.IntEncoder)elm.getBody();
			eOut.writeInt(encoder.getValue());
		} else {
			String subName = elm.getSubName();
			// A ref id of -1 means the element has none, so neither the flag nor the field is
			// written.
			int refId = context.getRefForElement(elm);
			List<Element.Attribute> attributes = elm.getAttributes();
			int attrLength = attributes != null ? attributes.size() : 0;
			List<Element> children = elm.getChildren();
			int childLength = children != null ? children.size() : 0;
			Encoder body = elm.getBody();

			byte elmFlags = 0;

			if(subName != null)
				elmFlags |= HAS_SUBNAME_FLG;
			if(refId != -1)
				elmFlags |= HAS_REF_FLG;
			if(attrLength > 0)
				elmFlags |= HAS_ATTRIB_FLG;
			// An element holds either children or a body, not both; the asserts check this when
			// assertions are enabled.
			if(childLength > 0) {
				assert body == null;

				elmFlags |= HAS_CHILDREN_FLG;
			}
			if(body != null) {
				assert childLength == 0;

				elmFlags |= HAS_BODY_FLG;
			}
			
			// Fields follow the flag byte in a fixed order: name id, sub-name id, ref id,
			// attributes, children, body, each optional one only when its flag is set.
			eOut.writeByte(elmFlags);

			int nameId = stringTable.getStringId(elm.getName());
			assert(nameId >= 0);
			eOut.writeInt(nameId);

			if(subName != null) {
				eOut.writeInt(stringTable.getStringId(subName));
			}
			if(refId != -1) {
				eOut.writeInt(refId);
			}
			if(attrLength > 0) {
				eOut.writeByte(attrLength);
				for(int i = 0; i < attrLength; ++i) {
					Element.Attribute attr = attributes.get(i);
					eOut.writeInt(stringTable.getStringId(attr.getName()));
					// Each attribute value is preceded by its codec type byte and then encodes
					// itself into eOut.
					eOut.writeByte(attr.getValue().getCodecType());
					attr.getValue().objectToBinary(eOut, context,stringTable);
				}
			}
			if(childLength > 0) {
				// The child count comes first, then each child is written in full, depth-first,
				// before the next.
				eOut.writeInt(childLength);
				for(int i = 0; i < childLength; ++i) {
					Element child = children.get(i);
					writeElement0(context, child);
				}
			}
			if(body != null) {
				// The reported length is written before the body, so the bytes the encoder
				// actually adds to the buffer are measured and must match it, or
				// IllegalArgumentException is thrown.
				int len = body.getBinaryLength();
				eOut.writeInt(len);
				int startSize = eOutBytes.size();
				body.objectToBinary(eOut, context, stringTable);
				int endSize = eOutBytes.size();
				if(endSize - startSize != len) {
					throw new IllegalArgumentException(String.format("Encoder %s misreported its binary size. (%d != %d)",body.getClass().getSimpleName(),endSize - startSize, len));
				}
			}
		}
	}


}
