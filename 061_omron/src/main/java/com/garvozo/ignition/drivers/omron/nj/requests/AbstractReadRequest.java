/*
 * Base for a batch read: the constructor packs one tag read per item into a single
 * multiple-service packet, and execute gets a pooled connection, checks the license state and
 * sends that packet. Each item's reply goes to the subclass's handleResponse, which sets that
 * item's value; when the whole request fails, every item gets a bad status instead. After each
 * run, requestExecuted reports queue and run times. For scheduled requests that are not canceled,
 * it offers the request back to its executor after whatever is left of the rate interval.
 */
package com.garvozo.ignition.drivers.omron.nj.requests;

import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.CipConnectionPool.CipConnection;
import com.digitalpetri.enip.cip.services.CipService;
import com.digitalpetri.enip.cip.services.MultipleServicePacketService;
import com.google.common.collect.Lists;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.omron.OmronLicenseManager;
import com.garvozo.ignition.drivers.omron.nj.NjDriver;
import com.garvozo.ignition.drivers.omron.nj.cip.ReadTagService;
import com.garvozo.ignition.drivers.omron.nj.requests.read.NjReadItem;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent.AdhocTimingData;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsEvent.ScheduledTimingData;
import com.garvozo.ignition.gateway.opcua.drivers.requests.AsyncRequest;
import com.garvozo.ignition.gateway.opcua.drivers.requests.Request;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.function.BiConsumer;

import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

public abstract class AbstractReadRequest implements AsyncRequest {

    protected final LoggerEx logger;

    /**
     * Built once in the constructor and reused on every execution; it holds one read per item, in
     * the same order as items.
     */
    protected final MultipleServicePacketService service;

    protected final CipClient client;
    protected final CipConnectionPool pool;

    protected final List<NjReadItem> items;

    protected final SamplingDiagnosticsBus samplingDiagnosticsBus;

    /**
     * Written by setCanceled, possibly from another thread, and read in execute and
     * requestExecuted. Once true, the next execute only closes its context, and a run that is
     * finishing does not reschedule.
     */
    private volatile boolean canceled = false;
    /**
     * System.nanoTime at the start of the latest execute, -1 before the first run; reschedule
     * measures the rate from this start, not from completion.
     */
    private volatile long lastExecution = -1;

