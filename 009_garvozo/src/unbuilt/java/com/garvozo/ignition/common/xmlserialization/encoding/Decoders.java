/*
 * Holds one shared decoder per CodecType and hands it out through getDecoder. Each nested decoder
 * reads its value either from attribute text or from a binary stream, and can create the matching
 * encoder from Encoders for the reverse direction. Nearly all of them treat "n" or an empty string
 * as null in text, and put a one-byte presence flag before the value in binary. Strings, classes
 * and signatures are different: they store an int id that is looked up in the StringDecodingTable.
 * Class names are turned into classes through the context's class-name resolver, and a
 * ClassNotFoundException comes out as an IOException that carries it as the cause.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.IOExceptionWithCause;

/**
 * Shared decoder instances for the attribute codec types.
 */
public class Decoders {

    /**
     * None of the nested decoders has fields, so one instance of each is shared by every caller.
     */
    public static final Decoder<Byte> BYTE_DECODER = new ByteDecoder();
    public static final Decoder<Short> SHORT_DECODER = new ShortDecoder();
    public static final Decoder<Integer> INT_DECODER = new IntDecoder();
    public static final Decoder<Long> LONG_DECODER = new LongDecoder();
    public static final Decoder<Float> FLOAT_DECODER = new FloatDecoder();
    public static final Decoder<Double> DOUBLE_DECODER = new DoubleDecoder();
    public static final Decoder<Boolean> BOOLEAN_DECODER = new BooleanDecoder();
    public static final Decoder<Date> DATE_DECODER = new DateDecoder();
    public static final Decoder<Color> COLOR_DECODER = new ColorDecoder();
    public static final Decoder<Class> CLASS_DECODER = new ClassDecoder();
    public static final Decoder<Class[]> SIGNATURE_DECODER = new SignatureDecoder();
    public static final Decoder<String> STRING_DECODER = new StringDecoder();
    public static final Decoder<UUID> UUID_DECODER = new UUIDDecoder();

    /**
     * Each of the thirteen CodecType constants has its own case, so none of them reaches the
     * default branch. A null type makes the switch itself throw NullPointerException.
     */
    public static Decoder<?> getDecoder(CodecType type) {
        switch (type) {
            case Bool:
                return BOOLEAN_DECODER;
            case Byt:
                return BYTE_DECODER;
            case Clazz:
                return CLASS_DECODER;
            case Color:
                return COLOR_DECODER;
            case Dbl:
                return DOUBLE_DECODER;
            case Dte:
                return DATE_DECODER;
            case Flt:
                return FLOAT_DECODER;
            case Int:
                return INT_DECODER;
            case Lng:
                return LONG_DECODER;
            case Shrt:
                return SHORT_DECODER;
            case Signature:
                return SIGNATURE_DECODER;
            case Str:
                return STRING_DECODER;
            case UUID:
                return UUID_DECODER;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    private static class ByteDecoder implements Decoder<Byte> {

        public Byte stringToObject(String str, DeserializationContext context) throws IOException {
            // The text "n" or "" means null, and anything else goes to Byte.parseByte. That
            // method's NumberFormatException, for example on "300", which lies outside -128..127,
            // is not wrapped in an IOException.
            return "n".equals(str) || "".equals(str) ? null : Byte.parseByte(str);
        }

        public Byte binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // The flag byte comes first: 0 means null and nothing more is read, while any other
            // value means the number follows. The fixed-size decoders below share this layout,
            // each with its own value width.
            byte nullCheck = input.readByte();
            return nullCheck == 0 ? null : input.readByte();
        }

        public Encoder createEncoder(Byte object) {
            return new Encoders.ByteEncoder(object);
        }
    }

    private static class ShortDecoder implements Decoder<Short> {

        public Short stringToObject(String str, DeserializationContext context) throws IOException {
            return "n".equals(str) || "".equals(str) ? null : Short.parseShort(str);
        }

        public Short binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            // A present short takes 2 bytes after the flag, so a non-null value uses 3 bytes in
            // total.
            return nullCheck == 0 ? null : input.readShort();
        }

        public Encoder createEncoder(Short object) {
            return new Encoders.ShortEncoder(object);
        }
    }

