/*
 * Decodes a Point2D.Float from either a delimited text body or a binary stream, and supplies the
 * matching delegate encoder for writing one back. getBodyDecoder returns the static DECODER, so
 * every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Point2DFloatDelegate;

import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.IOException;

public class Point2DFloatHandler extends AbstractBodyDecoderHandler {

	public Point2DFloatHandler() {
		super("p2df");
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
		return new Point2DFloatHandler();
	}

	public static Decoder<Point2D.Float> DECODER = new AbstractDelimitedStringDecoder<Point2D.Float>(2) {

		@Override
		protected Point2D.Float arrayToObject(String[] array, DeserializationContext context) {
			// Reads only indices 0 and 1, matching the count of 2 given to the superclass; text
			// that Float.parseFloat rejects throws NumberFormatException.
			return new Point2D.Float(Float.parseFloat(array[0]), Float.parseFloat(array[1]));
		}

		@Override
		public Point2D.Float binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Arguments are evaluated left to right, so the first 4-byte float read becomes x and
			// the second becomes y.
			return new Point2D.Float(input.readFloat(), input.readFloat());
		}

		@Override
		public Encoder createEncoder(Point2D.Float object) {
			return new Point2DFloatDelegate.Point2DFloatEncoder(object);
		}
	};
}
