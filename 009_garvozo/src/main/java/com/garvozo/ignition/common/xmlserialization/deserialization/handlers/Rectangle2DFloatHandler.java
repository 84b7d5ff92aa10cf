/*
 * Decodes a Rectangle2D.Float from either a four-part delimited text body or a binary stream, and
 * supplies the matching delegate encoder for writing one back. getBodyDecoder returns the static
 * DECODER, so every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Rectangle2DFloatDelegate;

import java.awt.geom.Rectangle2D;
import java.io.DataInput;
import java.io.IOException;

public class Rectangle2DFloatHandler extends AbstractBodyDecoderHandler {

	public Rectangle2DFloatHandler() {
		super("r2df");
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
		return new Rectangle2DFloatHandler();
	}

	public static Decoder<Rectangle2D.Float> DECODER = new AbstractDelimitedStringDecoder<Rectangle2D.Float>(4) {

		@Override
		protected Rectangle2D.Float arrayToObject(String[] array, DeserializationContext context) {
			// Indices 0 to 3 become x, y, width and height in that order, matching the count of 4
			// given to the superclass; for example, parts 0, 0, 5.5 and 2 give a 5.5 by 2
			// rectangle at the origin.
			return new Rectangle2D.Float(Float.parseFloat(array[0]),
										  Float.parseFloat(array[1]),
										  Float.parseFloat(array[2]),
										  Float.parseFloat(array[3]));
		}

		@Override
		public Rectangle2D.Float binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Arguments are evaluated left to right, so 16 bytes arrive as x, y, width and height,
			// in that order.
			return new Rectangle2D.Float(input.readFloat(), input.readFloat(), input.readFloat(), input.readFloat());
		}

		@Override
		public Encoder createEncoder(Rectangle2D.Float object) {
			return new Rectangle2DFloatDelegate.Rectangle2DFloatEncoder(object);
		}
	};
}
