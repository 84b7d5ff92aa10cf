/*
 * Reads one array item that is split across several sub-read requests and runs them one after
 * another. As each command finishes, that sub-request's own success or failure handler fills its
 * read item. onSendSuccess then joins the array results in list order into one flat array and
 * reshapes it when the address has more than one dimension.
 */
package com.garvozo.ignition.drivers.mitsubishi.requests;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.address.MitsubishiAddress;
import com.garvozo.ignition.gateway.opcua.drivers.CompletableReadItem;

import io.netty.buffer.ByteBuf;

import java.lang.reflect.Array;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.util.ArrayUtil;

public class LargeArrayReadRequest extends AbstractMitsubishiRequest<Void> {

    private final LoggerEx logger = LoggerEx.newBuilder()
            .build(String.format("drivers.mitsubishi.Requests.%s", this.getClass().getSimpleName()));

    private final MitsubishiReadItem readItem;
    private final List<AbstractReadRequest> readRequests;

    public LargeArrayReadRequest(MitsubishiReadItem readItem, List<AbstractReadRequest> readRequests) {
        this.readItem = readItem;
        this.readRequests = readRequests;
    }

    @Override
    protected CompletableFuture<Void> sendCommand() {
        // The chain starts from a completed future, and thenCompose makes each command start only
        // after the previous one has finished. A failed command still runs that sub-request's
        // onSendFailure, then fails the chain, so later sub-reads are not sent.
        CompletableFuture<Void> future = CompletableFuture.completedFuture(null);

        for (AbstractReadRequest readRequest : readRequests) {
            future = future.thenCompose(
                    noop -> readRequest.sendCommand()
                            .whenComplete((im, ex) -> {
                                if (ex != null) {
                                    readRequest.onSendFailure(ex);
                                } else {
                                    // An exception in a sub-request's success handler goes to its
                                    // own onSendFailure and is not rethrown, so the chain goes on
                                    // to the next sub-read.
                                    try {
                                        readRequest.onSendSuccess(im);
                                    } catch (Throwable t) {
                                        readRequest.onSendFailure(t);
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
        var address = (MitsubishiAddress.Array) readItem.getAddress();

        // The element type comes from the first sub-result's array class, and the new array is
        // sized to the address's full element count.
        Class<?> clazz = getRequestResult(readRequests.get(0)).getClass().getComponentType();
        Object flatArray = Array.newInstance(clazz, address.getElementCount());

        int flatArrayPos = 0;

        for (AbstractReadRequest request : readRequests) {
            Object arrayValue = getRequestResult(request);
            int length = Array.getLength(arrayValue);
            // Each sub-array is copied at the running position: lengths 100, 100 and 40 go to
            // positions 0, 100 and 200, filling 240 elements.
            System.arraycopy(arrayValue, 0, flatArray, flatArrayPos, length);

            flatArrayPos += length;
        }

        if (address.getDimensions().length > 1) {
            // ArrayUtil rebuilds the nested shape from the flat array using the address
            // dimensions.
            readItem.setValue(ArrayUtil.unflatten(flatArray, address.getDimensions()));
        } else {
            readItem.setValue(flatArray);
        }
    }

    @Override
    protected void onSendFailure(Throwable ex) {
        logger.debug(String.format("failed to read large array item: %s", readItem.getReadValueId().getNodeId().getIdentifier()), ex);

        // The status carried by the exception is used when there is one; otherwise the item gets
        // BAD.
        StatusCode statusCode = UaException.extractStatusCode(ex).orElse(StatusCode.BAD);
        readItem.setError(statusCode);
    }

    private Object getRequestResult(AbstractReadRequest request) {
        MitsubishiReadItem readItem = request.getReadItems().get(0);

        // Each sub-request's first read item holds its array piece; join waits for that item's
        // result, which is then cast to Success to read the value.
        CompletableReadItem.ReadResult<Object> result = readItem.getResultFuture().join();
        return ((CompletableReadItem.ReadResult.Success<Object>) result).getValue();
    }
}
