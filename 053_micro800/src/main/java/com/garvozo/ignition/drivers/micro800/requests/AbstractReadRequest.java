/*
 * Completes every pending read item when a device read fails: each item gets the OPC UA status
 * code carried by the exception, or BAD when it carries none, so callers waiting on item futures
 * see an outcome. Subclasses supply the item list and the logger.
 */
package com.garvozo.ignition.drivers.micro800.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/**
 * Abstract base class for all requests that read data from the device.
 */
abstract class AbstractReadRequest extends AbstractRequest<ByteBuf> {

    @Override
    protected void onSendFailure(Throwable ex) {
        try {
            // Only the first item's tag address is logged. With an empty item list this get
            // throws, and the catch below logs that error.
            Micro800Tag tag = getReadItems().get(0).getTag();
            getLogger().debugf("Error reading '%s' for %s read item(s)", tag.getAddress(), getReadItems().size(), ex);

            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
            getReadItems().forEach(readItem -> readItem.setError(statusCode));
        } catch (Exception e) {
            getLogger().error("Uncaught exception while handling failure", e);
        }
    }

    protected abstract List<? extends Micro800ReadItem> getReadItems();

    protected abstract LoggerEx getLogger();

}