    private static class IntDecoder implements Decoder<Integer> {

        public Integer stringToObject(String str, DeserializationContext context) throws IOException {
            return "n".equals(str) || "".equals(str) ? null : Integer.parseInt(str);
        }

        public Integer binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            return nullCheck == 0 ? null : input.readInt();
        }

        public Encoder createEncoder(Integer object) {
            return new Encoders.IntEncoder(object);
        }
    }

    private static class LongDecoder implements Decoder<Long> {

        public Long stringToObject(String str, DeserializationContext context) throws IOException {
            return "n".equals(str) || "".equals(str) ? null : Long.parseLong(str);
        }

        public Long binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            // A flag byte followed by 8 bytes for the long, 9 bytes in total when present.
            return nullCheck == 0 ? null : input.readLong();
        }

        public Encoder createEncoder(Long object) {
            return new Encoders.LongEncoder(object);
        }
    }

    private static class FloatDecoder implements Decoder<Float> {

        public Float stringToObject(String str, DeserializationContext context) throws IOException {
            return "n".equals(str) || "".equals(str) ? null : Float.parseFloat(str);
        }

        public Float binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            // After the flag, 4 bytes in the IEEE 754 single-precision layout that
            // DataInput.readFloat reads.
            return nullCheck == 0 ? null : input.readFloat();
        }

        public Encoder createEncoder(Float object) {
            return new Encoders.FloatEncoder(object);
        }
    }

    private static class DoubleDecoder implements Decoder<Double> {

        public Double stringToObject(String str, DeserializationContext context) throws IOException {
            return "n".equals(str) || "".equals(str) ? null : Double.parseDouble(str);
        }

        public Double binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            return nullCheck == 0 ? null : input.readDouble();
        }

        public Encoder createEncoder(Double object) {
            return new Encoders.DoubleEncoder(object);
        }
    }

    private static class BooleanDecoder implements Decoder<Boolean> {

        public Boolean stringToObject(String str, DeserializationContext context) throws IOException {
            // Only "1" reads as true. "0", "true" and any other non-empty text apart from "n" all
            // read as false.
            return "n".equals(str) || "".equals(str) ? null : "1".equals(str) ? Boolean.TRUE : Boolean.FALSE;
        }

        public Boolean binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            // After the flag, readBoolean treats any non-zero byte as true.
            return nullCheck == 0 ? null : input.readBoolean();
        }

        public Encoder createEncoder(Boolean object) {
            return new Encoders.BoolEncoder(object);
        }
    }

    private static class DateDecoder implements Decoder<Date> {

        public Date stringToObject(String str, DeserializationContext context) throws IOException {
            // A date is stored as milliseconds since the epoch, using the same long in text and
            // binary, so "0" gives the epoch itself.
            return "n".equals(str) || "".equals(str) ? null : new Date(Long.parseLong(str));
        }

        public Date binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            return nullCheck == 0 ? null : new Date(input.readLong());
        }

        public Encoder createEncoder(Date object) {
            return new Encoders.DateEncoder(object);
        }
    }

    private static class ColorDecoder implements Decoder<Color> {

        public Color stringToObject(String str, DeserializationContext context) throws IOException {
            // The int is a packed ARGB value, and the true argument keeps its top 8 bits as alpha
            // instead of forcing the color opaque. For example, -2130771968, which is 0x80FF0000,
            // decodes to half-transparent red.
            return "n".equals(str) || "".equals(str) ? null : new Color(Integer.parseInt(str), true);
        }

        public Color binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            return nullCheck == 0 ? null : new Color(input.readInt(), true);
        }

        public Encoder createEncoder(Color object) {
            return new Encoders.ColorEncoder(object);
        }
    }

    private static class UUIDDecoder implements Decoder<UUID> {

        public UUID stringToObject(String str, DeserializationContext context) throws IOException {
            // UUID.fromString expects the dashed hex form and throws IllegalArgumentException for
            // anything else.
            return "n".equals(str) || "".equals(str) ? null : UUID.fromString(str);
        }

        public UUID binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            byte nullCheck = input.readByte();
            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half and the second becomes the least significant.
            return nullCheck == 0 ? null : new UUID(input.readLong(), input.readLong());
        }

        public Encoder createEncoder(UUID object) {
            return new Encoders.UUIDEncoder(object);
        }
    }

    private static class StringDecoder implements Decoder<String> {

        /**
         * The text is returned as given: unlike the other decoders, this one does not turn "n" or
         * "" into null.
         */
        public String stringToObject(String str, DeserializationContext context) throws IOException {
            return str;
        }

        public String binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // There is no presence flag in binary. The int is an id, and the StringDecodingTable
            // resolves it to the string.
            int id = input.readInt();
            return stringTable.getString(id);
        }

        public Encoder createEncoder(String object) {
            return new Encoders.StringEncoder(object, true);
        }
    }

    private static class ClassDecoder implements Decoder<Class> {

        public Class stringToObject(String str, DeserializationContext context) throws IOException {
            try {
                // There is no "n" check here: the whole text goes to the context's resolver, and a
                // missing class becomes an IOException with the original exception as its cause.
                return context.getClassNameMap().classForName(str);
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }

        public Class binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            int id = input.readInt();
            // This is the same lookup as the text form, except that the class name is first
            // fetched from the string table by its int id.
            String className = stringTable.getString(id);
            try {
                return context.getClassNameMap().classForName(className);
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }

        public Encoder createEncoder(Class object) {
            return new Encoders.ClassEncoder(object);
        }
    }

    private static class SignatureDecoder implements Decoder<Class[]> {

        public Encoder createEncoder(Class[] object) {
            return new Encoders.SignatureEncoder(object);
        }

        public Class[] stringToObject(String str, DeserializationContext context) throws IOException {
            try {
                // Reads the count-prefixed form handled by parseSignature, with ';' as the
                // separator.
                return parseSignature(str, ';', context.getClassNameMap());
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }

        public Class[] binaryToObject(DataInput input, DeserializationContext context, StringDecodingTable stringTable) throws IOException {
            // The count is one signed byte, so the binary form can carry at most 127 classes. Each
            // class follows as an int string-table id.
            int length = input.readByte();
            try {
                Class[] sig = new Class[length];
                int id;
                String className;
                for (int i = 0; i < length; i++) {
                    id = input.readInt();
                    className = stringTable.getString(id);
                    // Each name is resolved as soon as its id is read, so a missing class stops
                    // the decode with the remaining ids still unread in the stream.
                    sig[i] = context.getClassNameMap().classForName(className);
                }
                return sig;
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }

        public static Class[] parseSignature(String s, char delimiter, ClassNameResolver classNameMap) throws ClassNotFoundException {

            // The first token, delimited by delimiter, is the number of elements in the
            // signature; the remaining tokens are the class names.
            // For example: 2;java.lang.String;java.lang.String
            // An empty string or "0" yields an empty signature.
            Class[] sig = null;
            String sub = null;
            int j;
            int i = 0;
            int idx = 0;

            // The parsing below needs at least one delimiter, so these zero-length forms are
            // answered directly.
            if (s.length() == 0 || s.equals("0")) {
                return new Class[0];
            }

            // For "1;java.lang.String", the first token "1" allocates a one-slot array, and the
            // loop then ends because no further delimiter follows. With three names, the loop
            // stores the first two and leaves the third for after the loop.
            for (j = s.indexOf(delimiter); j >= 0; j = s.indexOf(delimiter, i)) {
                sub = s.substring(i, j);
                if (sig == null) {
                    // The count is used only as the array size and is not compared with the number
                    // of names. Extra names overrun the array and throw
                    // ArrayIndexOutOfBoundsException, while too few leave trailing slots null.
                    sig = new Class[Integer.parseInt(sub)];
                } else {
                    sig[idx++] = classNameMap.classForName(sub);
                }
                i = j + 1;
            }
            sub = s.substring(i);
            // The text after the last delimiter has no delimiter of its own, so it is resolved
            // here as the final class.
            sig[idx++] = classNameMap.classForName(sub);

            return sig;
        }
    }
}
