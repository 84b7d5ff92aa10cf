/*
 * Extends the 3E request with a 16-bit serial number and has its own Serializer for the 4E layout.
 * That layout is subheader 54 00, the serial number, two reserved zero bytes, then the same access
 * route, length, timer and data sequence that the 3E serializer uses. Equality and hashing add the
 * serial number to the inherited fields. Calling Frame3ERequest.encode on a 4E request writes the
 * 3E layout without the serial number.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import com.garvozo.ignition.drivers.mitsubishi.melsec.AccessRouteE;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.StringJoiner;

public class Frame4ERequest extends Frame3ERequest {

    private final int serialNumber;

    public Frame4ERequest(int serialNumber, AccessRouteE accessRoute, int monitoringTimer, ByteBuf requestData) {
        super(accessRoute, monitoringTimer, requestData);

        this.serialNumber = serialNumber;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame4ERequest)) return false;
        if (!super.equals(o)) return false;
        Frame4ERequest that = (Frame4ERequest) o;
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
        // Unlike the inherited fields, the request data is shown as a hex dump of its readable
        // bytes, which leaves the reader index unchanged.
        return new StringJoiner(", ", Frame4ERequest.class.getSimpleName() + "[", "]")
            .add("serialNumber=" + serialNumber)
            .add("accessRoute=" + getAccessRoute())
            .add("monitoringTimer=" + getMonitoringTimer())
            .add("requestData=" + ByteBufUtil.hexDump(getRequestData()))
            .toString();
    }

    public static void encode(Frame4ERequest request, ByteBuf buffer) {
        Serializer.INSTANCE.encode(request, buffer);
    }

    public static Frame4ERequest decode(ByteBuf buffer) {
        return Serializer.INSTANCE.decode(buffer);
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        /**
         * Shadows the 3E serializer's constant of the same name, so inside this class FIXED_VALUE
         * means 54 00.
         */
        private static final byte[] FIXED_VALUE = new byte[]{0x54, 0x00};

        public void encode(Frame4ERequest request, ByteBuf buffer) {
            // subheader: fixed value, serial number, reserved
            buffer.writeBytes(FIXED_VALUE);
            // Only the low 16 bits are written, little-endian: serial 0x1234 goes out as 34 12,
            // and decode reads it back as an unsigned value from 0 to 65535.
            buffer.writeShortLE(request.getSerialNumber());
            buffer.writeShort(0);

            AccessRouteE.encode(request.getAccessRoute(), buffer);

            // add 2 bytes for monitoring timer
            int requestDataLength = 2 + request.getRequestData().readableBytes();
            // Counts the two timer bytes plus the data. It is computed before the data is written
            // because writing drains it; 4 data bytes give 6.
            buffer.writeShortLE(requestDataLength);

            buffer.writeShortLE(request.getMonitoringTimer());

            buffer.writeBytes(request.getRequestData());
        }

        public Frame4ERequest decode(ByteBuf buffer) {
            byte[] fixedValue = new byte[2];
            buffer.readBytes(fixedValue);
            if (!Arrays.equals(fixedValue, FIXED_VALUE)) {
                throw new DecoderException("unexpected subheader fixed value: " + ByteBufUtil.hexDump(fixedValue));
            }

            int serialNumber = buffer.readUnsignedShortLE();

            short reserved = buffer.readShort();
            // The assert only runs when assertions are enabled. Otherwise any reserved value is
            // read past and dropped.
            assert reserved == 0;

            AccessRouteE accessRoute = AccessRouteE.decode(buffer);

            int requestDataLength = buffer.readUnsignedShortLE();
            // Below 2 the field cannot even cover the monitoring timer, so the frame is rejected
            // before any slice is taken.
            if (requestDataLength < 2) {
                throw new DecoderException("requestDataLength < 2: " + requestDataLength);
            }

            int monitoringTimer = buffer.readUnsignedShortLE();

            // subtract 2 bytes for monitoring timer
            ByteBuf requestData = buffer.readRetainedSlice(requestDataLength - 2);

            return new Frame4ERequest(serialNumber, accessRoute, monitoringTimer, requestData);
        }

    }

}
