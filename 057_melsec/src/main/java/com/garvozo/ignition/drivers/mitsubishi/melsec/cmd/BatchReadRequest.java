/*
 * Holds a read request for a run of consecutive points that starts at one head device, with the
 * points read as either bits or words. It can also turn the request into bytes and back for a
 * chosen MelsecSeries. The request itself is an immutable value. Its nested Serializer is built
 * for one series and takes the command and subcommand codes from that series and the point type.
 * Encoding writes the command, the head device and the point count in that order through
 * SerializationUtil, and decoding reads them back in the same order, so the two methods must
 * change together.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeDevice;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeNumberOfPoints;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeDevice;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeNumberOfPoints;

public class BatchReadRequest {

    private final HeadDevice headDevice;
    private final int numberOfPoints;
    private final PointType pointType;

    public BatchReadRequest(HeadDevice headDevice, int numberOfPoints, PointType pointType) {
        // DWORD points are rejected here with an IllegalArgumentException. The Serializer below
        // can only map BIT and WORD to codes, and it treats anything that is not WORD as BIT.
        Preconditions.checkArgument(
            pointType != PointType.DWORD,
            "BatchReadRequest does not support DeviceType.DWORD"
        );

        this.headDevice = headDevice;
        this.numberOfPoints = numberOfPoints;
        this.pointType = pointType;
    }

    public HeadDevice getDeviceHead() {
        return headDevice;
    }

    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    public PointType getPointType() {
        return pointType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatchReadRequest)) return false;

        BatchReadRequest that = (BatchReadRequest) o;

        if (numberOfPoints != that.numberOfPoints) return false;
        if (!headDevice.equals(that.headDevice)) return false;
        return pointType == that.pointType;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal requests always hash alike.
        int result = headDevice.hashCode();
        result = 31 * result + numberOfPoints;
        result = 31 * result + pointType.hashCode();
        return result;
    }

    public static class Serializer {

        /**
         * Command code sent by every series except F, where the point type is carried in the
         * command instead of the subcommand.
         */
        private static final int COMMAND = 0x0104;

        private static final byte COMMAND_BIT_F = 0;
        private static final byte COMMAND_WORD_F = 1;

        private static final int SUBCOMMAND_WORD_IQR = 0x0200;
        private static final int SUBCOMMAND_BIT_IQR = 0x0300;

        private static final int SUBCOMMAND_WORD_IQF_QL = 0x0000;
        private static final int SUBCOMMAND_BIT_IQF_QL = 0x0100;

        /**
         * Fixed for the serializer's lifetime; every encode and decode call uses the layout of
         * this one series.
         */
        private final MelsecSeries series;

        public Serializer(MelsecSeries series) {
            this.series = series;
        }

        public void encode(BatchReadRequest request, ByteBuf buffer) {
            int command;
            // F puts the point type in the command value itself: WORD gives 1 and anything else
            // gives 0. Its subcommand is then always 0.
            if (series == MelsecSeries.F) {
                command = (request.getPointType() == PointType.WORD)
                    ? COMMAND_WORD_F
                    : COMMAND_BIT_F;
            } else {
                command = COMMAND;
            }

            int subcommand;
            // For example, iQR with BIT yields command 0x0104 and subcommand 0x0300, and Q with
            // WORD yields 0x0104 and 0x0000. A series not listed here ends in an EncoderException
            // before anything is written.
            switch (series) {
                case iQR:
                    subcommand = (request.getPointType() == PointType.WORD)
                        ? SUBCOMMAND_WORD_IQR
                        : SUBCOMMAND_BIT_IQR;
                    break;
                case iQF:
                case Q:
                case L:
                    subcommand = (request.getPointType() == PointType.WORD)
                        ? SUBCOMMAND_WORD_IQF_QL
                        : SUBCOMMAND_BIT_IQF_QL;
                    break;
                case F:
                    subcommand = 0x0000;
                    break;
                default:
                    throw new EncoderException("series: " + series);
            }

            // Order matters: the decoder reads the command, the device and the point count back in
            // exactly this sequence.
            encodeCommand(series, command, subcommand, buffer);
            encodeDevice(series, request.getDeviceHead(), buffer);
            encodeNumberOfPoints(series, request.numberOfPoints, buffer);
        }

        public BatchReadRequest decode(ByteBuf buffer) {
            // Returns the command and subcommand as a pair; the series decides how both are read
            // from the buffer.
            var commands = decodeCommand(series, buffer);

            int command = commands.getFirst();
            int subcommand = commands.getSecond();

            PointType pointType;
            // For F only the two known command values are accepted. Any other value raises a
            // DecoderException rather than a guessed point type.
            if (series == MelsecSeries.F) {
                if (command == COMMAND_BIT_F) {
                    pointType = PointType.BIT;
                } else if (command == COMMAND_WORD_F) {
                    pointType = PointType.WORD;
                } else {
                    throw new DecoderException("unexpected command: " + Integer.toHexString(command));
                }
            } else {
                // This check runs only when assertions are enabled; otherwise a different command
                // value passes through and is decoded as a read.
                assert (command == COMMAND);

                // Only the word subcommand maps to WORD; every other subcommand, not just the bit
                // one, yields BIT. For example, on Q a subcommand of 0x0100, or any unknown value,
                // gives BIT.
                switch (series) {
                    case iQR:
                        pointType = (subcommand == SUBCOMMAND_WORD_IQR) ? PointType.WORD : PointType.BIT;
                        break;
                    case iQF:
                    case Q:
                    case L:
                        pointType = (subcommand == SUBCOMMAND_WORD_IQF_QL) ? PointType.WORD : PointType.BIT;
                        break;
                    default:
                        throw new DecoderException("series: " + series);
                }
            }

            HeadDevice headDevice = decodeDevice(series, buffer);
            int numberOfPoints = decodeNumberOfPoints(series, buffer);

            // Going through the constructor applies the DWORD check again, although decoding here
            // can only produce BIT or WORD.
            return new BatchReadRequest(headDevice, numberOfPoints, pointType);
        }
    }

}
