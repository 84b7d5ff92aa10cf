/*
 * Models a 3E frame response and converts it through the nested Serializer. The layout is
 * subheader D0 00, the access route via AccessRouteE, a little-endian length, and a 16-bit end
 * code. Response data follows when the end code is 0, and error information otherwise. The length
 * field counts the end code's two bytes plus whichever payload follows. validateFixedValue is
 * public, so a caller can check a buffer's subheader, with or without consuming it, before a full
 * decode; decode itself calls it and consumes the two bytes.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import com.garvozo.ignition.drivers.mitsubishi.melsec.AccessRouteE;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

public class Frame3EResponse extends FrameResponse {

    private static final byte[] FIXED_VALUE = new byte[]{(byte) 0xD0, 0x00};

    private final AccessRouteE accessRoute;

    public Frame3EResponse(AccessRouteE accessRoute, int endCode, ByteBuf responseData, ByteBuf errorInformation) {
        super(endCode, responseData, errorInformation);

        this.accessRoute = accessRoute;
    }

    public AccessRouteE getAccessRoute() {
        return accessRoute;
    }

    public static void encode(Frame3EResponse response, ByteBuf buffer) {
        Serializer.INSTANCE.encode(response, buffer);
    }

    public static Frame3EResponse decode(ByteBuf buffer) {
        return Serializer.INSTANCE.decode(buffer);
    }

    /**
     * Validate that the {@code Subheader} matches the expected fixed value ({@code D0 00}) of a 3E Frame response.
     *
     * @param buffer          the buffer containing a 3E Frame response.
     * @param moveReaderIndex to advance the {@link ByteBuf#readerIndex()} past the fixed value or not
     */
    public static void validateFixedValue(ByteBuf buffer, boolean moveReaderIndex) {
        // The mark lets the check be undone when moveReaderIndex is false, and it replaces any
        // mark the caller had set on this buffer. On a mismatch the exception is thrown before the
        // reset, so the reader index stays two bytes further on.
        buffer.markReaderIndex();

        byte[] fixedValue = new byte[2];
        buffer.readBytes(fixedValue);
        if (!Arrays.equals(fixedValue, FIXED_VALUE)) {
            throw new DecoderException("unexpected subheader fixed value for 3E Frame: " + ByteBufUtil.hexDump(fixedValue));
        }

        if (!moveReaderIndex) {
            buffer.resetReaderIndex();
        }
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        public void encode(Frame3EResponse response, ByteBuf buffer) {
            buffer.writeBytes(FIXED_VALUE);

            AccessRouteE.encode(response.getAccessRoute(), buffer);

            int responseDataLength;
            // With end code 0 and 6 data bytes the length is 8. With a nonzero end code the error
            // bytes are counted instead, and only that payload is written below.
            if (response.getEndCode() == 0x00) {
                // 2 bytes for end code + response data
                responseDataLength = 2 + response.getResponseData().readableBytes();
            } else {
                // 2 bytes for end code + error information
                responseDataLength = 2 + response.getErrorInformation().readableBytes();
            }
            buffer.writeShortLE(responseDataLength);

            // Only the low 16 bits of the end code are written, little-endian.
            buffer.writeShortLE(response.getEndCode());

            if (response.getEndCode() == 0x00) {
                buffer.writeBytes(response.getResponseData());
            } else {
                buffer.writeBytes(response.getErrorInformation());
            }
        }

        public Frame3EResponse decode(ByteBuf buffer) {
            validateFixedValue(buffer, true);

            AccessRouteE accessRoute = AccessRouteE.decode(buffer);

            int responseDataLength = buffer.readUnsignedShortLE();
            // Below 2 there is no room for the end code that the field must count, so the frame is
            // rejected.
            if (responseDataLength < 2) {
                throw new DecoderException("responseDataLength < 2: " + responseDataLength);
            }

            int endCode = buffer.readUnsignedShortLE();
            if (endCode == 0x00) {
                // response data for command

                ByteBuf responseData;
                // For example, a length field of 10 gives an 8-byte retained slice sharing the
                // input's memory. A length of exactly 2 gives the shared empty buffer rather than
                // a slice.
                if (responseDataLength - 2 > 0) {
                    // subtract 2 bytes for end code
                    responseData = buffer.readRetainedSlice(responseDataLength - 2);
                } else {
                    responseData = Unpooled.EMPTY_BUFFER;
                }

                return new Frame3EResponse(
                    accessRoute, endCode, responseData, Unpooled.EMPTY_BUFFER);
            } else {
                // error information

                // subtract 2 bytes for end code
                ByteBuf errorInformation = buffer.readRetainedSlice(responseDataLength - 2);

                return new Frame3EResponse(
                    accessRoute, endCode, Unpooled.EMPTY_BUFFER, errorInformation);
            }
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame3EResponse)) return false;
        if (!super.equals(o)) return false;
        Frame3EResponse that = (Frame3EResponse) o;
        // equals and hashCode call accessRoute directly, so both expect a non-null access route.
        return accessRoute.equals(that.accessRoute);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + accessRoute.hashCode();
        return result;
    }

}
