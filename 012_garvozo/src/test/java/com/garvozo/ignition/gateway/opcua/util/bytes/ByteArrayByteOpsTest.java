package com.garvozo.ignition.gateway.opcua.util.bytes;

import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ByteArrayByteOpsTest {

    @Test
    void littleEndianWordSwappedPutsTheFirstWordHighest() {
        ByteOps<byte[]> ops = ByteArrayByteOps.Companion.get(ByteOrder.LITTLE_ENDIAN, true);

        byte[] bytes = {0x34, 0x12, 0x78, 0x56};

        assertEquals(0x12345678, ops.readInt(bytes, 0));
        assertArrayEquals(bytes, ops.writeInt(0x12345678));
        // The word order holds across all four words of a long.
        assertEquals(0x1122334455667788L, ops.readLong(new byte[]{0x22, 0x11, 0x44, 0x33, 0x66, 0x55, (byte) 0x88, 0x77}, 0));
    }
}
