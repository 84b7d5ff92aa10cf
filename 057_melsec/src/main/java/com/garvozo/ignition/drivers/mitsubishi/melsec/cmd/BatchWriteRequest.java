/*
 * Holds a write request for consecutive bit or word points that start at one head device, together
 * with the raw bytes to write. It can serialize the request for a chosen MelsecSeries. The nested
 * Serializer uses the same command and subcommand scheme as the batch read, but with its own
 * command codes, and it appends the data bytes after the head device and point count. Decoding
 * reads the same fields in the same order and treats every byte left in the buffer as the data, so
 * the frame handed to decode must end where the request ends.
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

public class BatchWriteRequest {

    private final HeadDevice headDevice;
    private final int numberOfPoints;
    /**
     * Raw bytes written after the header, exactly as the caller supplies them. Equality and
     * hashing use their readable content.
     */
    private final ByteBuf writeData;
    private final PointType pointType;

    public BatchWriteRequest(HeadDevice headDevice, int numberOfPoints, ByteBuf writeData, PointType pointType) {
        // DWORD is rejected with an IllegalArgumentException, because the Serializer only has
        // codes for bits and words.
        Preconditions.checkArgument(
            pointType != PointType.DWORD,
            "BatchWriteRequest does not support DeviceType.DWORD"
        );

        this.headDevice = headDevice;
        this.numberOfPoints = numberOfPoints;
        this.writeData = writeData;
        this.pointType = pointType;
    }

    public HeadDevice getHeadDevice() {
        return headDevice;
    }

    public int getNumberOfPoints() {
        return numberOfPoints;
    }

    public ByteBuf getWriteData() {
        return writeData;
    }

    public PointType getPointType() {
        return pointType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BatchWriteRequest)) return false;

        BatchWriteRequest that = (BatchWriteRequest) o;

        if (numberOfPoints != that.numberOfPoints) return false;
        if (!headDevice.equals(that.headDevice)) return false;
        // ByteBuf equality compares the readable bytes, so whether two requests are equal depends
        // on how much of each data buffer is still unread.
        if (!writeData.equals(that.writeData)) return false;
        return pointType == that.pointType;
    }

    @Override
    public int hashCode() {
        int result = headDevice.hashCode();
        result = 31 * result + (numberOfPoints);
        result = 31 * result + (writeData.hashCode());
        result = 31 * result + pointType.hashCode();
        return result;
    }

    public static class Serializer {

        /**
         * Sent by every series except F, which uses 2 for bits and 3 for words instead.
         */
        private static final int COMMAND = 0x0114;

        private static final byte COMMAND_BIT_F = 2;
        private static final byte COMMAND_WORD_F = 3;

        private static final int SUBCOMMAND_WORD_IQR = 0x0200;
        private static final int SUBCOMMAND_BIT_IQR = 0x0300;

        private static final int SUBCOMMAND_WORD_IQF_QL = 0x0000;
        private static final int SUBCOMMAND_BIT_IQF_QL = 0x0100;

        private final MelsecSeries series;

        public Serializer(MelsecSeries series) {
            this.series = series;
        }

        public void encode(BatchWriteRequest request, ByteBuf buffer) {
            int command;
            // F carries the point type in the command (3 for WORD, 2 for anything else) and always
            // sends subcommand 0. The other series send 0x0114 and put the type in the subcommand.
            if (series == MelsecSeries.F) {
                command = (request.getPointType() == PointType.WORD)
                    ? COMMAND_WORD_F
                    : COMMAND_BIT_F;
            } else {
                command = COMMAND;
            }

            int subcommand;
            // For example, iQR with WORD gives subcommand 0x0200 and iQF with BIT gives 0x0100. An
            // unlisted series throws before the buffer is touched.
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

            encodeCommand(series, command, subcommand, buffer);
            encodeDevice(series, request.getHeadDevice(), buffer);
            encodeNumberOfPoints(series, request.getNumberOfPoints(), buffer);

            // writeBytes consumes the data buffer by advancing its reader index, so encoding the
            // same request a second time writes an empty data section.
            buffer.writeBytes(request.getWriteData());
        }

        public BatchWriteRequest decode(ByteBuf buffer) {
            var commands = decodeCommand(series, buffer);

            int command = commands.getFirst();
            int subcommand = commands.getSecond();

            PointType pointType;
            // For F only the two known command values decide the point type; any other value
            // raises a DecoderException.
            if (series == MelsecSeries.F) {
                if (command == COMMAND_BIT_F) {
                    pointType = PointType.BIT;
                } else if (command == COMMAND_WORD_F) {
                    pointType = PointType.WORD;
                } else {
                    throw new DecoderException("unexpected command: " + Integer.toHexString(command));
                }
            } else {
                // This check runs only when assertions are enabled; otherwise any command value is
                // accepted.
                assert (command == COMMAND);

                // Only the word subcommand gives WORD; every other value, known or not, gives BIT.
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

            // the remaining bytes are the data to write
            ByteBuf writeData = buffer.readRetainedSlice(buffer.readableBytes());

            // readRetainedSlice shares memory with the input buffer and raises its reference
            // count. The request therefore keeps the data alive after the frame is released, and
            // whoever owns the request must release that slice.
            return new BatchWriteRequest(headDevice, numberOfPoints, writeData, pointType);
        }
    }

}
