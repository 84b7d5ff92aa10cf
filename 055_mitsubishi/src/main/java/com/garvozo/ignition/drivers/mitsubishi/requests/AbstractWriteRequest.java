/*
 * Shared completion handling for write requests: success marks every write item GOOD, and failure
 * gives each item the status extracted from the exception, or BAD. Writes report ELEVATED priority
 * instead of the inherited REGULAR default.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.melsec.FrameRequestException;

import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;

abstract class AbstractWriteRequest extends AbstractMitsubishiRequest<Void> {

    @Override
    protected void onSendSuccess(Void response) {
        // A successful write carries no payload, so the status is the only result reported for
        // each item.
        for (int i = 0; i < getWriteItems().size(); i++) {
            MitsubishiWriteItem item = getWriteItems().get(i);
            item.setStatus(StatusCode.GOOD);
        }
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        try {
            getLogger().debug(String.format("writing %d items failed", getWriteItems().size()), ex);

            StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);

            for (int i = 0; i < getWriteItems().size(); i++) {
                MitsubishiWriteItem item = getWriteItems().get(i);
                getLogger().tracef("write to %s failed", item.getWriteValue().getNodeId().getIdentifier());
                item.setStatus(statusCode);
            }
        } finally {
            // This runs in finally so that the error data of a FrameRequestException cause is
            // freed even if logging or setStatus throws.
            if (ex.getCause() instanceof FrameRequestException) {
                ReferenceCountUtil.safeRelease(((FrameRequestException) ex.getCause()).getErrorData());
            }
        }
    }

    @Override
    public @NonNull Priority getPriority() {
        return Priority.ELEVATED;
    }

    protected abstract List<MitsubishiWriteItem> getWriteItems();

    protected abstract LoggerEx getLogger();

}
