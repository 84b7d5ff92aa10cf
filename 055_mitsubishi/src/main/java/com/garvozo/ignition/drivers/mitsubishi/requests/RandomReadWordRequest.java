/*
 * Reads word and dword values from scattered device addresses in one random-read command and hands
 * each parsed value back to its read item. The constructor sorts items by data type size into word
 * and dword lists and expands each item into head devices. sendCommand sends both head-device
 * lists, and onSendSuccess walks the response bytes, word items first and then dword items, in the
 * same order the head devices were built. The item lists and the head-device lists must therefore
 * stay in step, and all of them are fixed once the constructor returns.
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
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import kotlin.Pair;

public class RandomReadWordRequest extends AbstractReadRequest {
    private final LoggerEx logger = LoggerEx.newBuilder().build(String.format("drivers.mitsubishi.Requests.%s", getClass().getSimpleName()));
    private final MelsecClient client;
    private final List<MitsubishiReadItem> readItems;
    /**
     * Items whose data type is 2 bytes, in input order; their values come first in the response.
     */
    private final List<MitsubishiReadItem> wordReadItems;
    /**
     * Items whose data type is 4 bytes, decoded only after all word values.
     */
    private final List<MitsubishiReadItem> dwordReadItems;

    /**
     * One entry per scalar item or per array element, so several entries can belong to one word
     * item.
     */
    private final List<HeadDevice> wordHeadDevices;
    private final List<HeadDevice> dwordHeadDevices;

    public RandomReadWordRequest(MelsecClient client, List<MitsubishiReadItem> readItems) {
        this.client = client;
        this.readItems = readItems;
        this.wordReadItems = new ArrayList<>();
        this.dwordReadItems = new ArrayList<>();

        this.wordHeadDevices = new ArrayList<>();
        this.dwordHeadDevices = new ArrayList<>();

        for (MitsubishiReadItem item : readItems) {
            var dataType = item.getAddress().getDataType();

            // Size 2 selects the word lists and size 4 the dword lists; any other size throws,
            // which aborts construction of the whole request.
            if (dataType.size() == 2) {
                // data type is a word, read request requires head devices
                setRequestForItem(
                    item,
                    this.wordReadItems,
                    this.wordHeadDevices);
            } else if (dataType.size() == 4) {
                // data type is a dword, random read request requires dword head devices
                setRequestForItem(
                    item,
                    this.dwordReadItems,
                    this.dwordHeadDevices);
            } else {
                throw new IllegalArgumentException(
                    "item data type must be one of the following: int16, uint16, int32, uint32, float");
            }
        }
    }

    private void setRequestForItem(
        MitsubishiReadItem readItem,
        List<MitsubishiReadItem> readItemsPartition,
        List<HeadDevice> headDevicesPartition
    ) {

        MitsubishiAddress address = readItem.getAddress();
        Device device = address.getDevice();
        int offset = address.getOffset();

        if (readItem.getAddress() instanceof MitsubishiAddress.Array) {
            // flatten array into head devices and split data to respective data types
            MitsubishiAddress.Array arrayAddress = (MitsubishiAddress.Array) address;
            int elementCount = arrayAddress.getElementCount();

            // add the read item before the corresponding head devices
            readItemsPartition.add(readItem);

            for (int i = 0; i < elementCount; i++) {
                // Element i starts size/2 words past the offset, so a 4-byte array at offset 100
                // yields head devices 100, 102 and 104, while a 2-byte array yields 100, 101 and
                // 102.
                headDevicesPartition.add(new HeadDevice(offset + i * (address.getDataType().size() / 2), device));
            }
        } else {
            readItemsPartition.add(readItem);

            headDevicesPartition.add(new HeadDevice(offset, device));
        }
    }

    @Override
    protected CompletableFuture<ByteBuf> sendCommand() {
        // Both lists go out in one command; onSendSuccess decodes the reply assuming word values
        // precede dword values.
        return client.randomReadWordsAsync(wordHeadDevices, dwordHeadDevices);
    }

    @Override
    protected void onSendSuccess(ByteBuf response) {
        try {
            // Copies the readable bytes into an array so each item can be decoded at an absolute
            // offset.
            var bytes = new byte[response.readableBytes()];
            response.readBytes(bytes);

            var wordValues = new ArrayList<>();
            var dwordValues = new ArrayList<>();

            // Running byte offset shared by both loops: two int16 items and then one int32 item
            // are read at 0, 2 and 4, ending at 8.
            int offset = 0;
            // read word values and store them to wordValues
            // modify offset as you go
            for (MitsubishiReadItem readItem : wordReadItems) {
                var bytesReadAndValue = readResponseForItem(bytes, offset, readItem);

                offset += bytesReadAndValue.getFirst();
                wordValues.add(bytesReadAndValue.getSecond());
            }

            for (MitsubishiReadItem readItem : dwordReadItems) {
                var bytesReadAndValue = readResponseForItem(bytes, offset, readItem);

                offset += bytesReadAndValue.getFirst();
                dwordValues.add(bytesReadAndValue.getSecond());
            }

            // set values for respective read items
            setValuesForItems(this.wordReadItems, wordValues);
            setValuesForItems(this.dwordReadItems, dwordValues);
        } finally {
            // Released in finally so the buffer is freed even when decoding or setting a value
            // throws.
            ReferenceCountUtil.safeRelease(response);
        }
    }

    /**
     * Decodes one item at offset and returns the bytes consumed together with the value; an array
     * of 3 elements of a 4-byte type consumes 12 bytes and is shaped by its dimensions.
     */
    Pair<Integer, Object> readResponseForItem(byte[] bytes, int offset, MitsubishiReadItem readItem) {
        MitsubishiAddress address = readItem.getAddress();
        Device device = address.getDevice();
        MitsubishiDataType dataType = address.getDataType();

        if (readItem.getAddress() instanceof MitsubishiAddress.Array) {
            MitsubishiAddress.Array arrayAddress = (MitsubishiAddress.Array) readItem.getAddress();
            int[] dimensions = arrayAddress.getDimensions();
            int elementCount = arrayAddress.getElementCount();

            Object value =
                MitsubishiByteUtil.readBatchWordArray(bytes, offset, dimensions, device, dataType);

            return new Pair<>(elementCount * dataType.size(), value);
        } else {
            Object value = MitsubishiByteUtil.readBatchWordValue(bytes, offset, device, dataType);

            return new Pair<>(dataType.size(), value);
        }
    }

    // set the read values for their respective read items
    private void setValuesForItems(List<MitsubishiReadItem> readItems, List<Object> values) {
        // Checked only when assertions are enabled; both lists were filled from the same item
        // list, so the i-th value belongs to the i-th item.
        assert readItems.size() == values.size();

        for (int i = 0; i < readItems.size(); i++) {
            var item = readItems.get(i);
            Object value = values.get(i);

            item.setValue(value);
        }
    }

    @Override
    protected List<MitsubishiReadItem> getReadItems() {
        return this.readItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return this.logger;
    }
}
