/*
 * Models a 1E frame request and converts it to and from bytes through the nested Serializer, which
 * the static encode and decode reach. The constructor reads the subheader. For the two read-style
 * subheaders it derives, from the point count inside the request data, how many response data
 * bytes to expect, so a caller can pass getExpectedResponseDataLength to Frame1EResponse.decode.
 * Subheaders 0x02 to 0x05 expect no response data, and the constructor rejects any other value.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

public class Frame1ERequest extends FrameRequest {

    final byte subheader;
    final short pcNumber;
    /**
     * The number of bytes that the matching response carries after its subheader and end code,
     * fixed at construction.
     */
    final int responseDataLength;

    public Frame1ERequest(byte subheader, short pcNumber, int monitoringTimer, ByteBuf requestData) {
        super(monitoringTimer, requestData);

        this.subheader = subheader;
        this.pcNumber = pcNumber;

        // The point count is the byte at offset 6 of the request data, read without moving the
        // reader index; it is read unsigned, and a count of 0 stands for 256 points.
        switch (subheader) {
            // Bit unit example: 5 points need ceil(5 / 2.0) = 3 bytes, and a count of 0 becomes
            // 256 points and so 128 bytes.
            case 0x00 -> {
                // Bit unit
                int numberOfPoints = requestData.getUnsignedByte(requestData.readerIndex() + 6);
                if (numberOfPoints == 0) numberOfPoints = 256;
                // 1 byte contains 2 points (0x0 or 0x10)
                responseDataLength = (int) Math.ceil(numberOfPoints / 2f);
            }

            // Word unit example: 3 points give 6 bytes, and a count of 0 gives 256 points and so
            // 512 bytes.
            case 0x01 -> {
                // Word unit
                int numberOfPoints = requestData.getUnsignedByte(requestData.readerIndex() + 6);
                if (numberOfPoints == 0) numberOfPoints = 256;
                // 1 point is 2 bytes wide
                responseDataLength = numberOfPoints * 2;
            }

            case 0x02, 0x03, 0x04, 0x05 -> responseDataLength = 0;

            // decode rejects these subheaders first with a DecoderException, so this branch only
            // fires for requests built directly with the constructor.
            default -> throw new EncoderException("unexpected subheader : " + Integer.toHexString(subheader));
        }
    }

    public byte getSubheader() {
        return subheader;
    }

    public short getPcNumber() {
        return pcNumber;
    }

    public byte getExpectedResponseSubheader() {
        // Sets the top bit of the request subheader: 0x01 | 0xFFFFFF80 is 0xFFFFFF81, which the
        // cast cuts to the byte 0x81.
        return (byte) (getSubheader() | 0xFFFFFF80);
    }

    public int getExpectedResponseDataLength() {
        return responseDataLength;
    }

    public static void encode(Frame1ERequest request, ByteBuf buffer) {
        Serializer.INSTANCE.encode(request, buffer);
    }

    public static Frame1ERequest decode(ByteBuf buffer, int requestDataLength) {
        return Serializer.INSTANCE.decode(buffer, requestDataLength);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame1ERequest)) return false;
        if (!super.equals(o)) return false;
        Frame1ERequest that = (Frame1ERequest) o;
        if (subheader != that.subheader) return false;
        if (pcNumber != that.pcNumber) return false;
        return responseDataLength == that.responseDataLength;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + subheader;
        result = 31 * result + pcNumber;
        result = 31 * result + responseDataLength;
        return result;
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        public void encode(Frame1ERequest request, ByteBuf buffer) {
            // Layout is the subheader, one PC number byte (the low 8 bits of the short), the timer
            // as little-endian 16 bits, then the request data. Writing the data advances its
            // reader index, so a second encode of the same request writes no data.
            buffer.writeByte(request.getSubheader());
            buffer.writeByte(request.getPcNumber());
            buffer.writeShortLE(request.getMonitoringTimer());
            buffer.writeBytes(request.getRequestData());
        }

        public Frame1ERequest decode(ByteBuf buffer, int requestDataLength) {
            // Subheader 00 - 05
            byte subheader = buffer.readByte();
            // readByte is signed, so any byte of 0x80 or above comes back negative and also fails
            // this range check.
            if (subheader < 0x00 || subheader > 0x05) {
                throw new DecoderException("unexpected subheader : " + Integer.toHexString(subheader));
            }

            // Read unsigned, so a PC number byte of 0xFF becomes 255 rather than -1.
            short pcNumber = buffer.readUnsignedByte();
            int monitoringTimer = buffer.readShortLE();

            // The caller supplies the data length because the header read here has no length
            // field. The bytes are copied into a new buffer, so the request shares no memory with
            // the input.
            ByteBuf requestData = Unpooled.buffer(requestDataLength)
                .writeBytes(buffer.readSlice(requestDataLength));

            return new Frame1ERequest(subheader, pcNumber, monitoringTimer, requestData);
        }

    }

}
