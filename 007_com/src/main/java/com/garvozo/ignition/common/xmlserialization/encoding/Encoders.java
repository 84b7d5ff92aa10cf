/*
 * Encoders turn a single value into either a text form written to a Writer or a binary form
 * written to a DataOutput, with each nested subclass handling one value type and tagging itself
 * with a CodecType. The static for* methods build an encoder for a known value. Each FACTORY lets
 * array code create element encoders, and resetObject lets one encoder instance be refilled with
 * the next element. Most encoders write "n" for null as text and, in binary, a presence byte (0
 * for null, 0xFF otherwise) followed by the value; getBinaryLength returns that exact byte count.
 * Strings and classes are written in binary as a 4-byte id taken from a StringEncodingTable rather
 * than as inline characters.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.serialization.StringEncodingTable;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.awt.Color;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.UUID;

/**
 * The base class for all AttributeEncoder objects.
 *
 */
public abstract class Encoders implements AttributeEncoder,ArrayElementEncoder {
	/**
	 * Codec tag for the concrete subclass, set once by each subclass constructor.
	 */
	CodecType type;

	protected Encoders(CodecType type) {
		this.type = type;
	}
	
	/**
	 * Returns the enum ordinal, so the number emitted depends on the declaration order of the
	 * CodecType constants; reordering them changes every encoded type number.
	 */
	public int getCodecType() {
		return type.ordinal();
	}

	public static AttributeEncoder forByte(byte b) {
		return new ByteEncoder(b);
	}
	
	public static AttributeEncoder forShort(short s) {
		return new ShortEncoder(s);
	}

	public static AttributeEncoder forInt(int i) {
		return new IntEncoder(i);
	}
	
	public static AttributeEncoder forLong(long l) {
		return new LongEncoder(l);
	}

	public static AttributeEncoder forFloat(float f) {
		return new FloatEncoder(f);
	}

	public static AttributeEncoder forDouble(double d) {
		return new DoubleEncoder(d);
	}

	public static AttributeEncoder forBoolean(boolean b) {
		return new BoolEncoder(b);
	}

	public static AttributeEncoder forDate(Date d) {
		return new DateEncoder(d);
	}

	/**
	 * The escape flag only affects objectToString, where it routes the text through
	 * XMLUtil.quoteCharacters; the binary path ignores it.
	 */
	public static AttributeEncoder forString(String s, boolean escape) {
		return new StringEncoder(s, escape);
	}
	
	public static AttributeEncoder forClass(Class clazz) {
		return new ClassEncoder(clazz);
	}
	
	public static AttributeEncoder forSignature(Class [] sig) {
		return new SignatureEncoder(sig);
	}
	
	public static AttributeEncoder forColor(Color c) {
		return new ColorEncoder(c);
	}
	
	public static AttributeEncoder forQualityCode(QualityCode c) {
		return new QualityCodeEncoder(c);
	}


	public static class BoolEncoder extends Encoders {
		/**
		 * Constructor reference, so each array element passed to the factory gets its own encoder
		 * holding the boxed value.
		 */
		public static final ArrayElementEncoderFactory<Boolean> FACTORY = BoolEncoder::new;
		Boolean obj;

		public BoolEncoder(Boolean obj) {
			super(CodecType.Bool);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			if(obj == null) {
				out.write("n");
			}
			else {
				// True is written as "1" and false as "0".
				out.write(obj?"1":"0");
			}
		}
		
		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			// The presence byte comes first so a reader can tell null from a value before reading
			// any payload; writeByte keeps only the low 8 bits, so 0xFF lands as one byte.
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeBoolean(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus one byte from writeBoolean, and only the presence byte for
			// null.
			return obj == null ? 1 : 2;
		}


		@Override
		public void resetObject(Object obj) {
			// The cast throws ClassCastException if the element is not a Boolean; a null element
			// is accepted and later encoded as null.
			this.obj = (Boolean)obj;
			
		}
		
	}
	
	public static class DateEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Date> FACTORY = DateEncoder::new;
		Date obj;

