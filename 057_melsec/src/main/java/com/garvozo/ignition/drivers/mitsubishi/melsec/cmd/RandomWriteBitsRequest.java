/*
 * Holds a random bit write, made of a list of head devices and one buffer holding the value for
 * each, and serializes it for a chosen MelsecSeries. The Serializer takes the command, the
 * subcommand and the number of data bytes per device from the series. On encode it checks that the
 * buffer holds exactly one value per device, then writes the command, the device count, and the
 * devices interleaved with their data. Decode reverses this and collects the values into a new
 * buffer sized from the count.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec.cmd;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.List;

import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeAccessPoints;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.decodeDevicesWithData;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeAccessPoints;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeCommand;
import static com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.util.SerializationUtil.encodeDevicesWithData;

public class RandomWriteBitsRequest {

    private final List<HeadDevice> headDevices;
    /**
     * Holds headDevices.size() values back to back, each two bytes on iQR and one byte on the
     * other series; the encoder enforces this length.
     */
    private final ByteBuf writeData;

    public List<HeadDevice> getHeadDevices() {
        return headDevices;
    }

    public ByteBuf getWriteData() {
        return writeData;
    }

    public RandomWriteBitsRequest(List<HeadDevice> headDevices, ByteBuf writeData) {
        this.headDevices = headDevices;
        this.writeData = writeData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RandomWriteBitsRequest that = (RandomWriteBitsRequest) o;

        if (!headDevices.equals(that.headDevices)) return false;
        return writeData.equals(that.writeData);
    }

    @Override
    public int hashCode() {
        int result = headDevices.hashCode();
        result = 31 * result + writeData.hashCode();
        return result;
    }

    public static class Serializer {

        private static final int COMMAND = 0x0214;

        private static final byte COMMAND_F = 4;

        private static final int SUBCOMMAND_IQR = 0x0300;
        private static final int SUBCOMMAND_IQF_QL = 0x0100;

        private final MelsecSeries series;

        public Serializer(MelsecSeries series) {
            this.series = series;
        }

        public void encode(RandomWriteBitsRequest request, ByteBuf buffer) {
            List<HeadDevice> headDevices = request.getHeadDevices();
            ByteBuf writeData = request.getWriteData();

            int command;
            int subcommand;
            int pointSize;
            // pointSize is the number of data bytes sent with each device: 2 for iQR, and 1 for
            // iQF, Q, L and F. F also uses its own command 4 with subcommand 0.
            switch (series) {
                case iQR:
                    command = COMMAND;
                    subcommand = SUBCOMMAND_IQR;
                    pointSize = 2;
                    break;
                case iQF:
                case Q:
                case L:
                    command = COMMAND;
                    subcommand = SUBCOMMAND_IQF_QL;
                    pointSize = 1;
                    break;
                case F:
                    command = COMMAND_F;
                    subcommand = 0;
                    pointSize = 1;
                    break;
                default:
                    throw new EncoderException("series: " + series);
            }

            // For example, five devices need 10 readable bytes on iQR and five on Q. A mismatch
            // throws before anything is written, and the message includes a hex dump of the data.
            int expectedBytes = headDevices.size() * pointSize;
            if (writeData.readableBytes() != expectedBytes) {
                throw new EncoderException(
                    String.format(
                        "write data malformed; expected %d bytes but received %d bytes: %s",
                        expectedBytes,
                        writeData.readableBytes(),
                        ByteBufUtil.hexDump(writeData)
                    )
                );
            }

            encodeCommand(series, command, subcommand, buffer);

            encodeAccessPoints(series, headDevices.size(), buffer);

            // Each device is written together with pointSize bytes of writeData. The device count
            // has to come first, because the decoder reads it to know how many pairs follow.
            encodeDevicesWithData(series, headDevices, pointSize, writeData, buffer);
        }

        public RandomWriteBitsRequest decode(ByteBuf buffer) {
            var commands = decodeCommand(series, buffer);

            int command = commands.getFirst();
            int subcommand = commands.getSecond();

            final int pointSize;
            // Mirrors the encoder's table: the series alone fixes pointSize, and the command and
            // subcommand are checked only when assertions are enabled.
            switch (series) {
                case iQR:
                    assert (command == COMMAND);
                    assert (subcommand == SUBCOMMAND_IQR);
                    pointSize = 2;
                    break;
                case iQF:
                case Q:
                case L:
                    assert (command == COMMAND);
                    assert (subcommand == SUBCOMMAND_IQF_QL);
                    pointSize = 1;
                    break;
                case F:
                    assert (command == COMMAND_F);
                    pointSize = 1;
                    break;
                default:
                    throw new DecoderException("series: " + series);
            }

            int accessPoints = decodeAccessPoints(series, buffer);

            // Sized at the device count times pointSize to receive one value per device; for
            // example, 4 devices on iQR give 8 bytes. It is a new heap buffer, not a slice of the
            // input.
            ByteBuf writeData = Unpooled.buffer(accessPoints * pointSize);

            List<HeadDevice> headDevices = decodeDevicesWithData(series, accessPoints, pointSize, writeData, buffer);

            return new RandomWriteBitsRequest(headDevices, writeData);

        }
    }

}
