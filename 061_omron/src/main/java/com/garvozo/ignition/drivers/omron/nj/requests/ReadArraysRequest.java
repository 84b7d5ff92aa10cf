/*
 * Reads whole array tags, one per item, and decodes each reply with the item's list of dimension
 * ranges to shape the value. It passes dateTimeOffsetNs to the decoder. It repeats on the base
 * class's schedule when its rate is positive and runs once otherwise.
 */
package com.garvozo.ignition.drivers.omron.nj.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;
import com.garvozo.ignition.drivers.omron.nj.util.NjElementRange;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadArraysRequest extends AbstractReadRequest {

    private final long rateNanos;
    private final long dateTimeOffsetNs;

    public ReadArraysRequest(NjDriver driver, CipClient client, CipConnectionPool pool, List<NjReadItem> items,
                             long rateNanos, long dateTimeOffsetNs) {

        super(driver, client, pool, items);

        this.rateNanos = rateNanos;
        this.dateTimeOffsetNs = dateTimeOffsetNs;
    }

    @Override
    protected void handleResponse(NjReadItem item, ByteBuf buffer, Throwable ex) {
        // A null buffer means this item's read failed; ex then holds the cause, and the item gets
        // a bad status.
        if (buffer != null) {
            try {
                DataValue value = readArray(
                    buffer,
                    item.getDimensions().getElements());

                item.setValue(value);

                logger.tracef("%s = %s", item.getAddress(), value.getValue());
            } finally {
                // Released in finally, so the reference-counted buffer is freed even when decoding
                // throws.
                ReferenceCountUtil.release(buffer);
            }
        } else {
            item.setValue(new DataValue(StatusCode.BAD));

            logger.debugf("Error reading item %s: %s", item.getAddress(), ex.getMessage(), ex);
        }
    }

    private DataValue readArray(ByteBuf buffer, List<NjElementRange> dimensions) {
        // Reply layout as read here: one type byte, then one byte giving the length of extra type
        // information, which is skipped, then the data. For example, a length byte of 2 skips two
        // bytes before decoding starts.
        int tagType = buffer.readUnsignedByte();
        int additionalInfoLength = buffer.readUnsignedByte();

        buffer.skipBytes(additionalInfoLength);

        return NjByteUtil.readArrayValue(tagType, buffer, dimensions, dateTimeOffsetNs);
    }

    protected long getRateNanos() {
        return rateNanos;
    }

    protected boolean isScheduled() {
        // A rate of zero or less makes this a one-shot read that is never rescheduled.
        return rateNanos > 0;
    }

}
