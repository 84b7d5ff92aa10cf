/*
 * Encodes an Ellipse2D.Double by its bounding box as the leaf element e2dd. It writes x, y, width
 * and height in that order, either as semicolon-separated text or as four binary doubles.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Ellipse2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

public class Ellipse2DDoubleDelegate extends AbstractEncoderDelegate<Ellipse2D.Double>
{

	public Ellipse2DDoubleDelegate()
	{
		super("e2dd");
	}

	public Encoder newEncoder(Ellipse2D.Double object)
	{
		return new Ellipse2DDoubleEncoder(object);
	}
	
	public static class Ellipse2DDoubleEncoder implements Encoder
	{
		Ellipse2D.Double r;
		
		public Ellipse2DDoubleEncoder(Ellipse2D.Double r)
		{
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException
		{
			// Double.toString keeps a decimal point, e.g. "1.0;2.5;10.0;4.0", and switches to E
			// notation for very large or very small values.
			out.write(Double.toString(r.x));
			out.write(";");
			out.write(Double.toString(r.y));
			out.write(";");						
			out.write(Double.toString(r.width));
			out.write(";");						
			out.write(Double.toString(r.height));			
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException
		{
			// Same field order as the text form; each writeDouble takes 8 bytes, which is what
			// getBinaryLength counts.
			out.writeDouble(r.x);
			out.writeDouble(r.y);
			out.writeDouble(r.width);
			out.writeDouble(r.height);
		}

		public int getBinaryLength()
		{
			// four doubles
			return 4 * 8;
		}		
	}	

}
