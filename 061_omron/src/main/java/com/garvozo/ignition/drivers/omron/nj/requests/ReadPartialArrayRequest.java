/*
 * Reads a fixed number of elements from each item's array tag. The count goes to the base
 * constructor, so every tag read asks for that many elements, and the same count decodes each
 * reply. Failure handling, buffer release and scheduling follow the other read requests in this
 * package.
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

public class ReadPartialArrayRequest extends AbstractReadRequest {

    /**
     * One value serves two purposes: it sizes each tag read through the base constructor and tells
     * the decoder how many elements to read.
     */
    private final int elementCount;
    private final long rateNanos;
    private final long dateTimeOffsetNs;

    public ReadPartialArrayRequest(NjDriver driver, CipClient client, CipConnectionPool pool, List<NjReadItem> items,
                                   int elementCount, long rateNanos, long dateTimeOffsetNs) {

        super(driver, client, pool, items, elementCount);

        this.elementCount = elementCount;
        this.rateNanos = rateNanos;
        this.dateTimeOffsetNs = dateTimeOffsetNs;
    }

    @Override
    protected void handleResponse(NjReadItem item, ByteBuf buffer, Throwable ex) {
        // A null buffer means this item's read failed; the item gets a bad status, and ex is
        // logged.
        if (buffer != null) {
            try {
                DataValue value = readArray(buffer);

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

    private DataValue readArray(ByteBuf buffer) {
        // The type byte and the length-prefixed extra type information come first; the extra bytes
        // are skipped so the decoder starts at the element data.
        int tagType = buffer.readUnsignedByte();
        int additionalInfoLength = buffer.readUnsignedByte();

        buffer.skipBytes(additionalInfoLength);

        return NjByteUtil.readArrayValue(tagType, buffer, elementCount, true, dateTimeOffsetNs);
    }

    protected long getRateNanos() {
        return rateNanos;
    }

    protected boolean isScheduled() {
        // A rate of zero or less makes this a one-shot read.
        return rateNanos > 0;
    }

}
