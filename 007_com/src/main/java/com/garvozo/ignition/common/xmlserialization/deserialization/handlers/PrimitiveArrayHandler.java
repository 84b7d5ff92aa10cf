/*
 * Decodes an element holding a fixed-length array of primitives, their wrapper types, dates,
 * colors or quality codes. Each instance serves one type code, which picks both the element name
 * and the element decoder; clone makes a fresh instance for the same code. When an element opens,
 * its len attribute sizes a new ArrayDecoder. That decoder's array is set as the result at once,
 * and the same decoder is then returned to read the element's body.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.model.values.QualityCode;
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

/**
 * Handles parsing of arrays of primitives, their wrappers, dates, colors and quality codes.
 */
public class PrimitiveArrayHandler extends AbstractBodyDecoderHandler {
	/**
	 * Type codes run from TYPE_FIRST to TYPE_LAST; primitive kinds take 0 to 6 and wrapper kinds 9
	 * to 15, so each wrapper code is its primitive code plus 9 (TYPE_PINT is 2, TYPE_INT is 11).
	 */
	public static final int TYPE_FIRST= 0;
	public static final int TYPE_PBYTE= 0;
	public static final int TYPE_PSHORT=1;
	public static final int TYPE_PINT=  2;
	public static final int TYPE_PLONG= 3;
	public static final int TYPE_PFLOAT=4;
	public static final int TYPE_PDOUBLE=5;
	public static final int TYPE_PBOOL=	6;
	public static final int TYPE_DATE=  7;
	public static final int TYPE_COLOR=  8;
	public static final int TYPE_BYTE=   9;
	public static final int TYPE_SHORT= 10;
	public static final int TYPE_INT = 11;
	public static final int TYPE_LONG = 12;
	public static final int TYPE_FLOAT = 13;
	public static final int TYPE_DOUBLE = 14;
	public static final int TYPE_BOOL = 15;
    public static final int TYPE_QUALITY_CODE = 16;
	
	public static final int TYPE_LAST = TYPE_QUALITY_CODE;
	
	/**
	 * Short name for each type code; the element name is this plus "_arr", so TYPE_PINT gives
	 * pint_arr and TYPE_QUALITY_CODE gives qc_arr.
	 */
	private static Map<Integer,String> names = new HashMap<Integer,String>();
	
	static {
		names.put(TYPE_BYTE,"byt");
		names.put(TYPE_SHORT,"shrt");
		names.put(TYPE_INT,"int");
		names.put(TYPE_LONG,"lng");
		names.put(TYPE_FLOAT,"flt");
		names.put(TYPE_DOUBLE,"dbl");
		names.put(TYPE_BOOL,"bool");
		names.put(TYPE_DATE, "date");
        names.put(TYPE_COLOR, "clr");
		
		names.put(TYPE_PBYTE,"pbyt");
		names.put(TYPE_PSHORT,"pshrt");
		names.put(TYPE_PINT,"pint");
		names.put(TYPE_PLONG,"plng");
		names.put(TYPE_PFLOAT,"pflt");
		names.put(TYPE_PDOUBLE,"pdbl");
		names.put(TYPE_PBOOL,"pbool");
        names.put(TYPE_QUALITY_CODE,"qc");
	}
	
	protected final int type;
	/**
	 * Replaced on every startElement, so each element gets its own decoder sized to its own len
	 * attribute.
	 */
	protected ArrayDecoder decoder;
	
	/**
	 * The type should be one of the codes above; any other value has no entry in names and no case
	 * in startElement.
	 */
	public PrimitiveArrayHandler(int type) {
		super( names.get(type) + "_arr");
		this.type = type;
	}
	
	public boolean supportsNestedElements() {
		return true;
	}

	public DeserializationHandler clone() {
		return new PrimitiveArrayHandler(type);
	}
	
	public void startElement(String name, AttributesMap attributes,DeserializationContext context) throws Exception {
		super.startElement(name, attributes,context);
		int len = attributes.getInt("len");
		
		// Paired cases share an element decoder and differ only in the component class passed in,
		// so TYPE_PINT and TYPE_INT both use INT_DECODER, with int.class and Integer.class.
		switch(type) {
		case TYPE_PBYTE:  decoder = new ArrayDecoder(Decoders.BYTE_DECODER,  byte.class,len);    break;
		case TYPE_PSHORT: decoder = new ArrayDecoder(Decoders.SHORT_DECODER, short.class,len);   break;
		case TYPE_PINT:   decoder = new ArrayDecoder(Decoders.INT_DECODER,   int.class,len);     break;
		case TYPE_PLONG:  decoder = new ArrayDecoder(Decoders.LONG_DECODER,  long.class,len);    break;
		case TYPE_PFLOAT: decoder = new ArrayDecoder(Decoders.FLOAT_DECODER, float.class,len);   break;
		case TYPE_PDOUBLE:decoder = new ArrayDecoder(Decoders.DOUBLE_DECODER,double.class,len);  break;
		case TYPE_PBOOL:  decoder = new ArrayDecoder(Decoders.BOOLEAN_DECODER,boolean.class,len);break;
		case TYPE_BYTE:   decoder = new ArrayDecoder(Decoders.BYTE_DECODER,  Byte.class,len);    break;
		case TYPE_SHORT:  decoder = new ArrayDecoder(Decoders.SHORT_DECODER, Short.class,len);   break;
		case TYPE_INT:    decoder = new ArrayDecoder(Decoders.INT_DECODER,   Integer.class,len);  break;
		case TYPE_LONG:   decoder = new ArrayDecoder(Decoders.LONG_DECODER,  Long.class,len);    break;
		case TYPE_FLOAT:  decoder = new ArrayDecoder(Decoders.FLOAT_DECODER, Float.class,len);  break;
		case TYPE_DOUBLE: decoder = new ArrayDecoder(Decoders.DOUBLE_DECODER,Double.class,len);  break;
		case TYPE_BOOL:	decoder = new ArrayDecoder(Decoders.BOOLEAN_DECODER,Boolean.class,len); break;
		case TYPE_DATE:	decoder = new ArrayDecoder(Decoders.DATE_DECODER,Date.class,len);       break;
        case TYPE_COLOR:decoder = new ArrayDecoder(Decoders.COLOR_DECODER,Color.class,len);       break;
        case TYPE_QUALITY_CODE:    decoder = new ArrayDecoder(Decoders.QUALITY_CODE_DECODER,QualityCode.class,len);       break;
		}
		
		// The assert runs only when assertions are enabled; getArray is called here, so the result
		// is set before any body arrives.
		assert decoder != null;
		setObject(decoder.getArray());
	}

	/**
	 * Returns the decoder built by the latest startElement; it is null until one has run.
	 */
	public Decoder<?> getBodyDecoder() {
		return decoder;
	}
}
