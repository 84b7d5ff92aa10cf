/*
 * Decodes a java.awt.Point from either a delimited text body or a binary stream, and supplies the
 * matching delegate encoder for writing one back. getBodyDecoder returns the static DECODER, so
 * every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.PointDelegate;

import java.awt.Point;
import java.io.DataInput;
import java.io.IOException;

public class PointHandler extends AbstractBodyDecoderHandler {

	public PointHandler() {
		super("point");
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
		return new PointHandler();
	}

	public static Decoder<Point> DECODER = new AbstractDelimitedStringDecoder<Point>(2) {

		@Override
		protected Point arrayToObject(String[] array, DeserializationContext context) {
			// Integer.parseInt accepts only whole numbers, so a part such as "2.5" throws
			// NumberFormatException; for example, parts "3" and "4" give Point(3, 4).
			return new Point(Integer.parseInt(array[0]), Integer.parseInt(array[1]));
		}

		@Override
		public Point binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Arguments are evaluated left to right, so the first 4-byte int read becomes x and
			// the second becomes y.
			return new Point(input.readInt(), input.readInt());
		}

		@Override
		public Encoder createEncoder(Point object) {
			return new PointDelegate.PointEncoder(object);
		}
	};
}
