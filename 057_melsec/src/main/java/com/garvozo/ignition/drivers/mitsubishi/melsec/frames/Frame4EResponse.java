/*
 * Extends the 3E response with a serial number and decodes and encodes the 4E layout. That layout
 * is subheader D4 00, the serial number, two reserved bytes, the access route, the length, and the
 * end code. Response data follows for end code 0, and error information otherwise. The class
 * declares its own FIXED_VALUE and a static validateFixedValue that hide the 3E ones, and its
 * Serializer's unqualified uses of both resolve to these 4E versions. As in the 3E frame, the
 * length field counts the end code's two bytes plus the payload, while equality and hashing add
 * the serial number to the inherited fields.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import com.garvozo.ignition.drivers.mitsubishi.melsec.AccessRouteE;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.StringJoiner;

public class Frame4EResponse extends Frame3EResponse {

    /**
     * Hides the 3E constant D0 00, which the 3E serializer keeps using.
     */
    private static final byte[] FIXED_VALUE = new byte[]{(byte) 0xD4, 0x00};

    private final int serialNumber;

    public Frame4EResponse(int serialNumber, AccessRouteE accessRoute, int endCode, ByteBuf responseData, ByteBuf errorInformation) {
        super(accessRoute, endCode, responseData, errorInformation);

        this.serialNumber = serialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame4EResponse)) return false;
        if (!super.equals(o)) return false;
        Frame4EResponse that = (Frame4EResponse) o;
        return serialNumber == that.serialNumber;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + serialNumber;
        return result;
    }

    @Override
    public String toString() {
        // The buffers are printed with ByteBuf's own toString, which describes the buffer object
        // rather than dumping its bytes as the 4E request's toString does.
        return new StringJoiner(", ", Frame4EResponse.class.getSimpleName() + "[", "]")
            .add("serialNumber=" + serialNumber)
            .add("accessRoute=" + getAccessRoute())
            .add("endCode=" + getEndCode())
            .add("responseData=" + getResponseData())
            .add("errorInformation=" + getErrorInformation())
            .toString();
    }

    public static void encode(Frame4EResponse response, ByteBuf buffer) {
        // Names the 4E serializer explicitly; the inherited 3E serializer would write D0 00 and no
        // serial number.
        Frame4EResponse.Serializer.INSTANCE.encode(response, buffer);
    }

    public static Frame4EResponse decode(ByteBuf buffer) {
        return Frame4EResponse.Serializer.INSTANCE.decode(buffer);
    }

    /**
     * Validate that the {@code Subheader} matches the expected fixed value ({@code D4 00}) of a 4E Frame response.
     *
     * @param buffer          the buffer containing a 4E Frame response.
     * @param moveReaderIndex to advance the {@link ByteBuf#readerIndex()} past the fixed value or not
     */
    public static void validateFixedValue(ByteBuf buffer, boolean moveReaderIndex) {
        // With moveReaderIndex false this only peeks and leaves the index where it was. A mismatch
        // throws before the reset, leaving the index two bytes further on, and the mark replaces
        // any earlier mark on the buffer.
        buffer.markReaderIndex();

        byte[] fixedValue = new byte[2];
        buffer.readBytes(fixedValue);
        if (!Arrays.equals(fixedValue, FIXED_VALUE)) {
            throw new DecoderException("unexpected subheader fixed value: " + ByteBufUtil.hexDump(fixedValue));
        }

        if (!moveReaderIndex) {
            buffer.resetReaderIndex();
        }
    }

    public static class Serializer {

        private static final Frame4EResponse.Serializer INSTANCE = new Frame4EResponse.Serializer();

        public void encode(Frame4EResponse response, ByteBuf buffer) {
            // subheader: fixed value, serial number, reserved
            buffer.writeBytes(FIXED_VALUE);
            // Only the low 16 bits of the serial number are written, little-endian, then a
            // big-endian zero short fills the two reserved bytes.
            buffer.writeShortLE(response.getSerialNumber());
            buffer.writeShort(0);

            AccessRouteE.encode(response.getAccessRoute(), buffer);

            int responseDataLength;
            if (response.getEndCode() == 0x00) {
                // 2 bytes for end code + response data
                responseDataLength = 2 + response.getResponseData().readableBytes();
            } else {
                // 2 bytes for end code + error information
                responseDataLength = 2 + response.getErrorInformation().readableBytes();
            }
            // For example, end code 0 with 4 data bytes writes 6; a nonzero end code counts the
            // error bytes instead.
            buffer.writeShortLE(responseDataLength);

            buffer.writeShortLE(response.getEndCode());

            if (response.getEndCode() == 0x00) {
                buffer.writeBytes(response.getResponseData());
            } else {
                buffer.writeBytes(response.getErrorInformation());
            }
        }

        public Frame4EResponse decode(ByteBuf buffer) {
            // Resolves to this class's check for D4 00, not the hidden 3E check for D0 00, and
            // consumes those two bytes.
            validateFixedValue(buffer, true);

            int serialNumber = buffer.readUnsignedShortLE();

            short reserved = buffer.readShort();
            // Checked only when assertions are enabled; otherwise the reserved bytes are skipped
            // whatever they hold.
            assert reserved == 0;

            AccessRouteE accessRoute = AccessRouteE.decode(buffer);

            int responseDataLength = buffer.readUnsignedShortLE();
            // Below 2 there is no room for the end code, so the frame is rejected before the end
            // code is read.
            if (responseDataLength < 2) {
                throw new DecoderException("responseDataLength < 2: " + responseDataLength);
            }

            int endCode = buffer.readUnsignedShortLE();
            if (endCode == 0x00) {
                // response data for command

                ByteBuf responseData;
                // A length field of 2 gives the shared empty buffer, and 6 gives a 4-byte retained
                // slice that shares the input's memory and raises its reference count.
                if (responseDataLength - 2 > 0) {
                    // subtract 2 bytes for end code
                    responseData = buffer.readRetainedSlice(responseDataLength - 2);
                } else {
                    responseData = Unpooled.EMPTY_BUFFER;
                }

                return new Frame4EResponse(
                    serialNumber, accessRoute, endCode, responseData, Unpooled.EMPTY_BUFFER);
            } else {
                // error information

                // subtract 2 bytes for end code
                ByteBuf errorInformation = buffer.readRetainedSlice(responseDataLength - 2);

                return new Frame4EResponse(
                    serialNumber, accessRoute, endCode, Unpooled.EMPTY_BUFFER, errorInformation);
            }
        }

    }

}
