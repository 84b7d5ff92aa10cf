/*
 * Reads one scalar value per item. It decodes each reply from its leading type byte, with
 * dateTimeOffsetNs passed to the decoder. It keeps the base class's element count of one, and
 * repeats on schedule only when its rate is positive.
 */
package com.garvozo.ignition.drivers.omron.nj.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class ReadScalarsRequest extends AbstractReadRequest {

    private final long rateNanos;
    private final long dateTimeOffsetNs;

    public ReadScalarsRequest(NjDriver driver, CipClient client, CipConnectionPool pool, List<NjReadItem> items,
                              long rateNanos, long dateTimeOffsetNs) {

        super(driver, client, pool, items);

        this.rateNanos = rateNanos;
        this.dateTimeOffsetNs = dateTimeOffsetNs;
    }

    @Override
    protected void handleResponse(NjReadItem item, ByteBuf buffer, Throwable ex) {
        // A null buffer means this item's read failed; the item gets a bad status, and ex is
        // logged.
        if (buffer != null) {
            try {
                DataValue value = readValue(buffer);

                item.setValue(value);

                logger.tracef("%s = %s", item.getAddress(), value.getValue());
            } finally {
                // Released in finally, so the buffer is freed even when decoding throws.
                ReferenceCountUtil.release(buffer);
            }
        } else {
            item.setValue(new DataValue(StatusCode.BAD));

            logger.debugf("Error reading item %s: %s", item.getAddress(), ex.getMessage(), ex);
        }
    }

    private DataValue readValue(ByteBuf buffer) {
        // After the type byte, a length byte says how many bytes of extra type information follow;
        // those are skipped before the value is decoded.
        int tagType = buffer.readUnsignedByte();
        int additionalInfoLength = buffer.readUnsignedByte();

        buffer.skipBytes(additionalInfoLength);

        return NjByteUtil.readValue(buffer, tagType, dateTimeOffsetNs);
    }

    protected long getRateNanos() {
        return rateNanos;
    }

    protected boolean isScheduled() {
        // A rate of zero or less makes this a one-shot read that sends ad hoc timing data.
        return rateNanos > 0;
    }

}
