/*
 * Encodes a java.awt.Rectangle as four semicolon-joined integers or as four binary ints, in x, y,
 * width, height order in both forms. newEncoder wraps the rectangle by reference, so values are
 * read when an encode method runs rather than when the encoder is made.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Rectangle;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;

/**
 *  Delegate for serializing Rectangle objects to XML. 
 *
 */
public class RectangleDelegate extends AbstractEncoderDelegate<Rectangle> {
	public RectangleDelegate() {
		super("rect");
	}
	
	public Encoder newEncoder(Rectangle object) {
		return new RectangleEncoder(object);
	}
	
	public static class RectangleEncoder implements Encoder {
		Rectangle r;
		
		public RectangleEncoder(Rectangle r) {
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException {
			
			// Rectangle(1, 2, 30, 40) gives 1;2;30;40, and negative values keep their minus sign.
			out.write(Integer.toString(r.x));
			out.write(";");
			out.write(Integer.toString(r.y));
			out.write(";");
			out.write(Integer.toString(r.width));
			out.write(";");
			out.write(Integer.toString(r.height));
		}

		public void objectToBinary(DataOutput out,
				XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException {
			
			out.writeInt(r.x);
			out.writeInt(r.y);
			out.writeInt(r.width);
			out.writeInt(r.height);
		}

		/**
		 * Four writeInt calls of 4 bytes each make 16 bytes.
		 */
		public int getBinaryLength() {
			return 16;
		}
	}
}
