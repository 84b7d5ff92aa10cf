/*
 * Turns a Rectangle2D.Float into either semicolon-separated text or four raw floats. newEncoder
 * wraps the rectangle in an encoder that keeps only a reference, so both output forms read x, y,
 * width and height when encoding runs, always in that order.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.geom.Rectangle2D;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

/**
 *  Delegate for serializing Rectangle2D.Float objects to XML. 
 *
 */
public class Rectangle2DFloatDelegate extends AbstractEncoderDelegate<Rectangle2D.Float> {
	public Rectangle2DFloatDelegate() {
		super("r2df");
	}
	
	public Encoder newEncoder(Rectangle2D.Float object) {
		return new Rectangle2DFloatEncoder(object);
	}
	
	public static class Rectangle2DFloatEncoder implements Encoder {
		Rectangle2D.Float r;
		
		public Rectangle2DFloatEncoder(Rectangle2D.Float r) {
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException {
			
			// A 10 by 5 rectangle at the origin gives 0.0;0.0;10.0;5.0, with no separator after
			// height.
			out.write(Float.toString(r.x));
			out.write(";");
			out.write(Float.toString(r.y));
			out.write(";");
			out.write(Float.toString(r.width));
			out.write(";");
			out.write(Float.toString(r.height));
		}

		public void objectToBinary(DataOutput out,
				XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException {
			
			out.writeFloat(r.x);
			out.writeFloat(r.y);
			out.writeFloat(r.width);
			out.writeFloat(r.height);
		}

		/**
		 * Four writeFloat calls of 4 bytes each make 16, so this must change whenever
		 * objectToBinary writes a different number of fields.
		 */
		public int getBinaryLength() {
			return 16;
		}
	}
}
