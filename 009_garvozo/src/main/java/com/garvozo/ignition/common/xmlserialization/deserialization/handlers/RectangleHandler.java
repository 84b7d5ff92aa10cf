/*
 * Decodes a java.awt.Rectangle from either a four-part delimited text body or a binary stream, and
 * supplies the matching delegate encoder for writing one back. getBodyDecoder returns the static
 * DECODER, so every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.RectangleDelegate;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

public class RectangleHandler extends AbstractBodyDecoderHandler {

	public RectangleHandler() {
		super("rect");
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
		return new RectangleHandler();
	}

	public static Decoder<Rectangle> DECODER = new AbstractDelimitedStringDecoder<Rectangle>(4) {

		@Override
		protected Rectangle arrayToObject(String[] array, DeserializationContext context) {
			// Indices 0 to 3 become x, y, width and height; Integer.parseInt rejects fractional
			// parts such as "1.5" with NumberFormatException.
			return new Rectangle(Integer.parseInt(array[0]),
									   Integer.parseInt(array[1]),
									   Integer.parseInt(array[2]),
									   Integer.parseInt(array[3]));
		}

		@Override
		public Rectangle binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Arguments are evaluated left to right, so 16 bytes of ints arrive as x, y, width and
			// height, in that order.
			return new Rectangle(input.readInt(), input.readInt(), input.readInt(), input.readInt());
		}

		@Override
		public Encoder createEncoder(Rectangle object) {
			return new RectangleDelegate.RectangleEncoder(object);
		}
	};
}
