/*
 * Converts between the raw bytes of MELSEC batch and random read/write payloads and Java or OPC UA
 * unsigned values. Word-unit reads and writes pick a ByteOps from the data type's byte-order and
 * word-order attributes through getOps, then branch on the MitsubishiDataType subclass. Bit types
 * reuse the reading of their underlying type, Str and WStr scan for a zero terminator, and long
 * timer devices decode one 8-byte slot per point. Array readers size the result as the product of
 * the dimensions and unflatten only multi-dimensional shapes. Bit-unit helpers pack two points per
 * byte, one per nibble.
 */
package com.garvozo.ignition.drivers.mitsubishi.util;

import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiDataType;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteArrayByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.ByteOpsOpcUaExtensionsKt;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class MitsubishiByteUtil {

    /**
     * Decodes one value starting at a byte offset. The checks run in a fixed order: Bit first,
     * then strings, then long timer devices, then the plain numeric types. So a long timer device
     * is decoded by readLongTimerValue whatever numeric type is requested.
     */
    public static Object readBatchWordValue(
        byte[] bytes, int offset,
        Device device, MitsubishiDataType dataType) {

        ByteOps<byte[]> ops = getOps(dataType);

        if (dataType instanceof MitsubishiDataType.Bit bit) {
            // The word holding the bit is read with the underlying type, so its byte and word
            // order apply before the bit is picked out.
            var underlyingValue = readBatchWordValue(bytes, offset, device, bit.getUnderlying());
            if (underlyingValue instanceof Number num) {
                long mask = num.longValue();
                // Shifts the chosen bit down to position 0, e.g. an underlying value of 0x0004
                // with index 2 gives true and with index 1 gives false.
                return ((mask >>> bit.getIndex()) & 0x01) == 0x01;
            } else {
                throw new IllegalArgumentException(String.format("not a number: %s", underlyingValue));
            }
        } else if (dataType instanceof MitsubishiDataType.Str || dataType instanceof MitsubishiDataType.WStr) {

            // Only the bytes before the terminator are decoded. For a Str of size 8 holding "AB"
            // and then zeros, the terminator sits at offset + 2, so the string has length 2. With
            // no terminator in the field, all size() bytes are decoded.
            int terminatorOffset = getNullTerminatorOffset(dataType, bytes, offset, offset + dataType.size());
            var charset = getCharset(dataType);
            return new String(bytes, offset, terminatorOffset - offset, charset);

        } else {

            if (device.isLongTimer()) {

                return readLongTimerValue(bytes, offset, device, dataType);

            } else if (dataType instanceof MitsubishiDataType.Bool) {
                // On devices whose native point type is BIT, offset is a bit index rather than a
                // byte offset, and readPackedBit locates the word that holds it.
                if (device.getNativePointType() == PointType.BIT) {
                    return readPackedBit(ops, bytes, offset);
                } else {
                    return ops.readBoolean(bytes, offset);
                }
            } else if (dataType instanceof MitsubishiDataType.Int16) {
                return ops.readShort(bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.Int32) {
                return ops.readInt(bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.Int64) {
                return ops.readLong(bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.UInt16) {
                return ByteOpsOpcUaExtensionsKt.readUShort(ops, bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.UInt32) {
                return ByteOpsOpcUaExtensionsKt.readUInteger(ops, bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.UInt64) {
                return ByteOpsOpcUaExtensionsKt.readULong(ops, bytes, offset);
            } else if (dataType instanceof MitsubishiDataType.Float) {
                return ops.readFloat(bytes, offset);
            } else {
                // Any data type not matched above is decoded as a double.
                return ops.readDouble(bytes, offset);
            }

        }
    }

    /**
     * Works like readBatchWordValue but over consecutive elements, and rejects any type without an
     * explicit branch, Bit and strings included.
     */
    public static Object readBatchWordArray(byte[] bytes, int offset, int[] dimensions, Device device, MitsubishiDataType dataType) {
        ByteOps<byte[]> ops = getOps(dataType);

        // The element count is the product of the dimensions, starting from 1. An empty dimensions
        // array gives one element, and any zero dimension gives none.
        int length = Arrays.stream(dimensions).reduce(1, (acc, dim) -> acc * dim);

        Object flatArray;
        if (device.isLongTimer()) {

            flatArray = readLongTimerArray(bytes, offset, length, device, dataType);

        } else if (dataType instanceof MitsubishiDataType.Bool) {
            if (device.getNativePointType() == PointType.BIT) {
                flatArray = readPackedBitArray(ops, bytes, offset, length);
            } else {
                flatArray = ops.readBooleanArray(bytes, offset, length);
            }
        } else if (dataType instanceof MitsubishiDataType.Int16) {
            flatArray = ops.readShortArray(bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.Int32) {
            flatArray = ops.readIntArray(bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.Int64) {
            flatArray = ops.readLongArray(bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.UInt16) {
            flatArray = ByteOpsOpcUaExtensionsKt.readUShortArray(ops, bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.UInt32) {
            flatArray = ByteOpsOpcUaExtensionsKt.readUIntegerArray(ops, bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.UInt64) {
            flatArray = ByteOpsOpcUaExtensionsKt.readULongArray(ops, bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.Float) {
            flatArray = ops.readFloatArray(bytes, offset, length);
        } else if (dataType instanceof MitsubishiDataType.Double) {
            flatArray = ops.readDoubleArray(bytes, offset, length);
        } else {
            throw new IllegalArgumentException(String.format("unsupported datatype for array: %s", dataType));
        }

        // Dimensions {2, 3} read 6 elements and return them reshaped as 2 by 3, while a single
        // dimension returns the flat array as read.
        if (dimensions.length > 1) {
            return ArrayUtil.unflatten(flatArray, dimensions);
        } else {
            return flatArray;
        }
    }

    /**
     * Reads the 8-byte slot as a long through ops, so byte and word order apply. LTS and LSTS test
     * bit 33 and LTC and LSTC test bit 32. For example, a slot value of 0x0000000200000000 is true
     * for LTS but false for LTC. LTN and LSTN reread the first four bytes of the slot as a 32-bit
     * value.
     */
    private static Object readLongTimerValue(byte[] bytes, int offset, Device device, MitsubishiDataType dataType) {
        ByteOps<byte[]> ops = getOps(dataType);
        long value = ops.readLong(bytes, offset);
        return switch (device) {
            case LTS, LSTS -> ((value >>> 33) & 0x01) == 0x01;
            case LTC, LSTC -> ((value >>> 32) & 0x01) == 0x01;
            case LTN, LSTN -> {
                if (dataType instanceof MitsubishiDataType.Int32) {
                    yield ops.readInt(bytes, offset);
                } else {
                    // Assertions run only when enabled, so otherwise every type other than Int32
                    // is read here as an unsigned 32-bit value.
                    assert dataType instanceof MitsubishiDataType.UInt32;
                    yield ByteOpsOpcUaExtensionsKt.readUInteger(ops, bytes, offset);
                }
            }
            default -> throw new IllegalArgumentException(String.format("device is not a Long Timer or Long Retentive Timer: %s", device));
        };
    }

    /**
     * Element i starts at offset + i * 8; for length 3 from offset 0, the slots are read at 0, 8
     * and 16. Devices other than LTN and LSTN give Boolean elements, and any device that is not a
     * long timer still fails inside readLongTimerValue.
     */
    private static Object readLongTimerArray(byte[] bytes, int offset, int length, Device device, MitsubishiDataType dataType) {
        if (device == Device.LTN || device == Device.LSTN) {
            if (dataType instanceof MitsubishiDataType.Int32) {
                var results = new Integer[length];
                for (int i=0; i < length; i++) {
                    results[i] = (Integer) readLongTimerValue(bytes, offset + (i * 8), device, dataType);
                }
                return results;
            } else {
                assert dataType instanceof MitsubishiDataType.UInt32;
                var results = new UInteger[length];
                for (int i=0; i < length; i++) {
                    results[i] = (UInteger) readLongTimerValue(bytes, offset + (i * 8), device, dataType);
                }
                return results;
            }
        } else {
            var results = new Boolean[length];
            for (int i=0; i < length; i++) {
                results[i] = (Boolean) readLongTimerValue(bytes, offset + (i * 8), device, dataType);
            }
            return results;
        }
    }

    /**
     * Treats offset as a bit index into 16-bit words. The word starts at byte (offset / 16) * 2
     * and the bit within it is offset % 16. For example, bit index 19 reads the word at byte 2 and
     * tests bit 3. The word is read through ops, so byte order decides which byte holds bits 0 to
     * 7.
     */
    private static boolean readPackedBit(ByteOps<byte[]> ops, byte[] bytes, int offset) {
        int bitOffset = (offset / 16) * 2;
        int bitsOffset = offset % 16;
        return ((ops.readShort(bytes, bitOffset) >>> bitsOffset) & 0x01) == 0x01;
    }

    private static boolean[] readPackedBitArray(ByteOps<byte[]> ops, byte[] bytes, int offset, int length) {
        var arr = new boolean[length];
        // The loop runs over absolute bit indices and stores each result at its position relative
        // to offset.
        for (int i=offset; i < offset + length; i++) {
            arr[i - offset] = readPackedBit(ops, bytes, i);
        }

        return arr;
    }

    /**
     * Moving the writer index to offset makes the encoded bytes land from there on. Netty's
     * writerIndex throws if offset is below the reader index or beyond capacity. Value must
     * already be the exact boxed type for the data type, or the cast fails. Bool and Bit are not
     * handled and throw.
     */
    public static void writeBatchWordValue(ByteBuf buffer, int offset, MitsubishiDataType dataType, Object value) {
        buffer.writerIndex(offset);
        ByteOps<byte[]> ops = getOps(dataType);

        if (dataType instanceof MitsubishiDataType.Int16) {
            short v = (short) value;
            buffer.writeBytes(ops.writeShort(v));
        } else if (dataType instanceof MitsubishiDataType.Int32) {
            int v = (Integer) value;
            buffer.writeBytes(ops.writeInt(v));
        } else if (dataType instanceof MitsubishiDataType.Int64) {
            long v = (Long) value;
            buffer.writeBytes(ops.writeLong(v));
        } else if (dataType instanceof MitsubishiDataType.UInt16) {
            var v = (UShort) value;
            buffer.writeBytes(ops.writeUnsignedShort(v.intValue()));
        } else if (dataType instanceof MitsubishiDataType.UInt32) {
            var v = (UInteger) value;
            buffer.writeBytes(ops.writeUnsignedInt(v.longValue()));
        } else if (dataType instanceof MitsubishiDataType.UInt64) {
            var v = (ULong) value;
            buffer.writeBytes(ops.writeLong(v.longValue()));
        } else if (dataType instanceof MitsubishiDataType.Float) {
            var v = (Float) value;
            buffer.writeBytes(ops.writeFloat(v));
        } else if (dataType instanceof MitsubishiDataType.Double) {
            var v = (Double) value;
            buffer.writeBytes(ops.writeDouble(v));
        } else if (dataType instanceof MitsubishiDataType.Str) {
            var v = (String) value;
            var charset = getCharset(dataType);
            var encoder = charset.newEncoder();
            
            // maximum byte length
            var srcBytes = new byte[v.length()];
            // Zero-filled to the field size, so shorter strings end up null-padded. A string of
            // size() bytes or more gets no terminator, and readBatchWordValue then decodes the
            // whole field.
            var destBytes = new byte[dataType.size()];

            int srcBytesIndex = 0;

            // Steps by whole code points but tests and encodes by char.
            // CharsetEncoder.canEncode(char) returns false for a surrogate, so a supplementary
            // character becomes one '?' per char, two in all. Each char therefore yields exactly
            // one byte, which keeps srcBytesIndex within v.length().
            for (int i = 0; i < v.length(); i += Character.charCount(v.codePointAt(i))) {
                int codePoint = v.codePointAt(i);

                if (encoder.canEncode(v.charAt(i))) {
                    // windows-1252 is single-byte, so the first byte of the encoded char is its
                    // whole encoding.
                    srcBytes[srcBytesIndex++] = String.valueOf(v.charAt(i)).getBytes(charset)[0];
                } else {
                    // substitute with 0x3f ('?')
                    for (int j = 0; j < Character.charCount(codePoint); j++) {
                        srcBytes[srcBytesIndex++] = 0x3f;
                    }
                }
            }

            // Truncates to the field size. For size 4, "AB" is written as 41 42 00 00, and
            // "ABCDEF" as its first four bytes.
            System.arraycopy(srcBytes, 0, destBytes, 0, Math.min(dataType.size(), srcBytes.length));
            buffer.writeBytes(destBytes);

        } else if (dataType instanceof MitsubishiDataType.WStr) {
            var v = (String) value;
            // Encoded as UTF-16 in the data type's byte order, then truncated or zero-padded to
            // size() bytes like Str.
            var srcBytes = v.getBytes(getCharset(dataType));
            var destBytes = new byte[dataType.size()];

            System.arraycopy(srcBytes, 0, destBytes, 0, Math.min(dataType.size(), srcBytes.length));
            buffer.writeBytes(destBytes);
        } else {
            throw new IllegalArgumentException(String.format("unsupported datatype: %s", dataType));
        }
    }

    /**
     * Writes one-dimensional boxed arrays only, so primitive or nested arrays fail their cast.
     * Bool and string arrays throw.
     */
    public static void writeBatchWordArray(ByteBuf buffer, int offset, MitsubishiDataType dataType, Object value) {
        buffer.writerIndex(offset);
        ByteOps<byte[]> ops = getOps(dataType);
        if (dataType instanceof MitsubishiDataType.Int16) {
            var v = (Short[]) value;
            buffer.writeBytes(ops.writeShortArray(v));
        } else if (dataType instanceof MitsubishiDataType.Int32) {
            var v = (Integer[]) value;
            buffer.writeBytes(ops.writeIntArray(v));
        } else if (dataType instanceof MitsubishiDataType.Int64) {
            var v = (Long[]) value;
            buffer.writeBytes(ops.writeLongArray(v));
        } else if (dataType instanceof MitsubishiDataType.UInt16) {
            var v = (UShort[]) value;
            buffer.writeBytes(ByteOpsOpcUaExtensionsKt.writeUShortArray(ops, v));
        } else if (dataType instanceof MitsubishiDataType.UInt32) {
            var v = (UInteger[]) value;
            buffer.writeBytes(ByteOpsOpcUaExtensionsKt.writeUIntegerArray(ops, v));
        } else if (dataType instanceof MitsubishiDataType.UInt64) {
            var v = (ULong[]) value;
            buffer.writeBytes(ByteOpsOpcUaExtensionsKt.writeULongArray(ops, v));
        } else if (dataType instanceof MitsubishiDataType.Float) {
            var v = (Float[]) value;
            buffer.writeBytes(ops.writeFloatArray(v));
        } else if (dataType instanceof MitsubishiDataType.Double) {
            var v = (Double[]) value;
            buffer.writeBytes(ops.writeDoubleArray(v));
        } else {
            throw new IllegalArgumentException(String.format("unsupported datatype for array: %s", dataType));
        }
    }

    /**
     * In bit-unit payloads each byte carries two points, with the even point in bit 4 and the odd
     * point in bit 0. For example, point 3 is bit 0 of byte 1.
     */
    public static boolean readBatchBitValue(byte[] bytes, int offset) {
        int byteOffset = offset / 2;
        int bitsOffset = offset % 2 == 0 ? 4 : 0;
        return ((bytes[byteOffset] >> bitsOffset) & 0x01) == 0x01;
    }

    /**
     * Unlike readBatchWordArray, offset here is a point index and comes after dimensions.
     */
    public static Object readBatchBitArray(byte[] bytes, int[] dimensions, int offset) {
        var length = Arrays.stream(dimensions).reduce(1, (acc, dim) -> acc * dim);
        var flatArray = new boolean[length];

        for (int i=0; i < length; i++) {
            flatArray[i] = readBatchBitValue(bytes, offset + i);
        }

        if (dimensions.length > 1) {
            return ArrayUtil.unflatten(flatArray, dimensions);
        } else {
            return flatArray;
        }
    }

    /**
     * Reads the byte back, changes one bit and stores it again, so the other point in the same
     * byte is kept. It uses absolute get and set, leaving the reader and writer indices unmoved.
     * For example, setting point 4 true ORs 0x10 into byte 2.
     */
    public static void writeBatchBitValue(ByteBuf buffer, int offset, boolean value) {
        int byteOffset = offset / 2;
        int bitsOffset = offset % 2 == 0 ? 4 : 0;
        byte v = buffer.getByte(byteOffset);
        if (value) {
            v |= (1 << bitsOffset);
        } else {
            v &= ~(1 << bitsOffset);
        }
        buffer.setByte(byteOffset, v);
    }

    /**
     * Appends at the current writer index: two little-endian bytes for iQR, one byte for every
     * other series.
     */
    public static void writeRandomBitValue(MelsecSeries series, ByteBuf buffer, boolean value) {
        int intValue = value ? 1 : 0;

        if (series == MelsecSeries.iQR) {
            buffer.writeShortLE(intValue);
        } else {
            buffer.writeByte(intValue);
        }
    }


    /**
     * A LOW_HIGH word order turns on word swapping in the returned ByteOps; any other word order
     * leaves it off.
     */
    private static ByteOps<byte[]> getOps(MitsubishiDataType dataType) {
        var byteOrder = (ByteOrder) dataType.getAttributeValueOrDefault(MitsubishiDataType.DataTypeAttribute.ByteOrderAttribute.INSTANCE);
        var wordSwap = dataType.getAttributeValueOrDefault(MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.INSTANCE) == MitsubishiDataType.DataTypeAttribute.WordOrderAttribute.WordOrder.LOW_HIGH;
        return ByteArrayByteOps.Companion.get(byteOrder, wordSwap);
    }

    /**
     * Returns the offset of the first terminator, or end when none lies in range. Str stops at a
     * single zero byte, and WStr steps by two and stops only at a zero pair.
     */
    private static int getNullTerminatorOffset(MitsubishiDataType dataType, byte[] bytes, int start, int end) {
        int i = start;

        if (dataType instanceof MitsubishiDataType.Str) {
            while (i < end && bytes[i] != 0) {
                i++;
            }
        } else if (dataType instanceof MitsubishiDataType.WStr) {
            while (i < end && (bytes[i] != 0 || bytes[i + 1] != 0)) {
                i += 2;
            }
        } else {
            throw new IllegalArgumentException("expected Str or WStr: " + dataType);
        }

        return i;
    }

    /**
     * Str is single-byte windows-1252. WStr picks UTF-16LE or UTF-16BE from the byte-order
     * attribute, so text follows the same endianness as the numeric types.
     */
    private static Charset getCharset(MitsubishiDataType dataType) {
        if (dataType instanceof MitsubishiDataType.Str) {
            return Charset.forName("windows-1252");
        } else if (dataType instanceof MitsubishiDataType.WStr) {
            var byteOrder = (ByteOrder) dataType.getAttributeValueOrDefault(MitsubishiDataType.DataTypeAttribute.ByteOrderAttribute.INSTANCE);
            return byteOrder.equals(ByteOrder.LITTLE_ENDIAN) ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_16BE;
        } else {
            throw new IllegalArgumentException("expected Str or WStr: " + dataType);
        }
    }
}
