/*
 * Holds a random read of two separate device lists, one read as words and one as double words, and
 * serializes it for a chosen MelsecSeries. The Serializer writes one command and a series-specific
 * subcommand, then both list sizes, then the word devices followed by the dword devices. Decode
 * reads the sizes first and uses them to know how many devices to read for each list. The F series
 * is rejected in both directions.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.EncoderException;

import java.util.List;

import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeAccessPoints;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeDevices;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeAccessPoints;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeDevices;

public class RandomReadWordsRequest {

    /**
     * Either list may be empty; its count is still written, as zero.
     */
    private final List<HeadDevice> wordHeadDevices;
    private final List<HeadDevice> dwordHeadDevices;

    public RandomReadWordsRequest(List<HeadDevice> wordHeadDevices, List<HeadDevice> dwordHeadDevices) {
        this.wordHeadDevices = wordHeadDevices;
        this.dwordHeadDevices = dwordHeadDevices;
    }

    public List<HeadDevice> getWordHeadDevices() {
        return wordHeadDevices;
    }

    public List<HeadDevice> getDwordHeadDevices() {
        return dwordHeadDevices;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RandomReadWordsRequest that = (RandomReadWordsRequest) o;

        if (!wordHeadDevices.equals(that.wordHeadDevices)) return false;
        return dwordHeadDevices.equals(that.dwordHeadDevices);
    }

    @Override
    public int hashCode() {
        int result = wordHeadDevices.hashCode();
        result = 31 * result + dwordHeadDevices.hashCode();
        return result;
    }

    public static class Serializer {

        /**
         * The same command code is used for every supported series; only the subcommand differs.
         */
        private static final int COMMAND = 0x0304;

        private static final int SUBCOMMAND_IQR = 0x0200;

        private static final int SUBCOMMAND_IQF_QL = 0x0000;

        private final MelsecSeries series;

        public Serializer(MelsecSeries series) {
            this.series = series;
        }

        public void encode(RandomReadWordsRequest request, ByteBuf buffer) {
            int subcommand;
            // F has no form of this command, so encoding fails before anything is written to the
            // buffer.
            switch (series) {
                case iQR:
                    subcommand = SUBCOMMAND_IQR;
                    break;
                case iQF:
                case Q:
                case L:
                    subcommand = SUBCOMMAND_IQF_QL;
                    break;
                case F:
                    throw new EncoderException("command not supported for series: " + series);
                default:
                    throw new EncoderException("series: " + series);
            }

            List<HeadDevice> wordHeadDevices = request.getWordHeadDevices();
            List<HeadDevice> dwordHeadDevices = request.getDwordHeadDevices();

            encodeCommand(series, COMMAND, subcommand, buffer);

            // Both counts come before any device so that the decoder can size the two lists. For
            // example, 3 word devices and 1 dword device write the counts 3 then 1, followed by
            // four device entries.
            encodeAccessPoints(series, wordHeadDevices.size(), buffer);
            encodeAccessPoints(series, dwordHeadDevices.size(), buffer);

            encodeDevices(series, wordHeadDevices, buffer);
            encodeDevices(series, dwordHeadDevices, buffer);
        }

        public RandomReadWordsRequest decode(ByteBuf buffer) {
            var commands = decodeCommand(series, buffer);

            int command = commands.getFirst();
            int subcommand = commands.getSecond();

            // These checks run only when assertions are enabled; otherwise the command and
            // subcommand are not verified.
            assert (command == COMMAND);

            switch (series) {
                case iQR:
                    assert (subcommand == SUBCOMMAND_IQR);
                    break;
                case iQF:
                case Q:
                case L:
                    assert (subcommand == SUBCOMMAND_IQF_QL);
                    break;
                // F is refused here as well, after the command fields have already been read from
                // the buffer.
                case F:
                    throw new EncoderException("command not supported for series: " + series);
                default:
                    throw new EncoderException("series: " + series);
            }

            int numWordAccessPoints = decodeAccessPoints(series, buffer);
            int numDwordAccessPoints = decodeAccessPoints(series, buffer);

            // Word devices must be read before dword devices, mirroring encode; swapping either
            // order would pair the counts with the wrong lists.
            List<HeadDevice> wordHeadDevices = decodeDevices(series, numWordAccessPoints, buffer);
            List<HeadDevice> dwordHeadDevices = decodeDevices(series, numDwordAccessPoints, buffer);

            return new RandomReadWordsRequest(
                wordHeadDevices,
                dwordHeadDevices
            );
        }
    }

}
