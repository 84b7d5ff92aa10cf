/*
 * Checks how many data bytes a 1E word read expects back from the point count in its request.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Frame1ERequestTest {

    @Test
    void wordReadOf200PointsExpects400DataBytes() {
        // Head device (4 bytes), device code (2 bytes), then the point count byte.
        byte[] requestData = {0, 0, 0, 0, 0x20, 0x44, (byte) 200, 0};
        Frame1ERequest request = new Frame1ERequest((byte) 0x01, (short) 0xFF, 10, Unpooled.wrappedBuffer(requestData));

        // 200 points of one word, two bytes each: 200 × 2 = 400.
        assertEquals(400, request.getExpectedResponseDataLength());
    }
}
