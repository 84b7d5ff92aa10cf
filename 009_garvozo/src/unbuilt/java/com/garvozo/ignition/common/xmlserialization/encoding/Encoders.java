/*
 * Encodes single values (bytes, numbers, booleans, dates, strings, classes, class signatures,
 * colors and UUIDs) either as text written to a Writer or as bytes written to a DataOutput. Each
 * nested encoder extends Encoders and holds one value plus a CodecType. getBinaryLength reports
 * exactly how many bytes objectToBinary writes, so the two must be changed together. Most value
 * encoders write "n" for null in text, and in binary a lone 0x00 marker byte, or 0xFF followed by
 * the value. Strings and class names are not written inline in binary; they become 4-byte ids from
 * a StringEncodingTable. Static for-methods wrap single values, while each FACTORY constant and
 * resetObject let array encoding create or reuse an encoder per element.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.UUID;

abstract public class Encoders implements AttributeEncoder, ArrayElementEncoder
{
	/**
	 * Set once by each subclass constructor; it identifies which decoder must read the output.
	 */
	CodecType type;

	protected Encoders(CodecType type)
	{
		this.type = type;
	}

    /**
     * Exposes the enum ordinal, so reordering the CodecType constants changes the number reported
     * for every encoder.
     */
    public int getCodecType() {
        return type.ordinal();
    }

    /**
     * The primitive factories box a primitive, so their encoder never holds null and always takes
     * the non-null length, e.g. forInt gives 5 bytes.
     */
    public static AttributeEncoder forByte(byte b)
	{
		return new ByteEncoder(Byte.valueOf(b));
	}

	public static AttributeEncoder forShort(short s)
	{
		return new ShortEncoder(Short.valueOf(s));
	}

	public static AttributeEncoder forInt(int i)
	{
		return new IntEncoder(Integer.valueOf(i));
	}

	public static AttributeEncoder forLong(long l)
	{
		return new LongEncoder(Long.valueOf(l));
	}

	public static AttributeEncoder forFloat(float f)
	{
		return new FloatEncoder(Float.valueOf(f));
	}

	public static AttributeEncoder forDouble(double d)
	{
		return new DoubleEncoder(Double.valueOf(d));
	}

	public static AttributeEncoder forBoolean(boolean b)
	{
		return new BoolEncoder(Boolean.valueOf(b));
	}

	/**
	 * Unlike the primitive factories this accepts null, which then encodes as "n" in text and a
	 * single 0x00 byte in binary.
	 */
	public static AttributeEncoder forDate(Date d)
	{
		return new DateEncoder(d);
	}

	/**
	 * escape only affects the text form; the binary form writes a string-table id either way.
	 */
	public static AttributeEncoder forString(String s, boolean escape)
	{
		return new StringEncoder(s, escape);
	}

	public static AttributeEncoder forClass(Class clazz)
	{
		return new ClassEncoder(clazz);
	}

	/**
	 * sig is read for its length in both output forms, so it must not be null.
	 */
	public static AttributeEncoder forSignature(Class[] sig)
	{
		return new SignatureEncoder(sig);
	}

	public static AttributeEncoder forColor(Color c) {
		return new ColorEncoder(c);
	}

    public static class ByteEncoder extends Encoders
	{
		/**
		 * Used when encoding arrays of Byte; the element may be null and is then encoded with the
		 * null marker.
		 */
		public static final ArrayElementEncoderFactory<Byte> FACTORY = new ArrayElementEncoderFactory<Byte>() {
			public ArrayElementEncoder newEncoder(Byte object) {
				return new ByteEncoder(object);
			}
		};

		Byte obj;

		public ByteEncoder(Byte obj)
		{
			super(CodecType.Byt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			// Decimal text, e.g. a byte of -5 is written as "-5".
			out.write(obj == null ? "n" : Byte.toString(obj.byteValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			// Presence marker first: 0x00 means null and nothing follows, 0xFF means one value
			// byte follows.
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeByte( obj.byteValue() );
		}

		public int getBinaryLength() {
			// Marker byte plus one value byte when present.
			return obj == null ? 1 : 2;
		}

		/**
		 * Swaps the held value so one encoder can be reused across elements; a value of another
		 * type throws ClassCastException.
		 */
		public void resetObject(Object obj) {
			this.obj = (Byte)obj;
		}

    }

    public static class ShortEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Short> FACTORY = new ArrayElementEncoderFactory<Short>() {
			public ArrayElementEncoder newEncoder(Short object) {
				return new ShortEncoder(object);
			}
		};

		Short obj;

		public ShortEncoder(Short obj)
		{
			super(CodecType.Shrt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			out.write(obj == null ? "n" : Short.toString(obj.shortValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeShort( obj.shortValue() );
		}

		public int getBinaryLength() {
			// Marker byte plus the two bytes written by writeShort.
			return obj == null ? 1 : 3;
		}

		public void resetObject(Object obj) {
			this.obj = (Short)obj;
		}

    }

    public static class IntEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Integer> FACTORY = new ArrayElementEncoderFactory<Integer>() {
			public ArrayElementEncoder newEncoder(Integer object) {
				return new IntEncoder(object);
			}
		};

		Integer obj;

		public IntEncoder(Integer obj)
		{
			super(CodecType.Int);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			out.write(obj == null?"n":Integer.toString(obj.intValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeInt( obj.intValue() );
		}

		public int getBinaryLength() {
			// Marker byte plus the four bytes written by writeInt.
			return obj == null ? 1 : 5;
		}
		
		public Integer getValue() {
		    return obj;
		}

		public void resetObject(Object obj) {
			this.obj = (Integer)obj;
		}

    }

    public static class LongEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Long> FACTORY = new ArrayElementEncoderFactory<Long>() {
			public ArrayElementEncoder newEncoder(Long object) {
				return new LongEncoder(object);
			}
		};

		Long obj;

		public LongEncoder(Long obj)
		{
			super(CodecType.Lng);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			out.write(obj == null ? "n" : Long.toString(obj.longValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			// The Long is unboxed for writeLong; the null check above keeps this from failing.
			if( obj != null )
				out.writeLong( obj );
		}

		public int getBinaryLength() {
			// Marker byte plus eight bytes for the long.
			return obj == null ? 1 : 9;
		}

		public void resetObject(Object obj) {
			this.obj = (Long)obj;
		}

    }

    public static class FloatEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Float> FACTORY = new ArrayElementEncoderFactory<Float>() {
			public ArrayElementEncoder newEncoder(Float object) {
				return new FloatEncoder(object);
			}
		};

		Float obj;

		public FloatEncoder(Float obj)
		{
			super(CodecType.Flt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			// Float.toString text, e.g. 1.5f becomes "1.5" and NaN becomes "NaN".
			out.write(obj == null ? "n" : Float.toString(obj.floatValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeFloat( obj.floatValue() );
		}

		public int getBinaryLength() {
			// Marker byte plus the four bytes of the float's bit pattern.
			return obj == null ? 1 : 5;
		}

		public void resetObject(Object obj) {
			this.obj = (Float)obj;
		}

    }

    public static class DoubleEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Double> FACTORY = new ArrayElementEncoderFactory<Double>() {
			public ArrayElementEncoder newEncoder(Double object) {
				return new DoubleEncoder(object);
			}
		};

		Double obj;

		public DoubleEncoder(Double obj)
		{
			super(CodecType.Dbl);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			out.write(obj == null ? "n" : Double.toString(obj.doubleValue()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeDouble( obj.doubleValue() );
		}

		public int getBinaryLength() {
			// Marker byte plus the eight bytes of the double's bit pattern.
			return obj == null ? 1 : 9;
		}

		public void resetObject(Object obj) {
			this.obj = (Double)obj;
		}

    }

    public static class BoolEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Boolean> FACTORY = new ArrayElementEncoderFactory<Boolean>() {
			public ArrayElementEncoder newEncoder(Boolean object) {
				return new BoolEncoder(object);
			}
		};

		Boolean obj;

		public BoolEncoder(Boolean obj)
		{
			super(CodecType.Bool);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			// Text uses "1" and "0" rather than "true" and "false", with "n" for null.
			if (obj == null)
				out.write("n");
			else
				out.write(obj.booleanValue()?"1":"0");
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeBoolean( obj.booleanValue() );
		}

		public int getBinaryLength() {
			return obj == null ? 1 : 2;
		}

		public void resetObject(Object obj) {
			this.obj = (Boolean)obj;
		}

    }

    public static class DateEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Date> FACTORY = new ArrayElementEncoderFactory<Date>() {
			public ArrayElementEncoder newEncoder(Date object) {
				return new DateEncoder(object);
			}
		};

		Date obj;

		public DateEncoder(Date obj)
		{
			super(CodecType.Dte);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			// A date is written as its epoch milliseconds, e.g. new Date(0) becomes "0".
			if (obj == null)
				out.write("n");
			else
				out.write(Long.toString(obj.getTime()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeLong( obj.getTime() );
		}

		public int getBinaryLength() {
			// Marker byte plus eight bytes of epoch milliseconds.
			return obj == null ? 1 : 9;
		}

		public void resetObject(Object obj) {
			this.obj = (Date)obj;
		}

    }

    public static class StringEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<String> FACTORY = new ArrayElementEncoderFactory<String>() {
			public ArrayElementEncoder newEncoder(String object) {
				// Strings created for array elements are always escaped in text form.
				return new StringEncoder(object, true);
			}
		};

		String obj;
		boolean escape;

		public StringEncoder(String obj, boolean escape)
		{
			super(CodecType.Str);
			this.obj = obj;
			this.escape = escape;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			String s = obj;
			// When escape is true the text goes through XMLUtil.quoteCharacters first; otherwise
			// it is written as is.
			if (escape) {
				s = XMLUtil.quoteCharacters(s);
			}
			out.write(s);
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			// Only the id is written, so whoever reads the bytes needs the same string table to
			// recover the text; there is no presence marker.
			int id = stringTable.getStringId(obj);
			out.writeInt(id);
		}

		public int getBinaryLength() {
			// Always 4 bytes, the size of the int id.
			return 4;
		}

		public void resetObject(Object obj) {
			this.obj = (String)obj;
		}

    }

    public static class ClassEncoder extends Encoders
	{
		public static final ArrayElementEncoderFactory<Class> FACTORY = new ArrayElementEncoderFactory<Class>() {
			public ArrayElementEncoder newEncoder(Class object) {
				return new ClassEncoder(object);
			}
		};

		Class clazz;

		public ClassEncoder(Class clazz)
		{
			super(CodecType.Clazz);
			this.clazz = clazz;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			// The name comes from the context's class name map, so any alias it holds is written
			// instead of the raw class name.
			out.write(context.getClassNameMap().getName(clazz));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			// The resolved name, not the Class, is stored in the string table, so text and binary
			// forms carry the same name.
			String name = context.getClassNameMap().getName(clazz);
			int id = stringTable.getStringId(name);
			out.writeInt(id);
		}

		public int getBinaryLength() {
			return 4;
		}

		public void resetObject(Object obj) {
			this.clazz = (Class)obj;
		}

    }

    public static class SignatureEncoder extends Encoders
	{
		Class[] arr;

		public SignatureEncoder(Class[] sig)
		{
			super(CodecType.Signature);
			this.arr = sig;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException
		{
			out.write(classArrayToString(arr, context.getClassNameMap()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException
		{
			// A count byte comes first, then one 4-byte string id per class, e.g. two classes
			// write 1 + 2*4 = 9 bytes.
			out.writeByte(arr.length);
			for (int i = 0; i < arr.length; i++)
			{
				String name = context.getClassNameMap().getName(arr[i]);
				int id = stringTable.getStringId(name);
				out.writeInt(id);
			}
		}

		public int getBinaryLength() {
			// Matches objectToBinary, e.g. three classes give 1 + 3*4 = 13 bytes.
			return 1 + arr.length*4;
		}

		public void resetObject(Object obj) {
			this.arr = (Class[])obj;
		}

		/**
		 * Writes the count followed by the resolved names, with semicolons between them, e.g. two
		 * classes give "2;A;B" where A and B are their resolved names.
		 */
		public static String classArrayToString(Class[] arr, ClassNameResolver aliases) {
			StringBuilder sb = new StringBuilder();
			sb.append(arr.length);
			// The separator after the count is added only when names follow, so an empty array
			// gives just "0".
			if( arr.length > 0 ) sb.append(";");
			for( int i=0; i<arr.length; i++ ) {
				sb.append(aliases.getName(arr[i]));
				// No semicolon is added after the last name.
				if( i < arr.length-1 ) sb.append(";");
			}
			return sb.toString();
		}
    }

	public static class ColorEncoder extends Encoders {

		public static final ArrayElementEncoderFactory<Color> FACTORY = new ArrayElementEncoderFactory<Color>() {
			public ArrayElementEncoder newEncoder(Color object) {
				return new ColorEncoder(object);
			}
		};

		Color obj;

		public ColorEncoder(Color obj) {
			super(CodecType.Color);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// getRGB packs alpha, red, green and blue into one signed int, e.g. opaque white gives
			// "-1".
			if( obj != null )
				out.write(Integer.toString(obj.getRGB()));
			else
				out.write("n");
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null ? 0x00 : 0xFF);
			if( obj != null )
				out.writeInt(obj.getRGB());
		}

		public int getBinaryLength() {
			// Marker byte plus the four bytes of the packed ARGB int.
			return obj == null ? 1 : 5;
		}

		public void resetObject(Object obj) {
			this.obj = (Color)obj;
		}
		
	}
	
	/**
	 * Has no static for-method; instances come from FACTORY or the constructor.
	 */
	public static class UUIDEncoder extends Encoders {

		public static final ArrayElementEncoderFactory<UUID> FACTORY = new ArrayElementEncoderFactory<UUID>() {
			public ArrayElementEncoder newEncoder(UUID object) {
				return new UUIDEncoder(object);
			}
		};

		UUID obj;

		public UUIDEncoder(UUID obj) {
			super(CodecType.UUID);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// UUID.toString gives the 36-character hyphenated hex form.
			if( obj != null )
				out.write(obj.toString());
			else
				out.write("n");
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null ? 0x00 : 0xFF);
			// Most significant half first, then least significant, so a reader must read them in
			// that order.
			if( obj != null ) {
				out.writeLong(obj.getMostSignificantBits());
				out.writeLong(obj.getLeastSignificantBits());
			}
				
		}

		public int getBinaryLength() {
			// Marker byte plus two eight-byte longs: 1 + 8 + 8 = 17.
			return obj == null ? 1 : 17;
		}

		public void resetObject(Object obj) {
			this.obj = (UUID)obj;
		}
		
	}
	
}
