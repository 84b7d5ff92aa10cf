/*
 * Writes a RoundRectangle2D.Float as six semicolon-joined strings or six 4-byte floats, in the
 * order x, y, width, height, arcwidth, archeight. The encoder keeps a reference to the shape and
 * reads its fields only when one of the encode methods is called.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.RoundRectangle2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

/**
 *  Delegate for serializing RoundRectangle2D.Float objects to XML. 
 *
 */
public class RoundRectangle2DFloatDelegate extends AbstractEncoderDelegate<RoundRectangle2D.Float> {
	public RoundRectangle2DFloatDelegate() {
		super("rndrect2df");
	}
	
	public Encoder newEncoder(RoundRectangle2D.Float object) {
		return new RoundRectangle2DFloatEncoder(object);
	}
	
	public static class RoundRectangle2DFloatEncoder implements Encoder {
		RoundRectangle2D.Float r;
		
		public RoundRectangle2DFloatEncoder(RoundRectangle2D.Float r) {
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException {
			
			// Float.toString switches to exponent form for large or tiny values, so a width of
			// 1e10f is written as 1.0E10 rather than as plain digits.
			out.write(Float.toString(r.x));
			out.write(";");
			out.write(Float.toString(r.y));
			out.write(";");
			out.write(Float.toString(r.width));
			out.write(";");
			out.write(Float.toString(r.height));
			out.write(";");
			out.write(Float.toString(r.arcwidth));
			out.write(";");
			out.write(Float.toString(r.archeight));
		}

		public void objectToBinary(DataOutput out,
				XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException {
			
			out.writeFloat(r.x);
			out.writeFloat(r.y);
			out.writeFloat(r.width);
			out.writeFloat(r.height);
			out.writeFloat(r.arcwidth);
			out.writeFloat(r.archeight);
		}

		/**
		 * Six floats of 4 bytes each make 24 bytes, half of the 48 used by the double version.
		 */
		public int getBinaryLength() {
			return 24;
		}
	}
}
