package com.garvozo.ignition.drivers.omron.nj.util;

import com.digitalpetri.enip.cip.CipDataType;
import com.garvozo.ignition.drivers.omron.nj.cip.NjDataType;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Array;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;

/**
 * Decodes and encodes tag values in the controller's little-endian layout, by tag type code (the
 * CIP codes and the NJ-specific codes of {@link NjDataType}), as the OPC UA types that
 * {@link DataTypeUtil#getDataType(int)} names.
 *
 * <p>Date and date-and-time values are nanoseconds since 1970 in the controller's clock; the
 * driver's date/time offset (in nanoseconds) is what that clock runs ahead of UTC, so it is taken
 * off when reading and added when writing.
 */
public final class NjByteUtil {

    private NjByteUtil() {}

    /**
     * Reads one value of the given type at the buffer's reader index.
     */
    public static DataValue readValue(ByteBuf buffer, int tagType, long dateTimeOffsetNs) {
        // The little-endian view shares the buffer's indices, so the caller's reader index moves
        // past the value read.
        return new DataValue(new Variant(readElement(le(buffer), tagType, dateTimeOffsetNs)));
    }

    /**
     * Reads a whole array of the given dimensions; the value is a flat array in row-major order.
     */
    public static DataValue readArrayValue(int tagType, ByteBuf buffer, List<NjElementRange> dimensions,
                                           long dateTimeOffsetNs) {
        return readArrayValue(tagType, buffer, ArrayUtil.getTotalElements(dimensions), false, dateTimeOffsetNs);
    }

    /**
     * Reads a flat run of elementCount values.
     *
     * @param toEndOfBuffer when true, a reply that holds fewer elements (a read that runs past the
     *                      end of the array) gives only the elements it holds; when false the reply
     *                      must hold them all.
     */
    public static DataValue readArrayValue(int tagType, ByteBuf buffer, int elementCount, boolean toEndOfBuffer,
                                           long dateTimeOffsetNs) {
        ByteBuf buf = le(buffer);
        List<Object> values = new ArrayList<>(elementCount);

        for (int i = 0; i < elementCount; i++) {
            // With toEndOfBuffer, the loop stops once the reply is used up. It checks only whether
            // any byte is left, so a half element at the end still makes the read throw.
            if (toEndOfBuffer && !buf.isReadable()) break;
            values.add(readElement(buf, tagType, dateTimeOffsetNs));
        }

        // The array takes the first element's class, e.g. Short[] for INT or Float[] for REAL, not
        // Object[]. An empty read gives an Object[0].
        Class<?> componentType = values.isEmpty() ? Object.class : values.get(0).getClass();
        Object array = Array.newInstance(componentType, values.size());
        for (int i = 0; i < values.size(); i++) {
            Array.set(array, i, values.get(i));
        }

        return new DataValue(new Variant(array));
    }

    /**
     * Writes one value of the given type.
     *
     * @throws ClassCastException if the value does not fit the type.
     */
    public static void writeValue(int tagType, ByteBuf data, DataValue value, long dateTimeOffsetNs) {
        // The value inside the DataValue's Variant is cast to the Java type that the tag type
        // expects.
        writeElement(le(data), tagType, value.getValue().getValue(), dateTimeOffsetNs);
    }

    /**
     * Writes a whole array of the given dimensions; the value may be flat (row-major) or nested.
     *
     * @throws IllegalArgumentException if the number of elements does not match the dimensions.
     */
    public static void writeArrayValue(int tagType, ByteBuf data, DataValue value, List<NjElementRange> dimensions,
                                       long dateTimeOffsetNs) {
        List<Object> elements = new ArrayList<>();
        // Nested arrays are flattened in row-major order, e.g. {{1,2,3},{4,5,6}} gives 1..6. A
        // flat array passes through unchanged.
        flatten(value.getValue().getValue(), elements);

        int expected = ArrayUtil.getTotalElements(dimensions);
        // The count is checked before anything is written, so a mismatched array leaves data
        // untouched.
        if (elements.size() != expected) {
            throw new IllegalArgumentException(
                String.format("array of %s elements written to an array of %s", elements.size(), expected));
        }

        ByteBuf buf = le(data);
        for (Object element : elements) {
            writeElement(buf, tagType, element, dateTimeOffsetNs);
        }
    }