		public DateEncoder(Date obj) {
			super(CodecType.Dte);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			if(obj == null) {
				out.write("n");
			}
			else {
				// Written as epoch milliseconds in decimal, e.g. new Date(0) becomes "0".
				out.write(Long.toString(obj.getTime()));
			}
		}
		
		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeLong(obj.getTime());
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 8-byte long from writeLong.
			return obj == null ? 1 : 9;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Date)obj;
			
		}
		
	}

	public static class ColorEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Color> FACTORY = ColorEncoder::new;
		Color obj;

		public ColorEncoder(Color obj) {
			super(CodecType.Color);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			if(obj != null) {
				// getRGB packs alpha into the top byte, so opaque colors give negative numbers,
				// e.g. opaque white is written as "-1".
				out.write(Integer.toString(obj.getRGB()));
			}
			else {
				out.write("n");
			}
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeInt(obj.getRGB());
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 4-byte ARGB int.
			return obj == null ? 1 : 5;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Color)obj;
			
		}
		
	}

	public static class UUIDEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<UUID> FACTORY = UUIDEncoder::new;
		UUID obj;

		public UUIDEncoder(UUID obj) {
			super(CodecType.UUID);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			if(obj != null) {
				// UUID.toString gives the 36-character hyphenated form.
				out.write(obj.toString());
			}
			else {
				out.write("n");
			}
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable ignore) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null) {
				// The most significant half is written first, then the least significant half, so
				// a reader must rebuild the UUID in the same order.
				out.writeLong(obj.getMostSignificantBits());
				out.writeLong(obj.getLeastSignificantBits());
			}
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus two 8-byte longs: 1 + 8 + 8 = 17.
			return obj == null ? 1 : 17;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (UUID) obj;
			
		}
		
	}

	public static class ByteEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Byte> FACTORY = ByteEncoder::new;
		Byte obj;

		public ByteEncoder(Byte obj) {
			super(CodecType.Byt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Byte.toString is signed decimal, so (byte)0xFF is written as "-1".
			out.write(obj==null?"n":Byte.toString(obj));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeByte(obj);
		}

		@Override
		public int getBinaryLength() {
			return obj == null ? 1 : 2;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Byte)obj;
			
		}
		
	}

	public static class SignatureEncoder extends Encoders {
		Class [] arr;

		public SignatureEncoder(Class [] sig) {
			super(CodecType.Signature);
			arr = sig;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			out.write(classArrayToString(arr,context.getClassNameMap()));
		}
		
		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			// This is a count byte, not a presence byte; writeByte keeps only the low 8 bits of
			// the length, so the format carries counts from 0 to 255.
			out.writeByte(arr.length);
			for(Class c : arr) {
				// Each class is first mapped to its name through the context's class name map, the
				// same name the text form uses, and then stored as a 4-byte string table id.
				String s = context.getClassNameMap().getName(c);
				int id = stringTable.getStringId(s);
				out.writeInt(id);
			}
		}

		@Override
		public int getBinaryLength() {
			// One count byte plus 4 bytes per class id, e.g. two classes give 1 + 8 = 9.
			return 1+4*arr.length;
		}
		
		@Override
		public void resetObject(Object obj) {
			this.arr = (Class[])obj;
			
		}

		/**
		 * Builds the count followed by the resolved names, all separated by ";": two classes
		 * resolving to A and B give "2;A;B", and an empty array gives just "0" with no separator.
		 */
		public static String classArrayToString(Class [] arr, ClassNameResolver aliases) {
			StringBuilder sb = new StringBuilder();
			sb.append(arr.length);
			if(arr.length > 0) {
				sb.append(";");
			}
			
			for(int i = 0; i < arr.length; i++) {
				sb.append(aliases.getName(arr[i]));
				if (i < (arr.length-1)) {
					sb.append(";");
				}
			}
			
			return sb.toString();
		}
		
	}

	
	public static class StringEncoder extends Encoders {
		/**
		 * Array elements are always built with escaping on, unlike forString, where the caller
		 * chooses.
		 */
		public static final ArrayElementEncoderFactory<String> FACTORY = object -> new StringEncoder(object, true);
		String obj;
		boolean escape;

		public StringEncoder(String obj, boolean escape) {
			super(CodecType.Str);
			this.obj = obj;
			this.escape = escape;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			String s = obj;
			// Escaping happens only when requested, so callers passing false must supply text that
			// is already valid where it is written.
			if(escape) {
				s = XMLUtil.quoteCharacters(s);
			}
			out.write(s);
		}
		
		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			// Only the id the table returns for this string is written, never the characters.
			int id = stringTable.getStringId(obj);
			out.writeInt(id);
		}

		@Override
		public int getBinaryLength() {
			// Always 4 bytes: the id is written with no presence byte, whatever the value.
			return Integer.BYTES;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (String)obj;
			
		}
		
	}
	
	public static class ClassEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Class> FACTORY = ClassEncoder::new;
		Class clazz;
		
		public ClassEncoder(Class clazz) {
			super(CodecType.Clazz);
			this.clazz = clazz;
		}

		@Override
		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Writes the name the context's class name map gives for the class, not necessarily
			// Class.getName.
			out.write(context.getClassNameMap().getName(clazz));
		}

		@Override
		public void objectToBinary(DataOutput out, XMLSerializationContext context, StringEncodingTable stringTable) throws IOException {
			// Uses the same resolved name as the text form, then swaps it for a table id so the
			// binary form stays a fixed 4 bytes.
			String s = context.getClassNameMap().getName(clazz); 
			int id = stringTable.getStringId(s);
			out.writeInt(id);
		}

		@Override
		public int getBinaryLength() {
			return Integer.BYTES;
		}

		@Override
		public void resetObject(Object obj) {
			this.clazz = (Class)obj;
			
		}
		
	}
	
	public static class IntEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Integer> FACTORY = IntEncoder::new;
		Integer obj;

		public IntEncoder(Integer obj) {
			super(CodecType.Int);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			out.write(obj==null?"n":Integer.toString(obj));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeInt(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 4-byte int.
			return obj == null ? 1 : 5;
		}

		// Expose inner value of prim encoders.
		public Integer getValue() {
			return obj;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Integer)obj;
			
		}
		
	}
	
	public static class LongEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Long> FACTORY = LongEncoder::new;
		Long obj;

		public LongEncoder(Long obj) {
			super(CodecType.Lng);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Decimal form via Long.toString, with a leading "-" for negative values.
			out.write(obj==null?"n":Long.toString(obj));
		}
		
		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeLong(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 8-byte long.
			return obj == null ? 1 : 9;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Long)obj;
			
		}
		
	}
	
	public static class ShortEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Short> FACTORY = ShortEncoder::new;
		Short obj;

		public ShortEncoder(Short obj) {
			super(CodecType.Shrt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Decimal form via Short.toString, e.g. -5 becomes "-5".
			out.write(obj==null?"n":Short.toString(obj));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeShort(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 2-byte short from writeShort.
			return obj == null ? 1 : 3;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Short)obj;
			
		}
		
	}
	

	public static class FloatEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Float> FACTORY = FloatEncoder::new;
		Float obj;

		public FloatEncoder(Float obj) {
			super(CodecType.Flt);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Float.toString output, e.g. 1.5f becomes "1.5" and NaN becomes "NaN".
			out.write(obj==null?"n":Float.toString(obj));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeFloat(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 4-byte float from writeFloat.
			return obj == null ? 1 : 5;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Float)obj;
			
		}
		
	}

	
	public static class DoubleEncoder extends Encoders {
		public static final ArrayElementEncoderFactory<Double> FACTORY = DoubleEncoder::new;
		Double obj;

		public DoubleEncoder(Double obj) {
			super(CodecType.Dbl);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Double.toString output, which switches to exponent notation for large or tiny
			// values, e.g. 1.0E10.
			out.write(obj==null?"n":Double.toString(obj));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			if (obj != null)
				out.writeDouble(obj);
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 8-byte double from writeDouble.
			return obj == null ? 1 : 9;
		}

		@Override
		public void resetObject(Object obj) {
			this.obj = (Double)obj;
			
		}
		
	}

	/**
	 * Serializing quality codes as an object, using a codec type of QualityCode,
	 * <b>NOT</b> as an int plus the Integer codec.
	 * 
	 */
	public static class QualityCodeEncoder extends Encoders {
		/**
		 * Like the other factories, this builds a fresh encoder holding one element, tagged with
		 * the QualityCode codec.
		 */
		public static final ArrayElementEncoderFactory<QualityCode> FACTORY = QualityCodeEncoder::new;
		QualityCode obj;

		public QualityCodeEncoder(QualityCode obj) {
			super(CodecType.QualityCode);
			this.obj = obj;
		}

		public void objectToString(Writer out, XMLSerializationContext context) throws IOException {
			// Only the numeric code from getCode is written, as decimal text.
			out.write(obj==null?"n":Integer.toString(obj.getCode()));
		}

		public void objectToBinary(DataOutput out, XMLSerializationContext context,StringEncodingTable stringTable) throws IOException {
			out.writeByte(obj == null?0:0xFF);
			// The binary payload is the same int code, preceded by the presence byte.
			if (obj != null)
				out.writeInt(obj.getCode());
		}

		@Override
		public int getBinaryLength() {
			// One presence byte plus the 4-byte code.
			return obj == null ? 1 : 5;
		}


		// Expose inner value
		public QualityCode getValue() {
			return obj;
		}

		@Override
		public void resetObject(Object obj) {
			// The cast throws ClassCastException if the element is not a QualityCode.
			this.obj = (QualityCode)obj;
			
		}
		
	}

}
