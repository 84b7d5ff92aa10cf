/*
 * Decodes arrays of primitive, boxed, Date or Color elements, with one handler per type code. The
 * constructor turns the code into an element name. At each element start, the "len" attribute
 * sizes a new ArrayDecoder built from an element decoder and a component class. The decoder's
 * array becomes the handler's object, and the same decoder then serves as the body decoder. As a
 * result, getBodyDecoder depends on startElement having run first.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.ArrayDecoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.awt.Color;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PrimitiveArrayHandler extends AbstractBodyDecoderHandler {

	// primitive arrays //
	public static final int TYPE_FIRST = 0; // marker
	/**
	 * Codes 0 to 6 select primitive component types and codes 7 to 15 select boxed or object
	 * types; TYPE_FIRST and TYPE_LAST bound this contiguous range.
	 */
	public static final int TYPE_PBYTE = 0;
	public static final int TYPE_PSHORT = 1;
	public static final int TYPE_PINT = 2;
	public static final int TYPE_PLONG = 3;
	public static final int TYPE_PFLOAT = 4;
	public static final int TYPE_PDOUBLE = 5;
	public static final int TYPE_PBOOL = 6;

	// object arrays //
	public static final int TYPE_DATE = 7;
	public static final int TYPE_COLOR = 8;
	public static final int TYPE_BYTE = 9;
	public static final int TYPE_SHORT = 10;
	public static final int TYPE_INT = 11;
	public static final int TYPE_LONG = 12;
	public static final int TYPE_FLOAT = 13;
	public static final int TYPE_DOUBLE = 14;
	public static final int TYPE_BOOL = 15;
	public static final int TYPE_LAST = TYPE_BOOL;

	/**
	 * Holds a name for every code from 0 to 15; the constructor appends "_arr" to it to form the
	 * element name, so TYPE_PINT (2) gives "pint_arr".
	 */
	private static Map<Integer, String> names = new HashMap<Integer, String>();

	static {
		names.put(TYPE_BYTE, "byt");
		names.put(TYPE_SHORT, "shrt");
		names.put(TYPE_INT, "int");
		names.put(TYPE_LONG, "lng");
		names.put(TYPE_FLOAT, "flt");
		names.put(TYPE_DOUBLE, "dbl");
		names.put(TYPE_BOOL, "bool");

		names.put(TYPE_DATE, "date");
		names.put(TYPE_COLOR, "clr");

		names.put(TYPE_PBYTE, "pbyt");
		names.put(TYPE_PSHORT, "pshrt");
		names.put(TYPE_PINT, "pint");
		names.put(TYPE_PLONG, "plng");
		names.put(TYPE_PFLOAT, "pflt");
		names.put(TYPE_PDOUBLE, "pdbl");
		names.put(TYPE_PBOOL, "pbool");
	}

	/**
	 * Fixed at construction and copied by clone; it selects the switch branch in startElement.
	 */
	protected int type;
	/**
	 * Replaced on each startElement call and left null until the first call.
	 */
	protected ArrayDecoder decoder;

	public PrimitiveArrayHandler(int type) {
		// For a code with no entry, names.get returns null and string concatenation makes the name
		// "null_arr".
		super(names.get(type) + "_arr");
		this.type = type;
	}

	@Override
	public boolean supportsNestedElements() {
		return true;
	}

	@Override
	public DeserializationHandler clone() {
		// Copies only the type code; the new handler builds its own decoder in its own
		// startElement.
		return new PrimitiveArrayHandler(type);
	}

	@Override
	public void startElement(String name, AttributesMap attributes, DeserializationContext context) throws Exception {
		super.startElement(name, attributes, context);
		int len = attributes.getInt("len");
		// A length of zero passes this check and yields an empty array; only negative lengths are
		// rejected, before any decoder is built.
		if (len < 0) {
			throw new IllegalArgumentException("Invalid array length: " + len);
		}

		// Boxed and primitive codes share one element decoder and differ only in the component
		// class; for example, TYPE_INT uses Integer.class while TYPE_PINT uses int.class.
		switch (type) {
			case TYPE_BYTE:
				decoder = new ArrayDecoder(Decoders.BYTE_DECODER, Byte.class, len);
				break;
			case TYPE_SHORT:
				decoder = new ArrayDecoder(Decoders.SHORT_DECODER, Short.class, len);
				break;
			case TYPE_INT:
				decoder = new ArrayDecoder(Decoders.INT_DECODER, Integer.class, len);
				break;
			case TYPE_LONG:
				decoder = new ArrayDecoder(Decoders.LONG_DECODER, Long.class, len);
				break;
			case TYPE_FLOAT:
				decoder = new ArrayDecoder(Decoders.FLOAT_DECODER, Float.class, len);
				break;
			case TYPE_DOUBLE:
				decoder = new ArrayDecoder(Decoders.DOUBLE_DECODER, Double.class, len);
				break;
			case TYPE_BOOL:
				decoder = new ArrayDecoder(Decoders.BOOLEAN_DECODER, Boolean.class, len);
				break;

			case TYPE_DATE:
				decoder = new ArrayDecoder(Decoders.DATE_DECODER, Date.class, len);
				break;
			case TYPE_COLOR:
				decoder = new ArrayDecoder(Decoders.COLOR_DECODER, Color.class, len);
				break;

			case TYPE_PBYTE:
				decoder = new ArrayDecoder(Decoders.BYTE_DECODER, byte.class, len);
				break;
			case TYPE_PSHORT:
				decoder = new ArrayDecoder(Decoders.SHORT_DECODER, short.class, len);
				break;
			case TYPE_PINT:
				decoder = new ArrayDecoder(Decoders.INT_DECODER, int.class, len);
				break;
			case TYPE_PLONG:
				decoder = new ArrayDecoder(Decoders.LONG_DECODER, long.class, len);
				break;
			case TYPE_PFLOAT:
				decoder = new ArrayDecoder(Decoders.FLOAT_DECODER, float.class, len);
				break;
			case TYPE_PDOUBLE:
				decoder = new ArrayDecoder(Decoders.DOUBLE_DECODER, double.class, len);
				break;
			case TYPE_PBOOL:
				decoder = new ArrayDecoder(Decoders.BOOLEAN_DECODER, boolean.class, len);
				break;
		}
		// A code outside 0 to 15 matches no case, so decoder stays null; this assert checks that
		// only when assertions are enabled, and otherwise the getArray call throws
		// NullPointerException.
		assert decoder != null;
		// The array is set as the handler's object at element start rather than after the body.
		setObject(decoder.getArray());
	}

	@Override
	public Decoder<?> getBodyDecoder() {
		// Returns the decoder built by the latest startElement call, so it is null if called
		// before any element has started.
		return decoder;
	}
}
