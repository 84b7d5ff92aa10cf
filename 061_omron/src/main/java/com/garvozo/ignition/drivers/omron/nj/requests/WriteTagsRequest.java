/*
 * Writes a batch of NJ tag values as one CIP Multiple Service Packet over a pooled connected
 * session. The constructor encodes each item's value and pairs a write service with a callback
 * that records that item's status. Items whose encoding throws get a status at once and are left
 * out of the packet. execute acquires a connection, checks the trial license, then sends the
 * packet. Either way it reports queue and execution timing, closes the context, and returns the
 * connection to the pool, or removes it after an error.
 */
package com.garvozo.ignition.drivers.omron.nj.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.OmronLicenseManager;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.cip.WriteTagService;
import com.garvozo.ignition.drivers.omron.nj.requests.write.AggregateNjWriteItem;
import com.garvozo.ignition.drivers.omron.nj.requests.write.NjWriteItem;
import com.garvozo.ignition.drivers.omron.nj.util.NjByteUtil;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

public class WriteTagsRequest implements AsyncRequest {

    private final LoggerEx logger;
    private final CipConnectionPool pool;
    private final CipClient client;
    /**
     * Holds every item passed in, including those left out of the packet, so pool, license or
     * transport failures can mark them all.
     */
    private final List<? extends NjWriteItem> items;
    private final SamplingDiagnosticsBus samplingDiagnosticsBus;
    private final MultipleServicePacketService service;

    /**
     * Needed for the unchecked cast of each per-item callback to BiConsumer<ByteBuf, Throwable>.
     */
    @SuppressWarnings("unchecked")
    public WriteTagsRequest(NjDriver driver, CipClient client, CipConnectionPool pool,
                            List<? extends AggregateNjWriteItem> items, long dateTimeOffsetNs) {
        this.pool = pool;
        this.client = client;
        this.items = items;
        this.samplingDiagnosticsBus = driver.getDiagnosticsBus();
        logger = LoggerEx.newBuilder()
                .mdcContext("device-name", driver.getDeviceName())
                .build(String.format("drivers.omron.NjDriver.Requests.%s", getClass().getSimpleName()));

        List<CipService<?>> services = Lists.newArrayList();
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayList();

        for (AggregateNjWriteItem item : items) {
            int tagType = item.getDataTypeCode();

            try {

                // CIP payloads are little-endian; handleResponse releases this buffer once the
                // write's callback runs.
                ByteBuf data = Unpooled.buffer().order(ByteOrder.LITTLE_ENDIAN);

                // Array items encode every element given by the dimensions; dateTimeOffsetNs is
                // passed to the encoder in both branches.
                if (item.getDimensions().isArray()) {
                    NjByteUtil.writeArrayValue(tagType, data, new DataValue(item.getWriteValue()), item.getDimensions().getElements(), dateTimeOffsetNs);
                } else {
                    // Write non-array normally
                    NjByteUtil.writeValue(tagType, data, new DataValue(item.getWriteValue()), dateTimeOffsetNs);

                }

                // The service and its callback are added together, and only after encoding
                // succeeded, so both lists keep the same length and index i of each refers to the
                // same item.
                services.add(new WriteTagService(
                        item.getTagPath(),
                        false,
                        tagType,
                        data));

                consumers.add((BiConsumer<ByteBuf, Throwable>) (buffer, ex) -> handleResponse(item, buffer, data, ex));

            } catch (ClassCastException e) {
                // Encoding failures are recorded on the item and the item is skipped, so the other
                // writes still go out.
                item.setWriteStatus(new StatusCode(2155085824L));
            } catch (Throwable t) {
                // Uses the status code that extractStatusCode finds on the throwable, otherwise a
                // fixed fallback code.
                StatusCode statusCode = UaException.extractStatusCode(t)
                        .orElse(new StatusCode(2147549184L));

                item.setWriteStatus(statusCode);
            }
        }

        // Built once here and reused by execute, so each encoded buffer stays alive until its
        // callback releases it.
        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.ELEVATED;
    }

