/*
 * Builds one batch word write for items on a single device. The constructor merges the item ranges
 * into a word count, encodes each item's value into a growing buffer at a byte position equal to
 * its element distance from the first item times its native size, and then fixes the readable
 * length at two bytes per word. sendCommand passes the head device, word count and buffer to the
 * client.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiDataType;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.HeadDevice;
import com.garvozo.ignition.drivers.mitsubishi.util.MitsubishiByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.ranges.IntRange;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class BatchWriteWordRequest extends AbstractWriteRequest {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final MelsecClient client;
    private final List<MitsubishiWriteItem> writeItems;
    private final HeadDevice headDevice;
    private final int numberOfPoints;

    private final ByteBuf pointData;

    public BatchWriteWordRequest(MelsecClient client, List<MitsubishiWriteItem> writeItems) throws UaException {
        this.client = client;
        this.writeItems = writeItems;

        MitsubishiAddress firstAddress = writeItems.get(0).getAddress();
        Device device = firstAddress.getDevice();

        assert (writeItems.stream().allMatch(it -> it.getAddress().getDevice() == device))
                : "all items must address the same device";

        // Offsets are measured from the first item, the same offset the head device starts at.
        int baseOffset = writeItems.get(0).getAddress().getOffset();

        // combine the ranges of all write points and set the point offset + count
        IntRange combinedRange = writeItems.stream()
                .map(it -> it.getAddress().getRange())
                .reduce(firstAddress.getRange(),
                        (r1, r2) -> {
                            int minStart = Math.min(r1.getStart(), r2.getStart());
                            int maxEnd = Math.max(r1.getLast(), r2.getLast());

                            return new IntRange(minStart, maxEnd);
                        });

        headDevice = new HeadDevice(firstAddress.getOffset(), device);
        // Words per element are (native size + 1) / 2, so native size 4 over a range of 0..2 gives
        // 3 × 2 = 6 words, that is 12 bytes.
        numberOfPoints = (combinedRange.getLast() - combinedRange.getFirst() + 1) *
                ((getOffsetMultiplier(firstAddress) + 1) / 2);

        // the buffer grows as the item values are written into it
        //todo: set size to save memory for large writes
        pointData = Unpooled.buffer();

        for (MitsubishiWriteItem item : writeItems) {
            MitsubishiAddress address = item.getAddress();

            MitsubishiDataType dataType = address.getDataType();
            // Example: base 100, item at 103 and native size 2 give byte position (103 - 100) × 2
            // = 6.
            int offset = (address.getOffset() - baseOffset) * getOffsetMultiplier(address);

            Object value = item.getWriteValue().getValue().getValue().getValue();

            if (address instanceof MitsubishiAddress.Array) {
                var arrayAddress = (MitsubishiAddress.Array) address;
                var dimensions = arrayAddress.getDimensions();

                // A non-array value for an array address throws from the constructor, so nothing
                // is sent for any item.
                if ((value == null) || !value.getClass().isArray()) {
                    throw new UaException(2155085824L, String.format("value is not an array: %s", value));
                }

                Object flatArray;
                if (dimensions.length > 1) {
                    // Multi-dimensional arrays are flattened so the byte utility always receives a
                    // single-row array.
                    flatArray = ArrayUtil.flatten(value);
                } else {
                    flatArray = value;
                }

                MitsubishiByteUtil.writeBatchWordArray(pointData, offset, dataType, flatArray);
            } else {
                MitsubishiByteUtil.writeBatchWordValue(pointData, offset, dataType, value);
            }
        }

        // two bytes are written per word point
        pointData.writerIndex(numberOfPoints * 2);
    }

    private int getOffsetMultiplier(MitsubishiAddress address) {
        return address.getNativeSize();
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        return client.batchWriteWordsAsync(headDevice, numberOfPoints, pointData);
    }

    @Override
    protected List<MitsubishiWriteItem> getWriteItems() {
        return writeItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }
}
