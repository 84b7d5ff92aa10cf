/*
 * Encodes an AWT Cursor as the leaf element cursor, keeping only its integer type, written as
 * decimal text or as one binary int.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Cursor;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class CursorDelegate extends AbstractEncoderDelegate<Cursor>
{
	public CursorDelegate()
	{
		super("cursor");
	}

	public Encoder newEncoder(Cursor object)
	{
		return new CursorEncoder(object);
	}
	
	public static class CursorEncoder implements Encoder
	{
		Cursor cursor;
		
		public CursorEncoder(Cursor cursor)
		{
			this.cursor = cursor;
		}

		public void objectToString(Writer out,XMLSerializationContext context)
				throws IOException
		{
			// Only getType() is kept, so a custom cursor's image and hotspot are not stored.
			out.write(Integer.toString(cursor.getType()));
		}

		public void objectToBinary(DataOutput out,XMLSerializationContext context, StringEncodingTable table)
				throws IOException
		{
			out.writeInt(cursor.getType());
		}

		public int getBinaryLength()
		{
			// One 4-byte int, matching objectToBinary.
			return 4;
		}		
	}
}
