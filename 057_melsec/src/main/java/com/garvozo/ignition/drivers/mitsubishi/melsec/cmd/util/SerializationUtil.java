/*
 * Static helpers that write and read the series-dependent pieces of a MELSEC request frame: the
 * command header, device references made of a head number and a device code, device references
 * each followed by a fixed-size value, point counts and access-point counts. Every encode method
 * has a decode partner that reads the same bytes in the same order. The request serializers call
 * them one after another on a single buffer. iQR and F use a 4-byte head with a 2-byte code, while
 * iQF, Q and L use a 3-byte head with a 1-byte code. A device or code with no mapping for the
 * series throws IllegalArgumentException.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util;

import com.google.common.primitives.UnsignedInts;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.DeviceCodes;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.HeadDevice;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class SerializationUtil {

    public static void encodeCommand(MelsecSeries series, int command, int subcommand, ByteBuf buffer) {
        switch (series) {
            case iQR:
            case iQF:
            case Q:
            case L: {
                // writeShort is big-endian, whereas the device and count fields written by this
                // class are little-endian.
                buffer.writeShort(command);
                buffer.writeShort(subcommand);
                break;
            }
            case F: {
                buffer.writeByte(command);
                break;
            }
            default:
                throw new DecoderException("series: " + series);
        }
    }

    public static Pair<Integer, Integer> decodeCommand(MelsecSeries series, ByteBuf buffer) {
        int command;
        int subcommand;

        switch (series) {
            case iQR:
            case iQF:
            case Q:
            case L: {
                // readShort is signed, so values of 0x8000 and above come back negative. The
                // command values checked in RandomWriteWordsRequest are below that, so they match.
                command = buffer.readShort();
                subcommand = buffer.readShort();
                break;
            }
            case F: {
                // readByte is signed, so command bytes of 0x80 and above come back negative.
                command = buffer.readByte();
                subcommand = 0;
                break;
            }
            default:
                throw new DecoderException("series: " + series);
        }

        return new Pair<>(command, subcommand);
    }

    public static void encodeDevice(MelsecSeries series, HeadDevice headDevice, ByteBuf buffer) {
        int head = headDevice.getHead();
        // The code depends on the series, so a device valid on one series can throw here on
        // another.
        int deviceCode = DeviceCodes.getCode(headDevice.getDevice(), series)
                .orElseThrow(() -> new IllegalArgumentException("unsupported device: " + headDevice.getDevice()));

        switch (series) {
            case iQR:
            case F: {
                buffer.writeIntLE(head);
                buffer.writeShortLE(deviceCode);
                break;
            }
            case iQF:
            case Q:
            case L: {
                // Only the low 24 bits of head are written, so heads must fit in 0 to 16777215.
                buffer.writeMediumLE(head);
                buffer.writeByte(deviceCode);
                break;
            }
            default:
                throw new EncoderException("series: " + series);
        }
    }

    public static HeadDevice decodeDevice(MelsecSeries series, ByteBuf buffer) {
        switch (series) {
            case iQR:
            case F: {
                // Heads above Integer.MAX_VALUE are clamped to Integer.MAX_VALUE rather than
                // wrapping to a negative value.
                int head = UnsignedInts.saturatedCast(buffer.readUnsignedIntLE());
                int deviceCode = buffer.readUnsignedShortLE();
                Device device = DeviceCodes.getDevice(deviceCode, series)
                        .orElseThrow(() -> new IllegalArgumentException("unsupported device code: " + deviceCode));

                return new HeadDevice(head, device);
            }
            case iQF:
            case Q:
            case L: {
                int head = buffer.readUnsignedMediumLE();
                int deviceCode = buffer.readUnsignedByte();
                Device device = DeviceCodes.getDevice(deviceCode, series)
                        .orElseThrow(() -> new IllegalArgumentException("unsupported device code: " + deviceCode));

                return new HeadDevice(head, device);
            }
            default:
                throw new DecoderException("series: " + series);
        }
    }

    public static void encodeDevices(MelsecSeries series, List<HeadDevice> headDevices, ByteBuf buffer) {
        headDevices.forEach(headDevice -> encodeDevice(series, headDevice, buffer));
    }

    public static List<HeadDevice> decodeDevices(MelsecSeries series, int devicePoints, ByteBuf buffer) {
        // devicePoints comes from the count already read from the frame, and this method reads
        // exactly that many references.
        List<HeadDevice> headDevices = new ArrayList<>(devicePoints);

        for (int i = 0; i < devicePoints; i++) {
            headDevices.add(decodeDevice(series, buffer));
        }

        return headDevices;
    }

    public static void encodeDeviceWithData(
            MelsecSeries series,
            HeadDevice headDevice,
            int pointSize,
            ByteBuf data,
            ByteBuf buffer) {

        encodeDevice(series, headDevice, buffer);
        // Copies the next pointSize bytes from data's reader index and advances it. It throws
        // IndexOutOfBoundsException if data holds fewer than pointSize readable bytes.
        buffer.writeBytes(data, pointSize);
    }

    public static HeadDevice decodeDeviceWithData(
            MelsecSeries series,
            int pointSize,
            ByteBuf data,
            ByteBuf buffer) {

        HeadDevice headDevice = decodeDevice(series, buffer);
        // Appends pointSize bytes to data at its writer index, so repeated calls lay the values
        // end to end in device order.
        buffer.readBytes(data, pointSize);

        return headDevice;
    }

    public static void encodeDevicesWithData(
            MelsecSeries series,
            List<HeadDevice> headDevices,
            int pointSize,
            ByteBuf data,
            ByteBuf buffer) {

        // The same data buffer is shared across the loop, so each device takes the next
        // consecutive slice. Devices and data must therefore be in the same order.
        headDevices.forEach(headDevice -> encodeDeviceWithData(series, headDevice, pointSize, data, buffer));
    }

    public static List<HeadDevice> decodeDevicesWithData(
            MelsecSeries series,
            int devicePoints,
            int pointSize,
            ByteBuf data,
            ByteBuf buffer) {

        List<HeadDevice> headDevices = new ArrayList<>(devicePoints);

        for (int i = 0; i < devicePoints; i++) {
            headDevices.add(decodeDeviceWithData(series, pointSize, data, buffer));
        }

        return headDevices;
    }

    public static void encodeNumberOfPoints(MelsecSeries series, int numberOfPoints, ByteBuf buffer) {
        switch (series) {
            case iQR:
            case iQF:
            case Q:
            case L: {
                buffer.writeShortLE(numberOfPoints);
                break;
            }
            case F: {
                // F packs the count into one byte followed by a fixed zero byte. For example, 256
                // is written as 0x00 0x00 and 10 as 0x0A 0x00. Counts above 256 keep only their
                // low 8 bits, so the usable range is 1 to 256.
                if (numberOfPoints == 256) {
                    buffer.writeByte(0x00);
                } else {
                    buffer.writeByte(numberOfPoints);
                }
                buffer.writeByte(0x00);
                break;
            }
            default:
                throw new DecoderException("series: " + series);
        }
    }

    public static int decodeNumberOfPoints(MelsecSeries series, ByteBuf buffer) {
        switch (series) {
            case iQR:
            case iQF:
            case Q:
            case L: {
                // readShortLE is signed, so counts above 32767 come back negative.
                return buffer.readShortLE();
            }
            case F: {
                int numberOfPoints = buffer.readUnsignedByte();
                // Reverses the encoding in which 256 is written as 0, so a zero byte always means
                // 256 and never means no points.
                if (numberOfPoints == 0) {
                    numberOfPoints = 256;
                }
                // The second byte must be zero; any other value makes the frame invalid.
                if (buffer.readByte() != 0) {
                    throw new DecoderException("expected fixed value");
                }
                return numberOfPoints;
            }
            default:
                throw new DecoderException("series: " + series);
        }
    }

    public static void encodeAccessPoints(MelsecSeries series, int accessPoints, ByteBuf buffer) {
        if (series == MelsecSeries.F) {
            encodeNumberOfPoints(series, accessPoints, buffer);
        } else {
            // Outside F, the access-point count is a single byte holding the low 8 bits, so counts
            // must stay within 0 to 255.
            buffer.writeByte(accessPoints);
        }
    }

    public static int decodeAccessPoints(MelsecSeries series, ByteBuf buffer) {
        if (series == MelsecSeries.F) {
            return decodeNumberOfPoints(series, buffer);
        } else {
            // The read is unsigned, so the result is always between 0 and 255.
            return buffer.readUnsignedByte();
        }
    }
}
