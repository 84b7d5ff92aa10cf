/*
 * Builds one batch bit write for items on a single bit device. The constructor merges the item
 * ranges into a point count, puts the head at the first item's offset, and packs every item's
 * boolean values into one zeroed buffer at two points per byte. sendCommand then passes the head,
 * count and buffer to the client. Bytes for points that no item covers stay zero.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;
import com.garvozo.ignition.drivers.mitsubishi.melsec.cmd.HeadDevice;
import com.garvozo.ignition.drivers.mitsubishi.util.MitsubishiByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.ranges.IntRange;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class BatchWriteBitRequest extends AbstractWriteRequest {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final MelsecClient client;
    private final List<MitsubishiWriteItem> writeItems;
    private final HeadDevice headDevice;
    private final int numberOfPoints;

    private final ByteBuf pointData;

    public BatchWriteBitRequest(MelsecClient client, List<MitsubishiWriteItem> writeItems) throws UaException {
        this.client = client;
        this.writeItems = writeItems;

        MitsubishiAddress firstAddress = writeItems.get(0).getAddress();
        Device device = firstAddress.getDevice();
        assert (firstAddress.getDevice().getNativePointType() == PointType.BIT)
                : "item must address a bit point type";

        assert (writeItems.stream().allMatch(it -> it.getAddress().getDevice() == device))
                : "all items must address the same device";

        // Buffer positions are measured from the first item's offset, the same point used as the
        // head device.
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
        numberOfPoints = combinedRange.getLast() - combinedRange.getFirst() + 1;

        // one buffer holds the bits for the whole range, two points per byte
        int bufferSize = (numberOfPoints / 2) + (numberOfPoints % 2);
        pointData = Unpooled.buffer(bufferSize);
        // Every byte is cleared first, so points between items are sent as zero.
        pointData.setZero(0, bufferSize);

        for (MitsubishiWriteItem item : writeItems) {
            int offset = item.getAddress().getOffset() - baseOffset;

            // Unwraps the write value's DataValue and Variant down to the raw Java object.
            Object value = item.getWriteValue().getValue().getValue().getValue();

            if (item.getAddress() instanceof MitsubishiAddress.Array) {
                // A non-array value for an array address aborts the whole request from the
                // constructor, so no bits are sent for any item.
                if ((value == null) || !value.getClass().isArray()) {
                    throw new UaException(2155085824L, String.format("value is not an array: %s", value));
                }

                MitsubishiAddress.Array arrayAddress = (MitsubishiAddress.Array) item.getAddress();

                Boolean[] flatArray;
                if (arrayAddress.getDimensions().length > 1) {
                    // Multi-dimensional values are flattened to one row; the cast needs Boolean
                    // elements, and any other element type throws ClassCastException.
                    flatArray = (Boolean[]) ArrayUtil.flatten(value);
                } else {
                    flatArray = (Boolean[]) value;
                }

                // Element k of the array goes to point offset + k, so an array of 4 at offset 2
                // fills points 2 to 5.
                for (int i = offset; i < offset + flatArray.length; i++) {
                    MitsubishiByteUtil.writeBatchBitValue(pointData, i, flatArray[i - offset]);
                }
            } else {
                MitsubishiByteUtil.writeBatchBitValue(pointData, offset, (Boolean) value);
            }
        }

        // mark the whole buffer as written
        pointData.writerIndex(bufferSize);
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        return client.batchWriteBitsAsync(headDevice, numberOfPoints, pointData);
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
