/*
 * Builds one random word-write command covering word and dword items at scattered addresses. The
 * constructor routes each item to the word or dword side by data type size, adds one head device
 * per value and writes each value into that side's buffer at the buffer's current writer index. It
 * then sets each buffer's writer index to the byte length its head devices imply. sendCommand
 * sends both head-device lists and both buffers in one call, and array values of the wrong shape
 * raise Bad_TypeMismatch during construction.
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class RandomWriteWordRequest extends AbstractWriteRequest {
    private final LoggerEx logger = LoggerEx.newBuilder().build(String.format("drivers.mitsubishi.Requests.%s", getClass().getSimpleName()));
    private final MelsecClient client;
    private final List<MitsubishiWriteItem> writeItems;

    private final List<HeadDevice> wordHeadDevices;
    private final List<HeadDevice> dwordHeadDevices;

    /**
     * Encoded values for the word head devices, two bytes each, in head-device order.
     */
    private final ByteBuf wordPointData;
    private final ByteBuf dwordPointData;

    public RandomWriteWordRequest(MelsecClient client, List<MitsubishiWriteItem> writeItems) throws UaException {
        this.client = client;
        this.writeItems = writeItems;

        wordHeadDevices = new ArrayList<>();
        dwordHeadDevices = new ArrayList<>();

        wordPointData = Unpooled.buffer();
        dwordPointData = Unpooled.buffer();

        for (MitsubishiWriteItem item : writeItems) {
            var dataType = item.getAddress().getDataType();

            // Size 2 goes to the word side and size 4 to the dword side; other sizes throw
            // IllegalArgumentException.
            if (dataType.size() == 2) {
                // data type is a word, write request requires head devices
                writeRequestData(item, wordHeadDevices, wordPointData);
            } else if (dataType.size() == 4) {
                // data type is a dword, random write request requires dword head devices
                writeRequestData(item, dwordHeadDevices, dwordPointData);
            } else {
                throw new IllegalArgumentException(
                    "item data type must be one of the following: int16, uint16, int32, uint32, float");
            }
        }

        // Fixes each buffer's readable length from its head-device count: 3 word devices give 6
        // bytes and 2 dword devices give 8.
        wordPointData.writerIndex(wordHeadDevices.size() * 2);
        dwordPointData.writerIndex(dwordHeadDevices.size() * 4);
    }

    private void writeRequestData(MitsubishiWriteItem writeItem, List<HeadDevice> headDevices, ByteBuf pointData) throws UaException {
        MitsubishiAddress address = writeItem.getAddress();
        Device device = address.getDevice();
        MitsubishiDataType dataType = address.getDataType();
        int offset = address.getOffset();

        // Raw Java value unwrapped from WriteValue, DataValue and Variant; it may be null and is
        // passed on unchanged for scalars.
        Object value = writeItem.getWriteValue().getValue().getValue().getValue();

        if (address instanceof MitsubishiAddress.Array) {
            if (value == null || !value.getClass().isArray()) {
                throw new UaException(
                    StatusCodes.Bad_TypeMismatch, String.format("value is not an array: %s", value));
            }

            MitsubishiAddress.Array arrayAddress = (MitsubishiAddress.Array) writeItem.getAddress();
            // Values with more than one dimension are flattened first; the result must be an
            // Object array, so a primitive array fails the cast.
            Object[] flatArray = arrayAddress.getDimensions().length > 1 ? (Object[]) ArrayUtil.flatten(value) : (Object[]) value;

            if (flatArray.length != arrayAddress.getElementCount()) {
                throw new UaException(
                    StatusCodes.Bad_TypeMismatch,
                    String.format("number of array elements (%d) does not match number of values (%d)",
                        arrayAddress.getElementCount(),
                        flatArray.length));
            }

            for (int i = 0; i < flatArray.length; i++) {
                // Element i gets head device offset + i, so offset 200 with 3 elements yields 200,
                // 201 and 202.
                headDevices.add(new HeadDevice(offset + i, device));
                // Each value is encoded with the item's data type at the buffer's current writer
                // index.
                MitsubishiByteUtil.writeBatchWordValue(pointData, pointData.writerIndex(), dataType, flatArray[i]);
            }

        } else {
            headDevices.add(new HeadDevice(offset, device));
            MitsubishiByteUtil.writeBatchWordValue(pointData, pointData.writerIndex(), dataType, value);
        }
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        return client.randomWriteWordsAsync(
            wordHeadDevices,
            dwordHeadDevices,
            wordPointData,
            dwordPointData);
    }

    @Override
    protected List<MitsubishiWriteItem> getWriteItems() {
        return this.writeItems;
    }

    @Override
    protected LoggerEx getLogger() {
        return this.logger;
    }
}