    /**
     * The given bit of a numeric value as a Boolean, with the value's status and timestamps; a
     * value that is bad or no number gives a bad value.
     */
    public static DataValue getBitValue(DataValue value, int bitIndex) {
        Object v = value.getValue().getValue();
        // A bad status is passed through alone, with no value and no timestamps.
        if (value.getStatusCode() != null && value.getStatusCode().isBad()) {
            return new DataValue(value.getStatusCode());
        }
        if (!(v instanceof Number n)) {
            return new DataValue(StatusCode.BAD);
        }

        long bits;
        // For Float and Double the bits are the raw IEEE pattern, not the number's integer value.
        // For example, 1.0f is 0x3F800000, so bit 0 is false and bit 23 is true.
        if (n instanceof Float f) {
            bits = Float.floatToRawIntBits(f);
        } else if (n instanceof Double d) {
            bits = Double.doubleToRawLongBits(d);
        } else {
            // Signed integers sign-extend, so for an INT of -1 every bit, even bit 40, reads true.
            bits = n.longValue();
        }

        // Java masks a long shift count to 6 bits, so without the bitIndex < 64 test, bit 64 would
        // read bit 0.
        boolean bit = bitIndex < 64 && ((bits >>> bitIndex) & 1L) == 1L;

        return new DataValue(new Variant(bit), value.getStatusCode(), value.getSourceTime(), value.getServerTime());
    }

    private static Object readElement(ByteBuf buf, int tagType, long dateTimeOffsetNs) {
        // NJ-specific codes are tried first, so a code known to both enums decodes as its NJ type.
        Optional<NjDataType> njType = NjDataType.fromCode(tagType);
        if (njType.isPresent()) {
            switch (njType.get()) {
                case UINT_BCD:
                    // Four BCD digits in 16 bits, e.g. the word 0x1234 reads as 1234.
                    return UShort.valueOf((int) fromBcd(buf.readUnsignedShort(), 4));
                case UDINT_BCD:
                    return UInteger.valueOf(fromBcd(buf.readUnsignedInt(), 8));
                case ULINT_BCD:
                    return ULong.valueOf(fromBcd(buf.readLong(), 16));
                case DATE_NSEC:
                case DATE_AND_TIME_NSEC:
                    // The offset is what the controller clock runs ahead of UTC, so it is taken
                    // off. For example, a clock one hour ahead has an offset of 3_600_000_000_000.
                    return new DateTime(Instant.EPOCH.plusNanos(buf.readLong() - dateTimeOffsetNs));
                case TIME_NSEC:
                case TIME_OF_DAY_NSEC:
                    // Durations and times of day stay a raw count of nanoseconds.
                    return ULong.valueOf(buf.readLong());
                case ENUM:
                case UNION: {
                    // ENUM and UNION take every remaining readable byte as one value.
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.readBytes(bytes);
                    return ByteString.of(bytes);
                }
            }
        }

        CipDataType cipType = CipDataType.fromCode(tagType)
            .orElseThrow(() -> new IllegalArgumentException("unknown tag type: " + tagType));

        switch (cipType) {
            case BOOL:
                // A BOOL takes two bytes, and any nonzero value is true.
                return buf.readUnsignedShort() != 0;
            case SINT:
            case BYTE:
                return buf.readByte();
            case INT:
            case WORD:
                return buf.readShort();
            case DINT:
            case DWORD:
                return buf.readInt();
            case LINT:
            case LWORD:
                return buf.readLong();
            case USINT:
                return UByte.valueOf(buf.readUnsignedByte());
            case UINT:
                return UShort.valueOf(buf.readUnsignedShort());
            case UDINT:
                return UInteger.valueOf(buf.readUnsignedInt());
            case ULINT:
                return ULong.valueOf(buf.readLong());
            case REAL:
                return buf.readFloat();
            case LREAL:
                return buf.readDouble();
            case STRING: {
                // A STRING is a 2-byte length and then that many UTF-8 bytes. The text is cut at
                // the first NUL, so "AB\0\0" gives "AB".
                int length = buf.readUnsignedShort();
                byte[] bytes = new byte[length];
                buf.readBytes(bytes);
                String s = new String(bytes, StandardCharsets.UTF_8);
                int nul = s.indexOf('\0');
                return nul >= 0 ? s.substring(0, nul) : s;
            }
            default:
                throw new IllegalArgumentException("unsupported tag type: " + cipType);
        }
    }

