/*
 * Encodes a Dimension as the leaf element dim, holding its width and height as semicolon-separated
 * text or as two binary ints.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Dimension;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class DimensionDelegate extends AbstractEncoderDelegate<Dimension>
{

	public DimensionDelegate()
	{
		super("dim");
	}

	public Encoder newEncoder(Dimension object)
	{
		return new DimensionEncoder(object);
	}
	
	public static class DimensionEncoder implements Encoder
	{
		Dimension dim;
		
		public DimensionEncoder(Dimension dim)
		{
			this.dim = dim;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException
		{
			out.write(Integer.toString(dim.width));
			// The text is width;height, e.g. 640 by 480 gives "640;480".
			out.write(";");
			out.write(Integer.toString(dim.height));			
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException
		{
			// Width is written before height, and a reader must take them in the same order.
			out.writeInt(dim.width);
			out.writeInt(dim.height);
		}

		public int getBinaryLength()
		{
			// Two 4-byte ints, matching objectToBinary.
			return 8;
		}		
	}
}
