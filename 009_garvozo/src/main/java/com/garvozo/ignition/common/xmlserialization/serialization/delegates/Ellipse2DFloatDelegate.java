/*
 * Encodes an Ellipse2D.Float by its bounding box as the leaf element e2df. It writes x, y, width
 * and height in that order, either as semicolon-separated text or as four binary floats.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Ellipse2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class Ellipse2DFloatDelegate extends AbstractEncoderDelegate<Ellipse2D.Float>
{

	public Ellipse2DFloatDelegate()
	{
		super("e2df");
	}

	public Encoder newEncoder(Ellipse2D.Float object)
	{
		return new Ellipse2DFloatEncoder(object);
	}
	
	public static class Ellipse2DFloatEncoder implements Encoder
	{
		Ellipse2D.Float r;
		
		public Ellipse2DFloatEncoder(Ellipse2D.Float r)
		{
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException
		{
			// Float.toString keeps a decimal point, e.g. "1.0;2.5;10.0;4.0", and switches to E
			// notation for very large or very small values.
			out.write(Float.toString(r.x));
			out.write(";");
			out.write(Float.toString(r.y));
			out.write(";");						
			out.write(Float.toString(r.width));
			out.write(";");						
			out.write(Float.toString(r.height));			
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException
		{
			// Same field order as the text form; each writeFloat takes 4 bytes, giving the 16 that
			// getBinaryLength reports.
			out.writeFloat(r.x);
			out.writeFloat(r.y);
			out.writeFloat(r.width);
			out.writeFloat(r.height);
		}

		public int getBinaryLength()
		{
			// four floats
			return 4 * 4;
		}		
	}
	
}
