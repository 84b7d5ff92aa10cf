/*
 * Writes a RoundRectangle2D.Double as six semicolon-joined decimal strings or six doubles, in the
 * order x, y, width, height, arcwidth, archeight. The encoder holds the shape by reference, so
 * both forms reflect its fields at the moment of encoding. Both methods use the same field order.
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
 *  Delegate for serializing RoundRectangle2D.Double objects to XML. 
 *
 */
public class RoundRectangle2DDoubleDelegate extends AbstractEncoderDelegate<RoundRectangle2D.Double> {
	public RoundRectangle2DDoubleDelegate() {
		super("rndrect2dd");
	}
	
	public Encoder newEncoder(RoundRectangle2D.Double object) {
		return new RoundRectangle2DDoubleEncoder(object);
	}
	
	public static class RoundRectangle2DDoubleEncoder implements Encoder {
		RoundRectangle2D.Double r;
		
		public RoundRectangle2DDoubleEncoder(RoundRectangle2D.Double r) {
			this.r = r;
		}

		public void objectToString(Writer out, XMLSerializationContext context)
				throws IOException {
			
			// A 10 by 5 shape at the origin with 2 by 2 corner arcs gives
			// 0.0;0.0;10.0;5.0;2.0;2.0.
			out.write(Double.toString(r.x));
			out.write(";");
			out.write(Double.toString(r.y));
			out.write(";");
			out.write(Double.toString(r.width));
			out.write(";");
			out.write(Double.toString(r.height));
			out.write(";");
			out.write(Double.toString(r.arcwidth));
			out.write(";");
			out.write(Double.toString(r.archeight));
		}

		public void objectToBinary(DataOutput out,
				XMLSerializationContext context, StringEncodingTable stringTable)
				throws IOException {
			
			out.writeDouble(r.x);
			out.writeDouble(r.y);
			out.writeDouble(r.width);
			out.writeDouble(r.height);
			out.writeDouble(r.arcwidth);
			out.writeDouble(r.archeight);
		}

		/**
		 * Six writeDouble calls of 8 bytes each make 48, so adding or dropping a field means
		 * changing this value.
		 */
		public int getBinaryLength() {
			return 48;
		}
	}
}