    private static void writeElement(ByteBuf buf, int tagType, Object value, long dateTimeOffsetNs) {
        Optional<NjDataType> njType = NjDataType.fromCode(tagType);
        if (njType.isPresent()) {
            switch (njType.get()) {
                case UINT_BCD:
                    // The value is range-checked for 4 BCD digits, e.g. 1234 writes 0x1234 and
                    // 10000 throws.
                    buf.writeShort((int) toBcd(((Number) value).longValue(), 4));
                    return;
                case UDINT_BCD:
                    buf.writeInt((int) toBcd(((Number) value).longValue(), 8));
                    return;
                case ULINT_BCD:
                    buf.writeLong(toBcd(((Number) value).longValue(), 16));
                    return;
                case DATE_NSEC:
                case DATE_AND_TIME_NSEC: {
                    Instant instant = ((DateTime) value).getJavaInstant();
                    // The value is written as nanoseconds since 1970 on the controller's clock, so
                    // the offset is added back.
                    buf.writeLong(instant.getEpochSecond() * 1_000_000_000L + instant.getNano() + dateTimeOffsetNs);
                    return;
                }
                case TIME_NSEC:
                case TIME_OF_DAY_NSEC:
                    buf.writeLong(((Number) value).longValue());
                    return;
                case ENUM:
                case UNION:
                    buf.writeBytes(((ByteString) value).bytesOrEmpty());
                    return;
            }
        }

        CipDataType cipType = CipDataType.fromCode(tagType)
            .orElseThrow(() -> new IllegalArgumentException("unknown tag type: " + tagType));

        switch (cipType) {
            case BOOL:
                // Written as two bytes, 1 or 0, the same width that readElement reads.
                buf.writeShort((Boolean) value ? 1 : 0);
                return;
            case SINT:
            case BYTE:
            case USINT:
                // writeByte keeps only the low 8 bits, so USINT 255 and SINT -1 both write 0xFF.
                buf.writeByte(((Number) value).intValue());
                return;
            case INT:
            case WORD:
            case UINT:
                buf.writeShort(((Number) value).intValue());
                return;
            case DINT:
            case DWORD:
            case UDINT:
                // The long is cut to its low 32 bits, so a UDINT above Integer.MAX_VALUE, e.g.
                // 4_000_000_000, writes its unsigned bit pattern.
                buf.writeInt((int) ((Number) value).longValue());
                return;
            case LINT:
            case LWORD:
            case ULINT:
                buf.writeLong(((Number) value).longValue());
                return;
            case REAL:
                buf.writeFloat(((Number) value).floatValue());
                return;
            case LREAL:
                buf.writeDouble(((Number) value).doubleValue());
                return;
            case STRING:
                // Only the UTF-8 bytes are written here, with no 2-byte length in front.
                buf.writeBytes(((String) value).getBytes(StandardCharsets.UTF_8));
                return;
            default:
                throw new IllegalArgumentException("unsupported tag type: " + cipType);
        }
    }

    private static void flatten(Object value, List<Object> elements) {
        // A null or a non-array value counts as one element, so a null element still counts toward
        // the size check.
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                flatten(Array.get(value, i), elements);
            }
        } else {
            elements.add(value);
        }
    }

    /**
     * Decodes the low {@code digits} BCD nibbles of a value.
     */
    private static long fromBcd(long bcd, int digits) {
        long result = 0;
        for (int i = digits - 1; i >= 0; i--) {
            // Nibbles are taken from the most significant digit down, e.g. 0x0042 with 4 digits
            // gives 42. A nibble from A to F throws.
            int nibble = (int) ((bcd >>> (i * 4)) & 0xF);
            if (nibble > 9) {
                throw new IllegalArgumentException("not a BCD value: " + Long.toHexString(bcd));
            }
            result = result * 10 + nibble;
        }
        return result;
    }

    /**
     * Encodes a value as {@code digits} BCD nibbles.
     */
    private static long toBcd(long value, int digits) {
        // A negative value, or one with more than the given number of digits, throws. The digits <
        // 19 guard keeps pow10 from overflowing a long.
        if (value < 0 || (digits < 19 && value >= pow10(digits))) {
            throw new IllegalArgumentException("value out of BCD range: " + value);
        }
        long result = 0;
        // The loop stops once the value reaches 0, which leaves the upper nibbles zero, e.g. 42
        // gives 0x0042.
        for (int i = 0; i < digits && value > 0; i++) {
            result |= (value % 10) << (i * 4);
            value /= 10;
        }
        return result;
    }

    private static long pow10(int n) {
        long p = 1;
        for (int i = 0; i < n; i++) p *= 10;
        return p;
    }

    @SuppressWarnings("deprecation")
    private static ByteBuf le(ByteBuf buffer) {
        // order() is deprecated in Netty, but it returns a view over the same memory and indices,
        // not a copy.
        return buffer.order(ByteOrder.LITTLE_ENDIAN);
    }
}
