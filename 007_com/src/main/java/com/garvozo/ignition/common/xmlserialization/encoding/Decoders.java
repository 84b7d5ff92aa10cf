/*
 * Holds one shared decoder per CodecType, each turning either a text token or a binary stream back
 * into a value. getDecoder picks the decoder; each one offers stringToObject for text,
 * binaryToObject for a DataInput, and createEncoder to build the matching Encoders counterpart for
 * writing. Most scalar decoders treat "n" or an empty string as null in text, and in binary read a
 * leading marker byte where 0 means null and anything else means the value follows. Strings,
 * classes and signatures skip that marker and instead read int ids that the StringDecodingTable
 * maps to text, with class names resolved through the context's class name resolver.
 */
package com.garvozo.ignition.common.xmlserialization.encoding;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.LegacyLineBorder;
import com.garvozo.ignition.common.xmlserialization.deserialization.StringDecodingTable;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.io.IOExceptionWithCause;

public class Decoders {

    /**
     * The decoder classes keep no per-instance state, so one instance of each is shared by every
     * caller.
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
    public static final Decoder<QualityCode> QUALITY_CODE_DECODER = new QualityCodeDecoder();

    /**
     * Every CodecType constant has a case here, so the default branch is reached only if a
     * constant is added without a case. A null type makes the enum switch throw
     * NullPointerException before any case runs.
     */
    public static Decoder<?> getDecoder(CodecType type) {
        switch (type) {
            case Bool: return BOOLEAN_DECODER;
            case Byt: return BYTE_DECODER;
            case Clazz: return CLASS_DECODER;
            case Color: return COLOR_DECODER;
            case Dbl: return DOUBLE_DECODER;
            case Dte: return DATE_DECODER;
            case Flt: return FLOAT_DECODER;
            case Int: return INT_DECODER;
            case Lng: return LONG_DECODER;
            case Shrt: return SHORT_DECODER;
            case Signature: return SIGNATURE_DECODER;
            case Str: return STRING_DECODER;
            case UUID: return UUID_DECODER;
            case QualityCode: return QUALITY_CODE_DECODER;
            default: throw new IllegalArgumentException("Unknown type: " + type);
        }
    }

    /**
     * Text is parsed in base ten. The binary form is a marker byte plus one value byte, so a
     * non-null value takes two bytes and null takes one.
     */
    private static class ByteDecoder implements Decoder<Byte> {

        @Override
        public Byte stringToObject(String str, DeserializationContext context) throws IOException {
            // Any text other than "n" or "" that is not a number in -128..127 (for example "200")
            // makes parseByte throw NumberFormatException, which is unchecked and is not turned
            // into an IOException.
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Byte.parseByte(str);
        }

        @Override
        public Byte binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            // Only a marker of 0 means null; any other marker value, such as 1 or -1, means the
            // payload is present and is read next.
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readByte();
        }

