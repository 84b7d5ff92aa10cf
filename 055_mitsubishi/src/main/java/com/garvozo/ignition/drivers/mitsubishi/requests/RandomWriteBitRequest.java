/*
 * Builds one random bit-write command for bit-type items at scattered addresses. The constructor
 * turns each item, scalar or array, into one head device per bit and appends each bit's encoded
 * value to a single buffer in the same order, passing the PLC series to the encoder. sendCommand
 * then sends the head devices and the buffer together. Array values of the wrong shape are
 * rejected with Bad_TypeMismatch before anything is sent.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Device;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.melsec.PointType;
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

public class RandomWriteBitRequest extends AbstractWriteRequest {
    private final LoggerEx logger = LoggerEx.newBuilder().build(String.format("drivers.mitsubishi.Requests.%s", getClass().getSimpleName()));
    private final MelsecClient client;
    private final List<MitsubishiWriteItem> writeItems;
    private final List<HeadDevice> headDevices;
    private final ByteBuf pointData;

    public RandomWriteBitRequest(MelsecSeries series, MelsecClient client, List<MitsubishiWriteItem> writeItems) throws UaException {
        this.client = client;
        this.writeItems = writeItems;

        // Checked only when assertions are enabled.
        assert writeItems.stream().allMatch(item -> item.getAddress().getDevice().getNativePointType() == PointType.BIT) :
            "all items must be a BIT point type";

        headDevices = new ArrayList<>(writeItems.size());
        pointData = Unpooled.buffer();

        for (MitsubishiWriteItem item : writeItems) {
            Device device = item.getAddress().getDevice();
            // Unwraps WriteValue to DataValue to Variant to the raw Java value, which may be null.
            Object value = item.getWriteValue().getValue().getValue().getValue();

            if (item.getAddress() instanceof MitsubishiAddress.Array) {
                if (value == null || !value.getClass().isArray()) {
                    throw new UaException(
                        StatusCodes.Bad_TypeMismatch, String.format("value is not an array: %s", value));
                }

                MitsubishiAddress.Array arrayAddress = (MitsubishiAddress.Array) item.getAddress();
                // Values with more than one dimension are flattened into one Boolean array in the
                // order ArrayUtil.flatten gives; one-dimensional values are cast directly, so
                // their elements must be boxed Booleans.
                Boolean[] flatArray = arrayAddress.getDimensions().length > 1 ? (Boolean[]) ArrayUtil.flatten(value) : (Boolean[]) value;

                // A 2x3 address expects exactly 6 values; any other count fails the whole request.
                if (flatArray.length != arrayAddress.getElementCount()) {
                    throw new UaException(
                        StatusCodes.Bad_TypeMismatch,
                        String.format("number of array elements (%d) does not match number of values (%d)",
                            arrayAddress.getElementCount(),
                            flatArray.length));
                }

                for (int i = 0; i < flatArray.length; i++) {
                    // Bits are consecutive, so an array at offset 10 with 4 elements yields head
                    // devices 10, 11, 12 and 13, each paired with its value in pointData.
                    headDevices.add(new HeadDevice(arrayAddress.getOffset() + i, device));
                    MitsubishiByteUtil.writeRandomBitValue(series, pointData, flatArray[i]);
                }

            } else {
                headDevices.add(new HeadDevice(item.getAddress().getOffset(), device));
                // A scalar item writes a single bit at its own offset, with the value cast to
                // Boolean.
                MitsubishiByteUtil.writeRandomBitValue(series, pointData, (Boolean) value);
            }
        }
    }


    @Override
    protected CompletableFuture<Void> sendCommand() {
        return client.randomWriteBitsAsync(headDevices, pointData);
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
