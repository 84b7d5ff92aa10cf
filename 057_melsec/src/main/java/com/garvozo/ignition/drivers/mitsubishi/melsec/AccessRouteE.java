/*
 * Holds the four addressing values of a frame E access route as an immutable value and converts
 * them to and from a five-byte wire form. The static encode and decode methods hand off to one
 * shared Serializer instance. It writes the network number, PC number, I/O module number and
 * station number in that order, with the I/O module number as a little-endian 16-bit field.
 * Equality and hashing use all four fields, so two routes built from the same configuration values
 * compare equal.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import io.netty.buffer.ByteBuf;

import java.util.StringJoiner;

/**
 * "Frame E" access route.
 */
public class AccessRouteE {

    /**
     * Stored as short so that an unsigned byte read by decode, 0 to 255, fits without going
     * negative.
     */
    private final short networkNumber;
    private final short pcNumber;
    private final int destinationIoModuleNumber;
    private final int destinationModuleStationNumber;

    public AccessRouteE(
            short networkNumber,
            short pcNumber,
            int destinationIoModuleNumber,
            int destinationModuleStationNumber
    ) {
        this.networkNumber = networkNumber;
        this.pcNumber = pcNumber;
        this.destinationIoModuleNumber = destinationIoModuleNumber;
        this.destinationModuleStationNumber = destinationModuleStationNumber;
    }

    public short getNetworkNumber() {
        return networkNumber;
    }

    public short getPcNumber() {
        return pcNumber;
    }

    public int getDestinationIoModuleNumber() {
        return destinationIoModuleNumber;
    }

    public int getDestinationModuleStationNumber() {
        return destinationModuleStationNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessRouteE that = (AccessRouteE) o;
        if (networkNumber != that.networkNumber) return false;
        if (pcNumber != that.pcNumber) return false;
        if (destinationIoModuleNumber != that.destinationIoModuleNumber) return false;
        return destinationModuleStationNumber == that.destinationModuleStationNumber;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over all four fields; for example network 1, PC 2, I/O
        // module 3 and station 4 give ((1*31+2)*31+3)*31+4 = 31810.
        int result = networkNumber;
        result = 31 * result + pcNumber;
        result = 31 * result + destinationIoModuleNumber;
        result = 31 * result + destinationModuleStationNumber;
        return result;
    }

    @Override
    public String toString() {
        return new StringJoiner(", ", AccessRouteE.class.getSimpleName() + "[", "]")
                .add("networkNumber=" + networkNumber)
                .add("pcNumber=" + pcNumber)
                .add("destinationIoModuleNumber=" + destinationIoModuleNumber)
                .add("destinationModuleStationNumber=" + destinationModuleStationNumber)
                .toString();
    }

    public static void encode(AccessRouteE accessRoute, ByteBuf buffer) {
        Serializer.INSTANCE.encode(accessRoute, buffer);
    }

    public static AccessRouteE decode(ByteBuf buffer) {
        return Serializer.INSTANCE.decode(buffer);
    }

    public static class Serializer {

        private static final Serializer INSTANCE = new Serializer();

        /**
         * Writes exactly five bytes at the writer index; writeByte keeps only the low eight bits,
         * so a value above 255 is truncated rather than rejected.
         */
        public void encode(AccessRouteE accessRoute, ByteBuf buffer) {
            buffer.writeByte(accessRoute.getNetworkNumber());
            buffer.writeByte(accessRoute.getPcNumber());
            // Little-endian: an I/O module number of 0x03FF is written as the byte FF followed by
            // 03.
            buffer.writeShortLE(accessRoute.getDestinationIoModuleNumber());
            buffer.writeByte(accessRoute.getDestinationModuleStationNumber());
        }

        /**
         * Consumes five bytes from the reader index in the order encode wrote them; with fewer
         * readable bytes Netty throws IndexOutOfBoundsException.
         */
        public AccessRouteE decode(ByteBuf buffer) {
            short networkNumber = buffer.readUnsignedByte();
            short pcNumber = buffer.readUnsignedByte();
            int destinationIoModuleNumber = buffer.readShortLE();
            int destinationModuleStationNumber = buffer.readByte();

            return new AccessRouteE(networkNumber, pcNumber, destinationIoModuleNumber, destinationModuleStationNumber);
        }
    }
}
