/*
 * Decodes a Point2D.Double from either a delimited text body or a binary stream, and supplies the
 * matching delegate encoder for writing one back. getBodyDecoder returns the static DECODER, so
 * every instance and clone of this handler uses one decoder object.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.serialization.delegates.Point2DDoubleDelegate;

import java.awt.geom.Point2D;
import java.io.DataInput;
import java.io.IOException;

public class Point2DDoubleHandler extends AbstractBodyDecoderHandler {

	public Point2DDoubleHandler() {
		super("p2dd");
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
		return new Point2DDoubleHandler();
	}

	public static Decoder<Point2D.Double> DECODER = new AbstractDelimitedStringDecoder<Point2D.Double>(2) {

		@Override
		protected Point2D.Double arrayToObject(String[] array, DeserializationContext context) {
			// Reads only indices 0 and 1, matching the count of 2 given to the superclass; text
			// that Double.parseDouble rejects throws NumberFormatException.
			return new Point2D.Double(Double.parseDouble(array[0]), Double.parseDouble(array[1]));
		}

		@Override
		public Point2D.Double binaryToObject(DataInput input,
											 DeserializationContext context,
											 StringDecodingTable stringTable) throws IOException {

			// Java evaluates arguments left to right, so the first 8-byte double read becomes x
			// and the second becomes y.
			return new Point2D.Double(input.readDouble(), input.readDouble());
		}

		@Override
		public Encoder createEncoder(Point2D.Double object) {
			return new Point2DDoubleDelegate.Point2DDoubleEncoder(object);
		}
	};
}
