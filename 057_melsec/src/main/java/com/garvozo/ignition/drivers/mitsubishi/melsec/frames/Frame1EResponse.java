/*
 * Models a 1E frame response: a one-byte subheader, a one-byte end code, then either response data
 * or error information. The nested Serializer converts it to and from bytes. The decoder cannot
 * find the data length on its own, so the caller passes it, for example a value from
 * Frame1ERequest.getExpectedResponseDataLength. End code 0x00 carries response data, and 0x5B
 * carries error information followed by one trailing byte. Any other end code carries neither.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

public class Frame1EResponse extends FrameResponse {

    private final byte subheader;

    public Frame1EResponse(byte subheader, int endCode, ByteBuf responseData, ByteBuf errorInformation) {
        super(endCode, responseData, errorInformation);

        this.subheader = subheader;
    }

    public byte getSubheader() {
        return subheader;
    }

    public static void encode(Frame1EResponse response, ByteBuf buffer) {
        Serializer.INSTANCE.encode(response, buffer);
    }

    public static Frame1EResponse decode(int responseDataLength, ByteBuf buffer) {
        return Serializer.INSTANCE.decode(responseDataLength, buffer);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame1EResponse)) return false;
        if (!super.equals(o)) return false;
        Frame1EResponse that = (Frame1EResponse) o;
        return subheader == that.subheader;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + subheader;
        return result;
    }

    @Override
    public String toString() {
        // hexDump shows the readable bytes of each buffer without moving their reader indices.
        return "Frame1EResponse{subheader=" + subheader
            + ", endCode=" + getEndCode()
            + ", responseData=" + ByteBufUtil.hexDump(getResponseData())
            + ", errorInformation=" + ByteBufUtil.hexDump(getErrorInformation())
            + "}";
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        public void encode(Frame1EResponse response, ByteBuf buffer) {
            buffer.writeByte(response.getSubheader());
            // Only the low 8 bits of the int end code are written.
            buffer.writeByte(response.getEndCode());

            // Other end codes write nothing after the end code, and decode then reads nothing
            // further for them.
            if (response.getEndCode() == 0x00) {
                buffer.writeBytes(response.getResponseData());
            } else if (response.getEndCode() == 0x5B) {
                buffer.writeBytes(response.getErrorInformation());
                buffer.writeByte(0); // trailing zero byte
            }
        }

        public Frame1EResponse decode(int responseDataLength, ByteBuf buffer) {
            byte subheader = buffer.readByte();
            byte endCode = buffer.readByte();

            if (endCode == 0x00) {
                // response data for command

                ByteBuf responseData;
                if (responseDataLength > 0) {
                    // readRetainedSlice shares the input buffer's memory and raises its reference
                    // count, so whoever holds the response owns that release. A length of 0 or
                    // less uses the shared empty buffer instead.
                    responseData = buffer.readRetainedSlice(responseDataLength);
                } else {
                    responseData = Unpooled.EMPTY_BUFFER;
                }

                return new Frame1EResponse(
                    subheader, endCode, responseData, Unpooled.EMPTY_BUFFER);
            } else {
                // error information

                ByteBuf errorInformation;
                if (endCode == 0x5B) {
                    // Here the length counts the error bytes plus the trailing byte. A frame
                    // encoded with 2 error bytes decodes with responseDataLength 3: 2 bytes are
                    // sliced and 1 is skipped.
                    errorInformation = buffer.readRetainedSlice(responseDataLength - 1);
                    buffer.readByte(); // consume the trailing byte
                } else {
                    errorInformation = Unpooled.EMPTY_BUFFER;
                }

                return new Frame1EResponse(
                    subheader, endCode, Unpooled.EMPTY_BUFFER, errorInformation);
            }
        }

    }

}
