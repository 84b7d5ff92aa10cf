/*
 * Shared failure handling for read requests: on any failure, every read item gets an error status
 * taken from the exception, or BAD when none can be extracted.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.melsec.FrameRequestException;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

abstract class AbstractReadRequest extends AbstractMitsubishiRequest<ByteBuf> {

    @Override
    protected void onSendFailure(Throwable ex) {
        try {
            getLogger().debug(String.format("reading %d items failed", getReadItems().size()), ex);

            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);

            getReadItems().forEach(item -> {
                getLogger().tracef("reading from %s failed", item.getReadValueId().getNodeId().getIdentifier());
                item.setError(statusCode);
            });
        } finally {
            // This runs in finally so that the error data carried by a FrameRequestException cause
            // is released even if logging or setError throws. Only the direct cause is inspected.
            if (ex.getCause() instanceof FrameRequestException) {
                ReferenceCountUtil.safeRelease(((FrameRequestException) ex.getCause()).getErrorData());
            }
        }
    }

    protected abstract List<MitsubishiReadItem> getReadItems();

    protected abstract LoggerEx getLogger();

}
