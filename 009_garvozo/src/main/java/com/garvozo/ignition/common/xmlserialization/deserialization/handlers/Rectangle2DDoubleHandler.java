/*
 * Decodes a Rectangle2D.Double from either a four-part delimited text body or a binary stream, and
 * supplies the matching delegate encoder for writing one back. getBodyDecoder returns the static
 * DECODER, so every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Rectangle2DDoubleDelegate;

import java.awt.geom.Rectangle2D;
import java.io.DataInput;
import java.io.IOException;

public class Rectangle2DDoubleHandler extends AbstractBodyDecoderHandler {

	public Rectangle2DDoubleHandler() {
		super("r2dd");
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		return DECODER;
	}

	@Override
	public boolean supportsNestedElements() {
		return true;
	}

	@Override
	public DeserializationHandler clone() {
		// Builds a fresh handler through the constructor rather than copying this one; the clone
		// still shares DECODER.
		return new Rectangle2DDoubleHandler();
	}

	public static Decoder<Rectangle2D.Double> DECODER = new AbstractDelimitedStringDecoder<Rectangle2D.Double>(4) {

		@Override
		protected Rectangle2D.Double arrayToObject(String[] array, DeserializationContext context) {
			// Indices 0 to 3 become x, y, width and height in that order, matching the count of 4
			// given to the superclass; for example, parts 1, 2, 10 and 20 give a 10 by 20
			// rectangle at (1, 2).
			return new Rectangle2D.Double(Double.parseDouble(array[0]),
										  Double.parseDouble(array[1]),
										  Double.parseDouble(array[2]),
										  Double.parseDouble(array[3]));
		}

		@Override
		public Rectangle2D.Double binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Arguments are evaluated left to right, so 32 bytes arrive as x, y, width and height,
			// in that order.
			return new Rectangle2D.Double(input.readDouble(), input.readDouble(), input.readDouble(), input.readDouble());
		}

		@Override
		public Encoder createEncoder(Rectangle2D.Double object) {
			return new Rectangle2DDoubleDelegate.Rectangle2DDoubleEncoder(object);
		}
	};
}
