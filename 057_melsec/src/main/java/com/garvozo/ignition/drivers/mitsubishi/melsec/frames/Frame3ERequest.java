/*
 * Models a 3E frame request and converts it through the nested Serializer. The layout is a fixed
 * two-byte subheader, the access route written and read by AccessRouteE, a little-endian length,
 * the monitoring timer, then the request data. The length field counts the timer's two bytes plus
 * the data. So encode adds 2, and decode subtracts 2 after checking that the field is at least 2.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.frames;

import com.garvozo.ignition.drivers.mitsubishi.melsec.AccessRouteE;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;

import java.util.Arrays;
import java.util.Objects;

public class Frame3ERequest extends FrameRequest {

    private final AccessRouteE accessRoute;

    public Frame3ERequest(AccessRouteE accessRoute, int monitoringTimer, ByteBuf requestData) {
        super(monitoringTimer, requestData);

        this.accessRoute = accessRoute;
    }

    public AccessRouteE getAccessRoute() {
        return accessRoute;
    }

    public static void encode(Frame3ERequest request, ByteBuf buffer) {
        Serializer.INSTANCE.encode(request, buffer);
    }

    public static Frame3ERequest decode(ByteBuf buffer) {
        return Serializer.INSTANCE.decode(buffer);
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        private static final byte[] FIXED_VALUE = new byte[]{0x50, 0x00};

        public void encode(Frame3ERequest request, ByteBuf buffer) {
            buffer.writeBytes(FIXED_VALUE);

            AccessRouteE.encode(request.getAccessRoute(), buffer);

            // add 2 bytes for monitoring timer
            int requestDataLength = 2 + request.getRequestData().readableBytes();

            buffer.writeShortLE(requestDataLength);

            buffer.writeShortLE(request.getMonitoringTimer());

            buffer.writeBytes(request.getRequestData());
        }

        public Frame3ERequest decode(ByteBuf buffer) {
            byte[] fixedValue = new byte[2];
            buffer.readBytes(fixedValue);
            // The first two bytes must be exactly 50 00. Otherwise decoding stops with a
            // DecoderException before the access route is read.
            if (!Arrays.equals(fixedValue, FIXED_VALUE)) {
                throw new DecoderException("unexpected subheader fixed value: " + ByteBufUtil.hexDump(fixedValue));
            }

            AccessRouteE accessRoute = AccessRouteE.decode(buffer);

            int requestDataLength = buffer.readUnsignedShortLE();
            if (requestDataLength < 2) {
                throw new DecoderException("requestDataLength < 2: " + requestDataLength);
            }

            // Read unsigned, so timer values up to 65535 round-trip without going negative.
            int monitoringTimer = buffer.readUnsignedShortLE();

            // subtract 2 bytes for monitoring timer
            ByteBuf requestData = buffer.readRetainedSlice(requestDataLength - 2);

            return new Frame3ERequest(accessRoute, monitoringTimer, requestData);
        }

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Frame3ERequest)) return false;
        if (!super.equals(o)) return false;
        Frame3ERequest that = (Frame3ERequest) o;
        // Objects.equals lets two requests with null access routes compare equal, and hashCode
        // maps null to 0 to match.
        return Objects.equals(accessRoute, that.accessRoute);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (accessRoute != null ? accessRoute.hashCode() : 0);
        return result;
    }

}
