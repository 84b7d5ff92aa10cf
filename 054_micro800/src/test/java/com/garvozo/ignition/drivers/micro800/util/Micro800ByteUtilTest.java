/*
 * Checks the bytes Micro800ByteUtil writes for an unsigned word, a padded string and a string
 * array, that reading them back returns the value, and one bit read.
 */
package com.garvozo.ignition.drivers.micro800.util;

import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Dimension;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.eclipse.milo.opcua.sdk.core.AccessLevel;
import org.eclipse.milo.opcua.stack.core.OpcUaDataType;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Micro800ByteUtilTest {

    /**
     * A scalar tag named T; stringSize is the configured string length and is 0 where the type is
     * not a string.
     */
    private static Micro800Tag tag(Micro800DataType type, int stringSize) throws Exception {
        return new Micro800Tag(Micro800AddressParser.parseStaticAddress("T"), type.getCipDataType(),
            Micro800Dimension.SCALAR, stringSize, AccessLevel.READ_WRITE);
    }

    /**
     * Encodes into a fresh buffer and returns just the bytes written.
     */
    private static byte[] write(Micro800Tag tag, Object value) {
        var buffer = Unpooled.buffer();
        Micro800ByteUtil.writeValue(buffer, tag, value);
        return ByteBufUtil.getBytes(buffer);
    }

    @Test
    void valuesTravelLittleEndianInTheirMicro800Type() throws Exception {
        // WORD travels as a CIP UINT and shows as an OPC UA UInt16.
        Micro800Tag word = tag(Micro800DataType.WORD, 0);
        assertEquals(OpcUaDataType.UInt16, word.getOpcUaDataType().orElseThrow());
        byte[] bytes = write(word, Unsigned.ushort(0xFFFE));
        // Low byte first: 0xFFFE goes out as FE then FF.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF}, bytes);
        assertEquals(Unsigned.ushort(0xFFFE), Micro800ByteUtil.readValue(bytes, 0, word.getCipDataType()));

        // A string is padded to its configured size behind a one-byte length.
        Micro800Tag string = tag(Micro800DataType.STRING, 5);
        bytes = write(string, "abc");
        // Length byte 3, the three characters, then two zero bytes to fill the size of 5: six
        // bytes in all.
        assertArrayEquals(new byte[]{3, 'a', 'b', 'c', 0, 0}, bytes);
        // Reading takes only as many characters as the length byte gives, so the padding stays out
        // of the string.
        assertEquals("abc", Micro800ByteUtil.readValue(bytes, 0, string.getCipDataType()));

        // Bit 63 is the sign bit, the only bit set in Long.MIN_VALUE.
        assertTrue(Micro800ByteUtil.readBit(Long.MIN_VALUE, 63));
    }

    @Test
    void shortStringArrayElementsTakeWholePaddedSlots() throws Exception {
        Micro800Tag strings = new Micro800Tag(Micro800AddressParser.parseStaticAddress("T"),
            Micro800DataType.STRING.getCipDataType(), Micro800Dimension.parse("[0..1]"), 5, AccessLevel.READ_WRITE);
        byte[] first = write(strings, "ab");
        byte[] second = write(strings, "cd");
        // Two written slots laid end to end, one per array element.
        byte[] bytes = new byte[first.length + second.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);

        // Each element is read from a whole slot of 1 + 5 bytes, so the second starts at byte 6
        // even though the first string holds only 2 characters.
        assertArrayEquals(new String[]{"ab", "cd"},
            (String[]) Micro800ByteUtil.readArrayValue(bytes, 0, strings.getCipDataType(), strings));
    }
}
