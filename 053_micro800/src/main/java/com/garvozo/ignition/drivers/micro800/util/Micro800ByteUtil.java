/*
 * Converts between Micro800 wire bytes and Java values, choosing the encoding by CipDataType.
 * readValue and readArrayValue decode little-endian scalars and arrays from a byte array at an
 * offset the caller gives, writeValue appends one value to a Netty buffer, and getCipDataTypeSize
 * reports an element's width. Strings use a one-byte length prefix followed by a fixed slot sized
 * by the tag's string size, and the read and write paths must agree on that layout for arrays of
 * strings to line up.
 */
package com.garvozo.ignition.drivers.micro800.util;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.drivers.micro800.cip.CipDataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteArrayByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ByteOps;
import com.garvozo.ignition.gateway.opcua.util.bytes.ext.opcua.ByteOpsOpcUaExtensionsKt;

import io.netty.buffer.ByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

public class Micro800ByteUtil {
    /**
     * Every multi-byte value is read and written least significant byte first, so an INT of 0x1234
     * is laid out as 0x34 then 0x12.
     */
    private static final ByteOps<byte[]> OPS = ByteArrayByteOps.Companion.get(ByteOrder.LITTLE_ENDIAN);

    private Micro800ByteUtil() {
    }

    /**
     * Returns the boxed value of one element at offset; the switch has no default, so it compiles
     * only while it names every CipDataType constant, and adding a constant forces a new case
     * here.
     */
    public static Object readValue(byte[] bytes, int offset, CipDataType cipDataType) {
        return switch (cipDataType) {
            case BOOL -> OPS.readBoolean(bytes, offset);
            case SINT -> OPS.readByte(bytes, offset);
            case INT -> OPS.readShort(bytes, offset);
            case DINT -> OPS.readInt(bytes, offset);
            case LINT -> OPS.readLong(bytes, offset);
            case USINT -> OPS.readUnsignedByte(bytes, offset);
            // The unsigned 16-bit reader yields an int, which is wrapped in a UShort so UINT
            // values come back as the same type writeValue casts to.
            case UINT -> Unsigned.ushort(OPS.readUnsignedShort(bytes, offset));
            case UDINT -> OPS.readUnsignedInt(bytes, offset);
            case ULINT -> ByteOpsOpcUaExtensionsKt.readULong(OPS, bytes, offset);
            case REAL -> OPS.readFloat(bytes, offset);
            case LREAL -> OPS.readDouble(bytes, offset);
            case SHORT_STRING -> {
                // The first byte is an unsigned length from 0 to 255 and the text follows it:
                // bytes {3, 'a', 'b', 'c'} give "abc", a zero length gives an empty string, and a
                // length running past the array end makes arraycopy throw.
                int length = bytes[offset] & 0xFF;
                byte[] data = new byte[length];
                if (length > 0) {
                    System.arraycopy(bytes, offset + 1, data, 0, length);
                }
                yield new String(data, StandardCharsets.UTF_8);
            }
        };
    }

    public static boolean readBit(Object value, int index) {
        var number = TypeUtilities.coerceGeneric(value, Number.class);
        // Shifts the coerced value right without sign fill and tests the low bit: value 6 with
        // index 1 gives 6 >>> 1 = 3, low bit 1, so true; Java takes a long's shift distance modulo
        // 64.
        return (number.longValue() >>> index & 0x01) == 0x01;
    }

    public static Object readArrayValue(byte[] bytes, int offset, CipDataType cipDataType, Micro800Tag tag) {
        // The element count comes from the tag's dimension, not from the byte array, so the caller
        // must supply enough bytes for every element after offset.
        int length = tag.getDimension().getElementCount();
        return switch (cipDataType) {
            case BOOL -> OPS.readBooleanArray(bytes, offset, length);
            case SINT -> OPS.readByteArray(bytes, offset, length);
            case INT -> OPS.readShortArray(bytes, offset, length);
            case DINT -> OPS.readIntArray(bytes, offset, length);
            case LINT -> OPS.readLongArray(bytes, offset, length);
            case USINT -> OPS.readUnsignedByteArray(bytes, offset, length);
            case UINT -> OPS.readUnsignedShortArray(bytes, offset, length);
            case UDINT -> OPS.readUnsignedIntArray(bytes, offset, length);
            case ULINT -> ByteOpsOpcUaExtensionsKt.readULongArray(OPS, bytes, offset, length);
            case REAL -> OPS.readFloatArray(bytes, offset, length);
            case LREAL -> OPS.readDoubleArray(bytes, offset, length);
            case SHORT_STRING -> {
                var array = new String[length];
                int currentOffset = offset;
                for (int i = 0; i < length; i++) {
                    array[i] = (String) readValue(bytes, currentOffset, cipDataType);
                    // Advances by the whole element slot: the prefix byte plus the configured
                    // string size, matching the padded frame that writeValue produces.
                    currentOffset += (tag.getStringSize() + 1);
                }
                yield array;
            }
        };
    }

    /**
     * The value must already be the Java type matching the tag's CipDataType, such as Short for
     * INT or UShort for UINT; any other type fails its cast with ClassCastException.
     */
    public static void writeValue(ByteBuf buffer, Micro800Tag tag, Object value) {
        CipDataType cipDataType = tag.getCipDataType();
        switch (cipDataType) {
            case BOOL -> buffer.writeBytes(OPS.writeBoolean((Boolean) value));
            case SINT -> buffer.writeBytes(OPS.writeByte((Byte) value));
            case INT -> buffer.writeBytes(OPS.writeShort((Short) value));
            case DINT -> buffer.writeBytes(OPS.writeInt((Integer) value));
            case LINT -> buffer.writeBytes(OPS.writeLong((Long) value));
            case USINT -> buffer.writeBytes(OPS.writeUnsignedByte(((UByte) value).shortValue()));
            case UINT -> buffer.writeBytes(OPS.writeUnsignedShort(((UShort) value).intValue()));
            case UDINT -> buffer.writeBytes(OPS.writeUnsignedInt(((UInteger) value).longValue()));
            case ULINT -> buffer.writeBytes(ByteOpsOpcUaExtensionsKt.writeULong(OPS, (ULong) value));
            case REAL -> buffer.writeBytes(OPS.writeFloat((Float) value));
            case LREAL -> buffer.writeBytes(OPS.writeDouble((Double) value));
            case SHORT_STRING -> {
                // Writes a frame of one length byte plus exactly getStringSize() bytes: with size
                // 5, "hi" becomes {2, 'h', 'i', 0, 0, 0}; longer text is cut by byte count, and
                // the zero padding keeps every element the same width for readArrayValue.
                String string = (String) value;
                int length = tag.getStringSize();
                byte[] data = new byte[length];
                byte[] stringData = string.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(stringData, 0, data, 0, Math.min(length, stringData.length));
                buffer.writeByte(Math.min(length, stringData.length));
                buffer.writeBytes(data);
            }
            default -> throw new IllegalArgumentException("unsupported cip data type: %s".formatted(cipDataType));
        }
    }

    /**
     * Returns the payload width in bytes per element; for SHORT_STRING this is the configured
     * string size alone, one less than the stride readArrayValue steps by, because the length
     * prefix is not counted.
     */
    public static int getCipDataTypeSize(Micro800Tag tag) {
        return switch (tag.getCipDataType()) {
            case BOOL, SINT, USINT -> 1;
            case INT, UINT -> 2;
            case DINT, UDINT, REAL -> 4;
            case LINT, ULINT, LREAL -> 8;
            case SHORT_STRING -> tag.getStringSize();
        };
    }
}
