/*
 * Builds one bit batch read covering every given item's range on a single bit device, sends it
 * through MelsecClient, and decodes each item's scalar or array value from the shared response
 * bytes. The constructor fixes the head device and the point count once. onSendSuccess then
 * indexes into the response by each item's offset relative to the first item, and failure handling
 * comes from AbstractReadRequest.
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
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import kotlin.ranges.IntRange;

/**
 * Optimized request that reads a series of contiguous bit points in a single batch read request.
 * <p>
 * When the request is fulfilled, this class is responsible for filling in the value information for each item this
 * request optimizes for.
 */
public class BatchReadBitRequest extends AbstractReadRequest {

    private static final LoggerEx logger = LoggerEx.newBuilder()
        .build("drivers.mitsubishi.Requests.BatchReadBitRequest");

    private final MelsecClient client;
    private final List<MitsubishiReadItem> readItems;

    private final HeadDevice headDevice;
    private final int numberOfPoints;

    public BatchReadBitRequest(MelsecClient client, List<MitsubishiReadItem> readItems) {
        this.client = client;
        this.readItems = readItems;

        // The first item fixes the device and the head offset of the request, so the list must not
        // be empty; an empty list throws from get(0).
        MitsubishiAddress firstAddress = readItems.get(0).getAddress();
        Device firstDevice = firstAddress.getDevice();

        // These checks run only when assertions are enabled; otherwise a mixed or non-bit list is
        // not rejected here.
        assert firstAddress.getDevice().getNativePointType() == PointType.BIT : "item must address a bit point type";
        assert readItems.stream().allMatch(item -> item.getAddress().getDevice() == firstDevice) : "all items must address the same device";

        // Merges all item ranges into one span, from the lowest start to the highest last point.
        // Example: ranges 10..10 and 14..17 merge into 10..17.
        IntRange combinedRange = readItems.stream().map(item -> item.getAddress().getRange())
            .reduce(firstAddress.getRange(), (r1, r2) -> {
                int start = Math.min(r1.getStart().intValue(), r2.getStart().intValue());
                int end = Math.max(r1.getLast(), r2.getLast());

                return new IntRange(start, end);
            });

        this.headDevice = new HeadDevice(firstAddress.getOffset(), firstDevice);
        // This is the inclusive length of the span, so the 10..17 example gives 8 points.
        this.numberOfPoints = combinedRange.getLast() - combinedRange.getFirst() + 1;
    }

    @Override
    protected CompletableFuture<ByteBuf> sendCommand() {
        return client.batchReadBitsAsync(this.headDevice, this.numberOfPoints);
    }

    /**
     * Reads the batched bit values from the response and sets each item's value, relative to the offset of the first
     * item.
     */
    @Override
    protected void onSendSuccess(ByteBuf response) {
        try {
            // Copies the readable bytes out so decoding works on a plain array and does not depend
            // on the buffer after it is released.
            byte[] bytes = new byte[response.readableBytes()];
            response.readBytes(bytes);

            // Offsets are relative to the first item's offset because the head device starts
            // there. Example: with the first item at 10, an item at 14 reads bit 4 of the
            // response.
            int baseOffset = readItems.get(0).getAddress().getOffset();

            List<Object> values = readItems.stream().map(readItem -> {
                MitsubishiAddress address = readItem.getAddress();
                int offset = address.getOffset() - baseOffset;

                if (address instanceof MitsubishiAddress.Array) {
                    MitsubishiAddress.Array arrayAddress = ((MitsubishiAddress.Array) readItem.getAddress());
                    return MitsubishiByteUtil.readBatchBitArray(bytes, arrayAddress.getDimensions(), offset);
                } else {
                    return MitsubishiByteUtil.readBatchBitValue(bytes, offset);
                }
            }).collect(Collectors.toList());

            // Values are set only after every item has decoded, so a decoding exception leaves
            // every item unchanged before onSendFailure runs.
            for (int i = 0; i < readItems.size(); i++) {
                MitsubishiReadItem item = readItems.get(i);
                Object value = values.get(i);

                item.setValue(value);
            }
        } finally {
            // Runs in finally so the response buffer is released even when decoding throws.
            ReferenceCountUtil.safeRelease(response);
        }
    }

    @Override
    protected List<MitsubishiReadItem> getReadItems() {
        return readItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

}