    @Override
    public void execute(AsyncExecutionContext context) {
        // Per CompletableFuture semantics, connection is null when acquisition failed, and ex then
        // holds the cause.
        pool.acquire().whenComplete((connection, ex) -> {
            // The license check runs after acquisition, so an expired license still borrows and
            // then returns a connection.
            boolean licenseValid = !OmronLicenseManager.INSTANCE.getTrialExpired();

            if (licenseValid && connection != null) {
                invokeRequest(context, connection);
            } else {
                try {
                    StatusCode statusCode;

                    if (!licenseValid) {
                        logger.debug("Error writing items: License invalid.");
                        statusCode = new StatusCode(2165178368L);
                    } else {
                        logger.debugf("Error writing %s items: %s", items.size(), ex.getMessage(), ex);
                        statusCode = StatusCode.BAD;
                    }

                    // Overwrites every item's status, including any status set during encoding.
                    items.forEach(item -> item.setWriteStatus(statusCode));
                } catch (Throwable t) {
                    logger.error("Uncaught Throwable handling exception in tag WRITE request.", t);
                } finally {
                    // Timing is reported and the context closed before the connection goes back; a
                    // connection delivered with an error is removed instead of released.
                    requestExecuted(context);
                    if (connection != null) {
                        if (ex != null) {
                            pool.remove(connection);
                        } else {
                            pool.release(connection);
                        }
                    }
                }
            }
        });
    }

    private void invokeRequest(AsyncExecutionContext context, CipConnectionPool.CipConnection connection) {
        int connectionId = connection.getO2tConnectionId();
        // Sends the prebuilt packet over the session identified by the connection's
        // originator-to-target id. Per-item statuses come from the handleResponse callbacks; this
        // handler only deals with failure of the whole exchange.
        client.invokeConnected(connectionId, service)
                .whenComplete((v, ex) -> {

                    try {

                        if (ex != null) {
                            logger.debugf("Error writing %s items: %s",
                                    items.size(), ex.getMessage(), ex);

                            // A failed exchange marks every item BAD, overwriting any status set
                            // during encoding.
                            items.forEach(item -> item.setWriteStatus(StatusCode.BAD));
                        }

                    } catch (Throwable t) {
                        logger.error("Uncaught Throwable handling exception in tag WRITE request.", t);
                    } finally {
                        requestExecuted(context);
                        // After a failed exchange the connection is removed from the pool; on
                        // success it is released for reuse.
                        if (ex != null) {
                            pool.remove(connection);
                        } else {
                            pool.release(connection);
                        }
                    }
                });
    }

    private void requestExecuted(AsyncExecutionContext context) {
        try {
            // Example: queued at 1,000 ns, executed at 4,000 ns and now 10,000 ns gives a queue
            // time of 3,000 ns and an execution time of 6,000 ns.
            long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();
            long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();

            samplingDiagnosticsBus.send(new SamplingDiagnosticsEvent.AdhocTimingData(queueDurationNanos, executionDurationNanos));
        } catch (Throwable t) {
            logger.errorf("Uncaught Throwable in requestExecuted {}@{}", this.getClass().getSimpleName(), Integer.toHexString(hashCode()));
        } finally {
            // Closing in finally means the context is closed even if sending diagnostics throws.
            context.close();
        }
    }

    /**
     * Records one item's outcome and releases both the reply buffer and the item's encoded request
     * buffer.
     */
    private void handleResponse(NjWriteItem item, ByteBuf responseBuffer, ByteBuf data, Throwable ex) {
        if (ex != null) {
            item.setWriteStatus(StatusCode.BAD);
            logger.tracef("Error writing item %s: %s", item.getTagPath(), ex.getMessage(), ex);
        } else {
            item.setWriteStatus(StatusCode.GOOD);
            logger.tracef("Wrote %s = %s", item.getTagPath(), item.getWriteValue());
        }

        // responseBuffer is null-checked, while data is always the buffer created for this item in
        // the constructor.
        if (responseBuffer != null) {
            ReferenceCountUtil.release(responseBuffer);
        }

        ReferenceCountUtil.release(data);
    }
}