    public AbstractReadRequest(NjDriver driver, CipClient client, CipConnectionPool pool, List<NjReadItem> items) {
        // Uses an element count of one, so each tag read asks for a single element.
        this(driver, client, pool, items, 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AbstractReadRequest(NjDriver driver, CipClient client, CipConnectionPool pool, List<NjReadItem> items, int elementCount) {
        this.client = client;
        this.pool = pool;
        this.items = items;

        samplingDiagnosticsBus = driver.getDiagnosticsBus();

        logger = LoggerEx.newBuilder()
            .mdcContext("device-name", driver.getDeviceName())
            .build(format("drivers.omron.nj.Requests.%s", getClass().getSimpleName()));

        List<CipService<?>> services = Lists.newArrayList();
        List<BiConsumer<?, Throwable>> consumers = Lists.newArrayList();

        // Services and consumers are added in pairs, so the n-th consumer receives the n-th
        // service's reply; every read uses the same elementCount.
        for (NjReadItem item : items) {
            services.add(new ReadTagService(item.getTagPath(), elementCount));
            consumers.add((BiConsumer<ByteBuf, Throwable>) (buffer, ex) -> {
                // Any Throwable from the subclass handler is caught and logged here, so it does
                // not escape into the packet service's callback.
                try {
                    handleResponse(item, buffer, ex);
                } catch (Throwable t) {
                    logger.warn("Uncaught Throwable handling response", t);
                }
            });
        }

        service = new MultipleServicePacketService(services, consumers);
    }

    @Override
    public void execute(AsyncExecutionContext context) {
        // A canceled request closes its context without touching the pool or the items.
        if (canceled) {
            context.close();
        } else {
            lastExecution = System.nanoTime();

            pool.acquire().whenComplete((connection, ex) -> {
                // The license is checked after the connection arrives, so an expired license fails
                // the read even when a connection was obtained. That connection is then released,
                // because ex is null when acquire succeeds.
                boolean licenseValid = !OmronLicenseManager.INSTANCE.getTrialExpired();

                if (licenseValid && connection != null) {
                    invokeRequest(context, connection);
                } else {
                    try {
                        StatusCode statusCode;

                        if (!licenseValid) {
                            logger.debug("Error reading items: License invalid.");

                            statusCode = new StatusCode(StatusCodes.Bad_LicenseExpired);
                        } else {
                            // This branch is reached only with a valid license and no connection,
                            // that is, when acquire failed, so ex holds the cause.
                            logger.debugf("Error reading %s items: %s", items.size(), ex.getMessage(), ex);

                            statusCode = StatusCode.BAD;
                        }

                        items.forEach(item -> item.setValue(new DataValue(statusCode)));
                    } catch (Throwable t) {
                        logger.error("Uncaught Throwable handling exception on tag READ request.", t);
                    } finally {
                        // Runs even if setting values throws, so the context is always closed and
                        // a scheduled request still gets its chance to reschedule.
                        requestExecuted(context);

                        // A failed acquire has no connection to return. A connection that arrived
                        // together with an exception is removed from the pool instead of being
                        // reused.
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
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void invokeRequest(AsyncExecutionContext context, CipConnection connection) {
        // The packet is sent as a connected message on the connection's originator-to-target id.
        int connectionId = connection.getO2tConnectionId();

        client.invokeConnected(connectionId, service).whenComplete((v, ex) -> {
            try {
                // Only a failure of the whole exchange lands here; on success, each item's value
                // was already set through its consumer from the constructor.
                if (ex != null) {
                    logger.debugf("Error reading %s items: %s", items.size(), ex.getMessage(), ex);

                    items.forEach(item -> item.setValue(new DataValue(StatusCode.BAD)));
                }
            } catch (Throwable t) {
                logger.error("Uncaught Throwable handling exception on tag READ request.", t);
            } finally {
                requestExecuted(context);

                // A failed exchange discards the connection; a successful one returns it to the
                // pool for reuse.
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
            // Run time is from the executor's start of this request to now; queue time is from
            // queuing to that start.
            long executionDurationNanos = System.nanoTime() - context.getExecutedAtNanos();
            long queueDurationNanos = context.getExecutedAtNanos() - context.getQueuedAtNanos();

            if (isScheduled()) {
                samplingDiagnosticsBus.send(new ScheduledTimingData(
                        MILLISECONDS.convert(getRateNanos(), NANOSECONDS),
                        queueDurationNanos,
                        executionDurationNanos));

                // If canceled is set after this check, the request is still offered once more, and
                // that next execute sees the flag and only closes its context.
                if (!canceled) {
                    reschedule(context.getRequestExecutor());
                }
            } else {
                samplingDiagnosticsBus.send(new AdhocTimingData(queueDurationNanos, executionDurationNanos));
            }
        } catch (Throwable t) {
            // Even when sending diagnostics or rescheduling throws, the finally block below still
            // closes the context.
            logger.errorf("Uncaught Throwable in requestExecuted %s@%s", getClass().getSimpleName(), Integer.toHexString(hashCode()));
        } finally {
            context.close();
        }
    }

    private void reschedule(RequestExecutor requestExecutor) {
        long now = System.nanoTime();
        long timeSinceLastExecution = now - lastExecution;
        // Example: with a rate of 1,000 ms and a run that started 300 ms ago, the delay is 700 ms.
        // A run that took 1,200 ms gives max(0, -200) = 0, so the request is offered at once.
        long delayNanos = Math.max(0L, getRateNanos() - timeSinceLastExecution);

        OpcUa.SHARED_SCHEDULED_EXECUTOR.schedule(
                () -> requestExecutor.offer(this),
                delayNanos,
                NANOSECONDS);
    }

    public final void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * Called once per item with either that item's reply buffer or the exception from its read.
     * The shown subclasses set the item's value and release the buffer.
     */
    protected abstract void handleResponse(NjReadItem item, ByteBuf buffer, Throwable ex);

    /**
     * Used both as the rate in the scheduled diagnostics, converted to milliseconds, and as the
     * period for the reschedule delay.
     */
    protected abstract long getRateNanos();

    /**
     * True sends scheduled timing data and reschedules after each run; false treats the request as
     * one-shot and sends ad hoc timing data.
     */
    protected abstract boolean isScheduled();

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.REGULAR;
    }

}
