/*
 * Encodes a byte array as the leaf element gzbarr. The XML form is Base64 text, and the binary
 * form is a length-prefixed copy of the raw bytes.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class ByteArrayDelegate extends AbstractEncoderDelegate<byte[]>
{
	public ByteArrayDelegate()
	{
		super("gzbarr");
	}

	public Encoder newEncoder(byte[] object)
	{
		return new ByteArrayEncoder(object);
	}
	
	public static class ByteArrayEncoder implements Encoder
	{
		/**
		 * The array is held by reference, so changes made to it before writing show up in the
		 * output.
		 */
		byte[] bytes;
		
		public ByteArrayEncoder(byte[] bytes)
		{
			this.bytes = bytes;
		}

		public void objectToString(Writer out,XMLSerializationContext context)
				throws IOException
		{
			// 2 is the Base64 encoding option flag
			out.write(Base64.encodeBytes(bytes,2));

		}

		public void objectToBinary(DataOutput out,XMLSerializationContext context,
			StringEncodingTable stringTable) throws IOException
		{
			// An int length comes before the bytes so a reader knows how many to take; an empty
			// array writes only a 4-byte zero.
			out.writeInt(bytes.length);
			out.write(bytes);
		}

		public int getBinaryLength()
		{
			// Matches objectToBinary: 4 bytes for the length plus one per byte, e.g. 10 bytes give
			// 14.
			return 4 + bytes.length;
		}		
	}
}
