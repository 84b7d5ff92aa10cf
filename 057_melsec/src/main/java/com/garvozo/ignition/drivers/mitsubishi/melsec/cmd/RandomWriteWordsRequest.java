/*
 * Holds a request that writes 2-byte word values and 4-byte double-word values to scattered
 * devices, and its nested Serializer turns it into a MELSEC frame for one series and back. encode
 * picks the command and subcommand for the series, checks that the data buffers together hold 2
 * bytes per word device plus 4 per double-word device, then writes the command, the access-point
 * counts and each device followed by its value, all through SerializationUtil. decode reads the
 * same fields in the same order into new buffers. For series F no double-word count is written or
 * read, so decode always returns an empty double-word list for F.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.util.List;

import kotlin.Pair;

@SuppressWarnings("WeakerAccess")
public class RandomWriteWordsRequest {

    private final List<HeadDevice> wordHeadDevices;
    private final List<HeadDevice> dwordHeadDevices;
    /**
     * Values for wordHeadDevices in list order, 2 bytes each. encode reads them and advances the
     * reader index, so one encode uses up a request's data.
     */
    private final ByteBuf wordWriteData;
    private final ByteBuf dwordWriteData;

    public RandomWriteWordsRequest(
            List<HeadDevice> wordHeadDevices,
            List<HeadDevice> dwordHeadDevices,
            ByteBuf wordWriteData,
            ByteBuf dwordWriteData) {
        this.wordHeadDevices = wordHeadDevices;
        this.dwordHeadDevices = dwordHeadDevices;
        this.wordWriteData = wordWriteData;
        this.dwordWriteData = dwordWriteData;
    }

    public List<HeadDevice> getWordHeadDevices() {
        return wordHeadDevices;
    }

    public List<HeadDevice> getDwordHeadDevices() {
        return dwordHeadDevices;
    }

    public ByteBuf getWordWriteData() {
        return wordWriteData;
    }

    public ByteBuf getDwordWriteData() {
        return dwordWriteData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RandomWriteWordsRequest that = (RandomWriteWordsRequest) o;

        // ByteBuf equality compares readable bytes, so two requests stop being equal if only one
        // of them has been encoded.
        if (!wordHeadDevices.equals(that.wordHeadDevices)) return false;
        if (!dwordHeadDevices.equals(that.dwordHeadDevices)) return false;
        if (!wordWriteData.equals(that.wordWriteData)) return false;
        return dwordWriteData.equals(that.dwordWriteData);
    }

    @Override
    public int hashCode() {
        int result = wordHeadDevices.hashCode();
        result = 31 * result + dwordHeadDevices.hashCode();
        result = 31 * result + wordWriteData.hashCode();
        result = 31 * result + dwordWriteData.hashCode();
        return result;
    }

    public static class Serializer {
        /**
         * F frames carry a one-byte command and no subcommand. The other series write a two-byte
         * command followed by a two-byte subcommand.
         */
        private static final byte COMMAND_F = 0x05;
        private static final int COMMAND = 0x0214;
        private static final int SUBCOMMAND_IQR = 0x0200;
        private static final int SUBCOMMAND_IQF_QL = 0x0000;

        private final MelsecSeries series;

        public Serializer(MelsecSeries series) {
            this.series = series;
        }

        @SuppressWarnings("Duplicates")
        public void encode(RandomWriteWordsRequest request, ByteBuf buffer) {
            int command;
            int subcommand;

            switch (series) {
                case iQR:
                    command = COMMAND;
                    subcommand = SUBCOMMAND_IQR;
                    break;
                case iQF:
                case Q:
                case L:
                    command = COMMAND;
                    subcommand = SUBCOMMAND_IQF_QL;
                    break;
                case F:
                    command = COMMAND_F;
                    // encodeCommand ignores the subcommand for F, so this value is never written.
                    subcommand = 0x00;
                    break;
                default:
                    throw new EncoderException("series: " + series);
            }

            List<HeadDevice> wordHeadDevices = request.getWordHeadDevices();
            List<HeadDevice> dwordHeadDevices = request.getDwordHeadDevices();

            ByteBuf wordWriteData = request.getWordWriteData();
            ByteBuf dwordWriteData = request.getDwordWriteData();

            // For example, 3 word devices and 2 double-word devices need 3*2 + 2*4 = 14 bytes
            // across both buffers. Only the total is checked here; each buffer is read device by
            // device afterwards.
            int expectedSize = wordHeadDevices.size() * 2 + dwordHeadDevices.size() * 4;

            if (wordWriteData.readableBytes() + dwordWriteData.readableBytes() != expectedSize) {
                throw new EncoderException(String.format(
                        "write data malformed; expected %d bytes but received %d bytes",
                        expectedSize, wordWriteData.readableBytes() + dwordWriteData.readableBytes()));
            }

            // The order is command, word count, double-word count, word devices, then double-word
            // devices, and decode relies on reading them in exactly this order.
            SerializationUtil.encodeCommand(series, command, subcommand, buffer);
            SerializationUtil.encodeAccessPoints(series, wordHeadDevices.size(), buffer);
            // F frames carry only the word count, which is why decode assumes zero double-word
            // points for F.
            if (series != MelsecSeries.F) {
                SerializationUtil.encodeAccessPoints(series, dwordHeadDevices.size(), buffer);
            }
            // Each device is written with its 2 or 4 bytes straight after it, taken from the front
            // of the matching data buffer.
            SerializationUtil.encodeDevicesWithData(series, wordHeadDevices, 2, wordWriteData, buffer);
            SerializationUtil.encodeDevicesWithData(series, dwordHeadDevices, 4, dwordWriteData, buffer);
        }

        @SuppressWarnings("Duplicates")
        public RandomWriteWordsRequest decode(ByteBuf buffer) {
            Pair<Integer, Integer> commands = SerializationUtil.decodeCommand(series, buffer);
            int command = commands.getFirst();
            int subcommand = commands.getSecond();

            switch (series) {
                case iQR:
                    // These asserts only run when JVM assertions are enabled. Otherwise a frame
                    // with another command is decoded without any check.
                    assert command == COMMAND;
                    assert subcommand == SUBCOMMAND_IQR;
                    break;
                case iQF:
                case Q:
                case L:
                    assert command == COMMAND;
                    assert subcommand == SUBCOMMAND_IQF_QL;
                    break;
                case F:
                    assert command == COMMAND_F;
                    break;
                default:
                    throw new EncoderException("series: " + series);
            }

            int wordAccessPoints = SerializationUtil.decodeAccessPoints(series, buffer);
            // F carries no double-word count, so the double-word list and buffer come out empty.
            int dwordAccessPoints = series == MelsecSeries.F ? 0 :
                    SerializationUtil.decodeAccessPoints(series, buffer);

            // The buffers start at exactly count times point size. decodeDevicesWithData fills
            // them in device order while reading each device.
            ByteBuf wordWriteData = Unpooled.buffer(wordAccessPoints * 2);
            ByteBuf dwordWriteData = Unpooled.buffer(dwordAccessPoints * 4);

            List<HeadDevice> wordHeadDevices = SerializationUtil.decodeDevicesWithData(
                    series, wordAccessPoints, 2, wordWriteData, buffer);
            List<HeadDevice> dwordHeadDevices = SerializationUtil.decodeDevicesWithData(
                    series, dwordAccessPoints, 4, dwordWriteData, buffer);

            return new RandomWriteWordsRequest(wordHeadDevices, dwordHeadDevices, wordWriteData, dwordWriteData);
        }
    }
}