        @Override
        public Encoder createEncoder(Byte object) {
            return new Encoders.ByteEncoder(object);
        }
    }

    /**
     * The binary payload is a two-byte short, so a non-null value occupies three bytes including
     * the marker.
     */
    private static class ShortDecoder implements Decoder<Short> {

        @Override
        public Short stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Short.parseShort(str);
        }

        @Override
        public Short binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readShort();
        }

        @Override
        public Encoder createEncoder(Short object) {
            return new Encoders.ShortEncoder(object);
        }
    }

    /**
     * The binary payload is a four-byte int after the marker; text outside the int range throws
     * NumberFormatException.
     */
    private static class IntDecoder implements Decoder<Integer> {

        @Override
        public Integer stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Integer.parseInt(str);
        }

        @Override
        public Integer binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readInt();
        }

        @Override
        public Encoder createEncoder(Integer object) {
            return new Encoders.IntEncoder(object);
        }
    }

    /**
     * The binary payload is an eight-byte long after the marker, nine bytes in all.
     */
    private static class LongDecoder implements Decoder<Long> {

        @Override
        public Long stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Long.parseLong(str);
        }

        @Override
        public Long binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readLong();
        }

        @Override
        public Encoder createEncoder(Long object) {
            return new Encoders.LongEncoder(object);
        }
    }

    /**
     * parseFloat also accepts forms such as "1e3" or "NaN"; the binary payload is a four-byte IEEE
     * float after the marker.
     */
    private static class FloatDecoder implements Decoder<Float> {

        @Override
        public Float stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Float.parseFloat(str);
        }

        @Override
        public Float binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readFloat();
        }

        @Override
        public Encoder createEncoder(Float object) {
            return new Encoders.FloatEncoder(object);
        }
    }

    /**
     * Same layout as the float decoder, but the payload is an eight-byte double.
     */
    private static class DoubleDecoder implements Decoder<Double> {

        @Override
        public Double stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            return Double.parseDouble(str);
        }

        @Override
        public Double binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return input.readDouble();
        }

        @Override
        public Encoder createEncoder(Double object) {
            return new Encoders.DoubleEncoder(object);
        }
    }

    private static class BooleanDecoder implements Decoder<Boolean> {

        @Override
        @Nullable
        public Boolean stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            // Only the exact text "1" gives TRUE; "0", "true" or any other text gives FALSE rather
            // than an error.
            return "1".equals(str) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        @Nullable
        public Boolean binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            // readBoolean treats any nonzero payload byte as true, so the payload byte 2 decodes
            // as TRUE.
            return input.readBoolean();
        }

        @Override
        public Encoder createEncoder(Boolean object) {
            return new Encoders.BoolEncoder(object);
        }
    }

    private static class DateDecoder implements Decoder<Date> {

        @Override
        public Date stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            // The text holds milliseconds since the epoch, so "1000" becomes one second after the
            // epoch.
            return new Date(Long.parseLong(str));
        }

        @Override
        public Date binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            // The payload is the same millisecond count read as an eight-byte long after the
            // marker.
            return new Date(input.readLong());
        }

        @Override
        public Encoder createEncoder(Date object) {
            return new Encoders.DateEncoder(object);
        }
    }

    private static class ColorDecoder implements Decoder<Color> {

        @Override
        public Color stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            // With hasalpha set, the int is read as ARGB with alpha in bits 24-31. For example,
            // -16777216 (0xFF000000) is opaque black, while 0 is fully transparent black.
            return new Color(Integer.parseInt(str), true);
        }

        @Override
        public Color binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            return new Color(input.readInt(), true);
        }

        @Override
        public Encoder createEncoder(Color object) {
            return new Encoders.ColorEncoder(object);
        }
    }

    /**
     * Text uses the standard hyphenated UUID form; the binary payload is two longs after the
     * marker, 17 bytes in all.
     */
    private static class UUIDDecoder implements Decoder<UUID> {

        @Override
        public UUID stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }
            // Malformed text makes UUID.fromString throw IllegalArgumentException.
            return UUID.fromString(str);
        }

        @Override
        public UUID binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            // Java evaluates arguments left to right, so the first long read becomes the most
            // significant half and the second the least significant.
            return new UUID(input.readLong(), input.readLong());
        }

        @Override
        public Encoder createEncoder(UUID object) {
            return new Encoders.UUIDEncoder(object);
        }
    }

    /**
     * Strings carry no null marker in either form. The text is passed through as is, and the
     * binary form is an index into the string table.
     */
    private static class StringDecoder implements Decoder<String> {

        @Override
        public String stringToObject(String str, DeserializationContext context) throws IOException {
            // The text is returned unchanged, so "n" and "" stay strings here instead of becoming
            // null.
            return str;
        }

        @Override
        public String binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            // Only the four-byte id is read; the string itself lives in the table shared by the
            // whole stream.
            int id = input.readInt();
            return stringTable.getString(id);
        }

        @Override
        public Encoder createEncoder(String object) {
            return new Encoders.StringEncoder(object, true);
        }
    }

    private static class ClassDecoder implements Decoder<Class> {

        // Legacy class names mapped to the classes that replaced them
        private static final HashMap<String, String> SUBSTITUTES = new HashMap<>();

        static {
            // The map is filled once during class initialization and is only read afterwards. Keys
            // containing '$' are binary names of nested classes.
            SUBSTITUTES.put("com.incors.plaf.alloy.de", LegacyLineBorder.class.getName());
            SUBSTITUTES.put("com.garvozo.ignition.common.config.CategorizedProperty",
                ConfigurationProperty.class.getName()
            );
            SUBSTITUTES.put("com.garvozo.ignition.common.config.CategorizedProperty$Option",
                ConfigurationProperty.Option.class.getName()
            );
            SUBSTITUTES.put("com.garvozo.ignition.common.config.CategorizedProperty$CustomEditorDescriptor",
                ConfigurationProperty.CustomEditorDescriptor.class.getName()
            );
        }

        /**
         * A substitute is only a fallback, so a legacy name that the resolver can still load is
         * used as it is. Without a substitute, the original ClassNotFoundException is wrapped. If
         * the substitute also fails, its exception becomes the cause, so the error names the
         * replacement class.
         */
        private Class getClassForName(String str, DeserializationContext context) throws IOExceptionWithCause {
            try {
                // First try the normal path
                return context.getClassNameMap().classForName(str);
            } catch (ClassNotFoundException e) {
                if (SUBSTITUTES.containsKey(str)) {
                    try {
                        return context.getClassNameMap().classForName(SUBSTITUTES.get(str));
                    } catch (ClassNotFoundException e2) {
                        throw new IOExceptionWithCause(e2);
                    }
                } else {
                    throw new IOExceptionWithCause(e);
                }
            }
        }

        @Override
        public Class stringToObject(String str, DeserializationContext context) throws IOException {
            // The text form is the class name itself; no "n" or empty-string null check is made.
            return getClassForName(str, context);
        }

        @Override
        public Class binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            // The class name is stored as a four-byte string table id, with no null marker.
            int id = input.readInt();
            String className = stringTable.getString(id);
            return getClassForName(className, context);
        }

        @Override
        public Encoder createEncoder(Class object) {
            return new Encoders.ClassEncoder(object);
        }
    }

    /**
     * In text, a signature is "count;name;name…". In binary, it is a count byte followed by one
     * string table id per class.
     */
    private static class SignatureDecoder implements Decoder<Class[]> {

        @Override
        public Encoder createEncoder(Class[] object) {
            return new Encoders.SignatureEncoder(object);
        }

        @Override
        public Class[] stringToObject(String str, DeserializationContext context) throws IOException {
            try {
                // Text signatures always use ';' as the delimiter.
                return parseSignature(str, ';', context.getClassNameMap());
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }

        @Override
        public Class[] binaryToObject(
            final DataInput input,
            DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {

            // The count is a single signed byte, so this form holds at most 127 classes; a count
            // of 0 gives an empty array without reading further.
            int length = input.readByte();
            try {
                Class[] sig = new Class[length];

                for (int i = 0; i < length; i++) {
                    int id = input.readInt();
                    String className = stringTable.getString(id);

                    // Each name is resolved directly through the resolver, without the legacy
                    // substitutes that ClassDecoder applies.
                    sig[i] = context.getClassNameMap().classForName(className);
                }
                return sig;
            } catch (ClassNotFoundException e) {
                throw new IOExceptionWithCause(e);
            }
        }


        /**
         * Example: "2;java.lang.String;java.lang.Integer" first reads "2" and allocates a
         * Class[2]. The loop then resolves String, and the tail after the last ';' resolves
         * Integer. A class that cannot be found is thrown as ClassNotFoundException, which the
         * callers wrap.
         */
        @Nullable
        public static Class[] parseSignature(
            String s,
            char delimiter,
            ClassNameResolver classNameMap
        ) throws ClassNotFoundException {
            Class[] sig = null;

            int idx = 0;

            // Both the empty string and "0" mean a signature with no classes.
            if (s.length() == 0 || s.equals("0")) {
                return new Class[0]; // empty sig.
            }

            // The first token is the number of classes, the rest are class names
            int i = 0;
            int j = s.indexOf(delimiter);
            String sub = null;

            // The first token sizes the array, and each later token fills the next slot in order.
            // More names than the count throw ArrayIndexOutOfBoundsException, and fewer names
            // leave the trailing slots null.
            while (j >= 0) {
                sub = s.substring(i, j);
                if (sig == null) {
                    sig = new Class[Integer.parseInt(sub)];
                } else {
                    sig[idx++] = classNameMap.classForName(sub);
                }
                i = j + 1;
                j = s.indexOf(delimiter, i);
            }
            // The text after the last delimiter is the final class name. If the string has no
            // delimiter at all (for example "3"), sig stays null and the method returns null,
            // hence @Nullable.
            if (sig != null) {
                sub = s.substring(i);
                sig[idx++] = classNameMap.classForName(sub);
            }

            return sig;
        }
    }

    private static class QualityCodeDecoder implements Decoder<QualityCode> {

        @Override
        public QualityCode stringToObject(String str, DeserializationContext context) throws IOException {
            if ("n".equals(str) || "".equals(str)) {
                return null;
            }

            // The text holds the quality code as a decimal int, which QualityCode.getQualityFor
            // turns into the instance.
            return QualityCode.getQualityFor(Integer.parseInt(str));
        }


        @Override
        public QualityCode binaryToObject(
            DataInput input,
            final DeserializationContext context,
            StringDecodingTable stringTable
        ) throws IOException {
            byte nullCheck = input.readByte();
            if (nullCheck == 0) {
                return null;
            }

            // After a nonzero marker, the code is read as a four-byte int and looked up the same
            // way as in the text form.
            return QualityCode.getQualityFor(input.readInt());
        }

        @Override
        public Encoder createEncoder(QualityCode object) {
            return new Encoders.QualityCodeEncoder(object);
        }
    }


}
