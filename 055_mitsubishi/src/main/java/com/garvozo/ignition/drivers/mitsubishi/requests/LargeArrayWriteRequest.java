/*
 * Writes one array item that is split across several sub-write requests, sending them one after
 * another. Each sub-write's own handlers run as its command completes. The whole item gets GOOD on
 * success, or on failure the status taken from the exception.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class LargeArrayWriteRequest extends AbstractMitsubishiRequest<Void> {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final MitsubishiWriteItem writeItem;
    private final List<AbstractWriteRequest> writeRequests;

    public LargeArrayWriteRequest(MitsubishiWriteItem writeItem, List<AbstractWriteRequest> writeRequests) {
        this.writeItem = writeItem;
        this.writeRequests = writeRequests;
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        // thenCompose sends each sub-write only after the previous one finishes; a failed command
        // runs that sub-request's onSendFailure and fails the chain, so the remaining sub-writes
        // are skipped.
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);

        for (var request : writeRequests) {
            future = future.thenCompose(
                    noop -> request.sendCommand()
                            .whenComplete((im, ex) -> {
                                if (ex != null) {
                                    request.onSendFailure(ex);
                                } else {
                                    // An exception from a sub-write's success handler goes to its
                                    // own onSendFailure and is not rethrown, so it does not stop
                                    // the chain.
                                    try {
                                        request.onSendSuccess(im);
                                    } catch (Throwable t) {
                                        request.onSendFailure(t);
                                    }
                                }
                            })
                            .thenAccept(b -> {
                                // map back to Void
                            })
            );
        }

        return future;
    }

    @Override
    protected void onSendSuccess(Void response) {
        // The status is set to GOOD for the whole item without looking at the status of each
        // sub-request's write item.
        writeItem.setStatus(StatusCode.GOOD);
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        logger.debug(String.format("failed writing to large array item: %s", writeItem.getWriteValue().getNodeId().getIdentifier()), ex);

        // The status carried by the exception is used when there is one; otherwise the item gets
        // BAD.
        StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
        writeItem.setStatus(statusCode);
    }
}
