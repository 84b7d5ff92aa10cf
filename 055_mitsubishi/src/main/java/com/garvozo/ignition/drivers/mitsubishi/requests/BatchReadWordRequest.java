/*
 * Combines read items that all target one device into a single batch word read. The constructor
 * merges the items' ranges into one span and fixes the head device and word count, sendCommand
 * issues the read through the client, and onSendSuccess decodes each item's value from the
 * response at its position relative to the first item. Bit devices other than long timers are
 * handled by word, so their bit offsets are divided by 16 to build the range and multiplied back
 * for the head point. LTS/LTC and LSTS/LSTC are read through LTN and LSTN, with four words per
 * element.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiDataType;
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

public class BatchReadWordRequest extends AbstractReadRequest {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final MelsecClient client;
    private final List<MitsubishiReadItem> readItems;
    private final HeadDevice headDevice;
    private final int numberOfPoints;

    public BatchReadWordRequest(MelsecClient client, List<MitsubishiReadItem> readItems) {
        this.client = client;
        this.readItems = readItems;

        // The first item fixes the device, the head point and the base for every offset, so the
        // list must not be empty or get(0) throws.
        MitsubishiAddress firstAddress = readItems.get(0).getAddress();
        Device device = firstAddress.getDevice();

        // verify all items target the same device
        assert (readItems.stream().allMatch(it -> it.getAddress().getDevice() == device)) :
                "all items must address the same device";

        // combine the ranges of the read items
        IntRange combinedRange = readItems.stream()
                .map(it -> it.getAddress())
                .map(it -> {
                    // For a bit device that is not a long timer, each address becomes the single
                    // word holding its bit offset; bit 35 becomes word 2 (35 / 16).
                    if ((device.getNativePointType() == PointType.BIT) && !device.isLongTimer()) {
                        return getWordRange(it);
                    } else {
                        return it.getRange();
                    }
                })
                .reduce(getWordRange(firstAddress),
                        (r1, r2) -> {
                            // The reduce is seeded with the first address's word range and keeps
                            // the lowest start and highest end, so ranges 10..11 and 4..5 merge to
                            // 4..11.
                            int minStart = Math.min(r1.getStart(), r2.getStart());
                            int maxEnd = Math.max(r1.getLast(), r2.getLast());

                            return new IntRange(minStart, maxEnd);
                        });

        // set the head device and number of read points
        if (device == Device.LTS || device == Device.LTC) {
            // The LTS/LTC head keeps the item's raw offset but reads from LTN, so these items are
            // decoded from LTN data.
            headDevice = new HeadDevice(firstAddress.getOffset(), Device.LTN);
        } else if (device == Device.LSTS || device == Device.LSTC) {
            headDevice = new HeadDevice(getWordOffset(firstAddress), Device.LSTN);
        } else if (device.getNativePointType() == PointType.BIT) {
            // convert the word offset back to a bit device point
            headDevice = new HeadDevice(getWordOffset(firstAddress) * 16, device);
        } else {
            // Word devices use their offset directly, because getWordOffset returns it unchanged
            // for them.
            headDevice = new HeadDevice(getWordOffset(firstAddress), device);
        }

        // Word count is elements in the merged range times words per element; for native size 4,
        // (4 + 1) / 2 = 2 words, so a 3-element range asks for 6 points, and integer division
        // makes size 1 count as one word.
        if ((headDevice.getDevice() == Device.LTN) || (headDevice.getDevice() == Device.LSTN)) {
            // long timer reads take 4 words per element
            numberOfPoints = (combinedRange.getLast() - combinedRange.getFirst() + 1) * 4;
        } else {
            // convert range to elements count to send to the driver
            numberOfPoints = (combinedRange.getLast() - combinedRange.getFirst() + 1) *
                    ((getOffsetMultiplier(firstAddress) + 1) / 2);
        }
    }

    /**
     * Gives the byte step per element used to place each item in the response; 8 bytes for long
     * timers matches the 4 words per element counted in the constructor.
     */
    private int getOffsetMultiplier(MitsubishiAddress address) {
        if (address.getDevice().isLongTimer()) {
            // long timers always use a multiplier of 8
            return 8;
        } else {
            return address.getNativeSize();
        }
    }

    @Override
    protected CompletableFuture<ByteBuf> sendCommand() {
        return client.batchReadWordsAsync(headDevice, numberOfPoints);
    }

    @Override
    protected void onSendSuccess(ByteBuf response) {
        // The response is copied into a plain array so the byte utility can decode it, and the
        // finally block releases the buffer whether decoding succeeds or throws.
        try {
            //todo: can we find a way to make this zero-copy?
            byte[] bytes = new byte[response.readableBytes()];
            response.readBytes(bytes);
            MitsubishiAddress firstAddress = readItems.get(0).getAddress();
            Device device = firstAddress.getDevice();

            // For bit devices the base is the first bit of the first item's word, so first offset
            // 35 gives base 32 and an item at bit 40 lands at position 8 times its multiplier.
            int baseOffset;
            if ((device.getNativePointType() == PointType.BIT) && !device.isLongTimer()) {
                baseOffset = getWordOffset(firstAddress) * 16;
            } else {
                baseOffset = firstAddress.getOffset();
            }

            // All values are decoded before any is stored, so an exception while decoding one item
            // leaves every item in this request without a value.
            List<Object> values = readItems.stream()
                    .map(it -> {
                        MitsubishiAddress address = it.getAddress();

                        int offset = (address.getOffset() - baseOffset) *
                                getOffsetMultiplier(address);

                        MitsubishiDataType dataType = address.getDataType();
                        if (address instanceof MitsubishiAddress.Array) {
                            // have the utility function handle array reads for performance
                            var dimensions = ((MitsubishiAddress.Array) address).getDimensions();
                            return MitsubishiByteUtil.readBatchWordArray(bytes, offset, dimensions, device, dataType);
                        } else {
                            return MitsubishiByteUtil.readBatchWordValue(bytes, offset, device, dataType);
                        }
                    })
                    .collect(Collectors.toList());

            // Values are stored by index, relying on the list keeping the same order as readItems.
            for (int i = 0; i < readItems.size(); i++) {
                var readItem = readItems.get(i);
                var value = values.get(i);

                readItem.setValue(value);
            }
        } finally {
            ReferenceCountUtil.safeRelease(response);
        }
    }

    /**
     * A word holds 16 bit points, and integer division picks the containing word: offsets 32 to 47
     * all give word 2.
     */
    private int getWordOffset(MitsubishiAddress address) {
        if (address.getDevice().getNativePointType() == PointType.BIT && !address.getDevice().isLongTimer()) {
            return address.getOffset() / 16;
        } else {
            return address.getOffset();
        }
    }

    /**
     * A bit address covers only the one word holding its offset; other addresses keep their own
     * range.
     */
    private IntRange getWordRange(MitsubishiAddress address) {
        if ((address.getDevice().getNativePointType() == PointType.BIT) && !address.getDevice().isLongTimer()) {
            return new IntRange(getWordOffset(address), getWordOffset(address));
        } else {
            return address.getRange();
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
