/*
 * Runs a per-device request pipeline that sends requests, matches their replies by key, limits how
 * many are in flight, and fails requests that time out. postRequest schedules an AddToQueue on the
 * executor after the given delay, which wraps the request and puts it on the queue. The single
 * cycle thread in run takes each queued request, waits until the pending map has room under the
 * concurrency limit, sends it, and records it by key. messageArrived and the once-per-second
 * TimeoutDaemon both remove entries from pending under its monitor, which also serves as the
 * wait/notify condition for free slots. Callers construct the cycle, call startup once, and end
 * with shutdown.
 */
package com.garvozo.xopc.driver.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.common.util.annotations.ThreadSafe;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.xopc.driver.api.requests.FailureType;
import com.garvozo.xopc.driver.api.requests.ReceiveAction;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

/**
 * A implementation of RequestCycle that can be used to send, thread-safely, protocol objects and track the reply.
 */
@ThreadSafe
public class BasicRequestCycle<M> implements RequestCycle<M>, Runnable {

    /**
     * Stops a request from being failed twice when it is posted repeatedly after shutdown. Only
     * the first post after running turns false triggers the fail call.
     */
    private final Set<Request<M>> requestsCanceledDueToShutdown = new HashSet<>();

    /**
     * A sentinel object. When placed on the queue, break out of the Runnable.
     */
    private final PendingRequest<M> wakeupRequest = new WakeupSentinel<>();

    /*
     * Objects currently waiting for a reply.
     */
    private final Map<Object, PendingRequest<M>> pending = new HashMap<>();

    /*
     * Requests awaiting sending.
     */
    private final BlockingRequestQueue<PendingRequest<M>> queue = new BlockingRequestQueue<>();

    /**
     * Whether this RequestCycle is still running or not.
     */
    private volatile boolean running = true;

    /**
     * The maximum number of requests to have in flight at any one time.
     */
    private int concurrency = 1;

    /**
     * Kept so that maybeReschedule can start a replacement thread under the same name.
     */
    private final String threadName;
    private Thread thread;

    /**
     * Periodic task that fails pending requests whose timeout has elapsed.
     */
    private volatile ScheduledFuture<?> timeoutDaemon;

    private final LoggerEx log;
    /**
     * Runs both the delayed AddToQueue tasks and the periodic TimeoutDaemon.
     */
    private final ScheduledExecutorService executor;
    /**
     * Null when the three-argument constructor is used, which is why getDiagnosticsBus is marked
     * Nullable.
     */
    private final SamplingDiagnosticsBus diagnosticsBus;

    /**
     * Create a new BasicRequestCycle.
     *
     * @param deviceName   the name of the device this cycle is managing requests for. Used for logging only.
     * @param parentLogger the parent Logger of this BasicRequestCycle.
     * @param executor     the executor of the timeout daemon ScheduledFuture.
     */
    public BasicRequestCycle(String deviceName, LoggerEx parentLogger, ScheduledExecutorService executor) {
        this(deviceName, parentLogger, executor, null);
    }

    /**
     * Create a new BasicRequestCycle.
     *
     * @param deviceName   the name of the device this cycle is managing requests for. Used for logging only.
     * @param parentLogger the parent Logger of this BasicRequestCycle.
     * @param executor     the executor of the timeout daemon ScheduledFuture.
     */
    public BasicRequestCycle(
        String deviceName,
        LoggerEx parentLogger,
        ScheduledExecutorService executor,
        SamplingDiagnosticsBus diagnosticsBus
    ) {
        this.executor = executor;
        this.diagnosticsBus = diagnosticsBus;

        log = parentLogger.createSubLogger(getClass());

        // The daemon is scheduled during construction, so it starts checking about one second
        // later even if startup has not been called. With a fixed delay, a slow run pushes the
        // next run back instead of overlapping it.
        timeoutDaemon = executor.scheduleWithFixedDelay(
            new TimeoutDaemon(log),
            1000,
            1000,
            TimeUnit.MILLISECONDS
        );

        threadName = String.format("drivers-request-cycle-%s", deviceName);
        // The thread is only created here. startup must start it exactly once, since starting a
        // Thread twice throws IllegalThreadStateException.
        thread = new Thread(this, threadName);
        TPC.setSystem(thread, "OPC");
    }

    @Override
    public void startup() {
        thread.start();
    }

    @Override
    public void postRequest(Request<M> request, long delay) {
        if (running) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Posting %s request to queue with delay %sms.", request, delay));
            }

            // The delay is spent on the executor, not in the queue. A request posted with delay
            // 1000 reaches the queue roughly one second later, and AddToQueue checks running again
            // at that point.
            executor.schedule(new AddToQueue(request), delay, TimeUnit.MILLISECONDS);
        } else {
            if (log.isTraceEnabled()) {
                log.info("Not posting request because running=false.");
            }

            if (!requestsCanceledDueToShutdown.contains(request)) {
                requestsCanceledDueToShutdown.add(request);

                request.fail(
                    FailureType.DISCONNECTED,
                    DriverState.Disconnected,
                    new Exception("RequestCycle stopped.")
                );
            }
        }
    }

    /**
     * Bridges the scheduled delay to the queue. If shutdown happened during the delay, the request
     * is failed here instead, because shutdown's drain of the queue is already over.
     */
    private class AddToQueue implements Runnable {
        private final Request<M> request;

        private AddToQueue(Request<M> request) {
            this.request = request;
        }

        @Override
        public void run() {
            if (running) {
                // Wrapping at enqueue time stamps queuedAt with the moment the request entered the
                // queue, not the moment it was posted.
                PendingRequest<M> pending = new PendingRequest<>(request);

                if (log.isTraceEnabled()) {
                    log.trace("Adding request to queue: " + pending);
                }

                queue.put(pending);
            } else {
                request.fail(
                    FailureType.DISCONNECTED,
                    DriverState.Disconnected,
                    new Exception("RequestCycle stopped.")
                );
            }
        }
    }

    /**
     * Takes queued requests and sends them whenever fewer than the allowed number are pending.
     */
    @Override
    public void run() {
        while (running) {
            try {
                PendingRequest<M> request = queue.take();
                // Compared by identity with the sentinel that shutdown puts on the queue, which
                // ends the loop without touching pending.
                if (request == wakeupRequest) {
                    break;
                }

                // The monitor is held across the wait and the send. wait releases it, which lets
                // messageArrived, the daemon, setConcurrency and shutdown remove entries and
                // notify.
                synchronized (pending) {
                    // keep blocking while the pending requests exceeded the allowed concurrency
                    while (pending.size() >= concurrency) {
                        if (log.isTraceEnabled())
                            log.trace(String.format("Pending.size()=%s, concurrency=%s", pending.size(), concurrency));
                        // The 10-second timeout makes the loop recheck the size even if no notify
                        // arrives.
                        pending.wait(10000);
                    }

                    // A canceled scheduled request is dropped without being sent or failed.
                    // running is checked again because shutdown may have run while this thread was
                    // waiting.
                    if (!request.isCanceled() && running) {
                        try {
                            // send the request
                            sendRequest(request);
                        } catch (Throwable t) {
                            log.error("Exception caught during sendRequest().", t);

                            // A send exception is reported with the Connected state, unlike the
                            // Disconnected state used for shutdown failures.
                            request.fail(
                                FailureType.SEND_EXCEPTION,
                                DriverState.Connected,
                                new Exception(t));
                        }
                    } else if (!running) {
                        // fail the request since we're booting it from the queue.
                        request.fail(
                            FailureType.DISCONNECTED,
                            DriverState.Disconnected,
                            new Exception("RequestCycle stopped.")
                        );
                    }
                }
            } catch (InterruptedException e) {
                log.error("Queue thread was interrupted.", e);
                // If the cycle is still running, a new thread is started on this Runnable.
                maybeReschedule();
            }
        }
    }

    @Override
    public void messageArrived(M message, Object key) {
        // sendRequest records the key only after sendMessage returns. So a reply delivered inside
        // sendMessage on the cycle thread finds no pending entry.
        if (Thread.holdsLock(pending)) {
            log.warn("Message arrived on a the same thread it was sent on.");
        }

        PendingRequest<M> request;
        synchronized (pending) {
            // Removal happens under the same monitor as the daemon's expiry removal, so each entry
            // is claimed by only one of the two paths.
            request = pending.remove(key);
        }

        // Replies for unknown keys, or for requests the daemon already expired, are logged at
        // debug and dropped.
        if (request == null) {
            log.debug(String.format("Message arrived for key \"%s\" but no request found.", key));
        } else {
            deliverMessage(message, key, request);
        }
    }

    /**
     * Delivers the message to the pending requests, affecting the correct pending request
     */
    private void deliverMessage(M message, Object key, PendingRequest<M> request) {

        if (log.isTraceEnabled()) {
            log.trace("deliverMessage() for request=" + request + " key=" + key);
        }

        // The request handles the reply outside the pending lock, so its work does not block the
        // cycle thread's sends.
        ReceiveAction action = request.receiveMessage(message, key);

        if (log.isTraceEnabled()) {
            log.trace("deliverMessage() for request=" + request + "ReceiveAction=" + action);
        }

        // we saw a response, so wake up any threads that might be waiting on the response map
        synchronized (pending) {
            // The remove in messageArrived freed a slot, so a sender waiting on the concurrency
            // limit can proceed.
            pending.notifyAll();
        }

        if (action == ReceiveAction.PostAgain) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Posting %s request from deliverMessage()", request));
            }

            // PostAgain re-posts the underlying Request after 15 ms. It gets a fresh
            // PendingRequest with new timestamps.
            postRequest(request.getRequest(), 15);
        }
    }

    private void maybeReschedule() {
        if (running) {
            thread = new Thread(this, threadName);
            TPC.setSystem(thread, "OPC");
            thread.start();
        }
    }

    /**
     * Sends a request and adds it to the pending map.
     *
     * @param pendingRequest the request to send.
     */
    @GuardedBy("pending")
    private void sendRequest(PendingRequest<M> pendingRequest) {
        if (log.isTraceEnabled())
            log.trace(String.format("Sending %s request", pendingRequest));

        // sendMessage stamps sentAt before delegating. Only a successful send enters pending, so a
        // false return uses no concurrency slot.
        if (pendingRequest.sendMessage()) {
            Object key = pendingRequest.getKey();
            // A duplicate key replaces the earlier entry in the map, and a warning is logged.
            if (pending.put(key, pendingRequest) != null) {
                log.warn(String.format("Pending already had key \"%s\".", key));
            }
        } else {
            maybeRepost(pendingRequest);
        }
    }

    @GuardedBy("pending")
    private void maybeRepost(PendingRequest<M> request) {
        // Failed sends are re-posted after 1000 ms when retry is allowed. Otherwise this method
        // neither re-posts nor calls fail.
        if (request.isRetryAllowed()) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Posting %s request from maybeRepost()", request));
            }

            postRequest(request.getRequest(), 1000);
        }
    }

    @Override
    public void shutdown(boolean driverShutdown) {
        log.debug("Shutting down...");
        // Cleared first so that postRequest, AddToQueue and run turn away new work while the queue
        // is drained.
        running = false;
        synchronized (pending) {
            while (queue.size() > 0) {
                try {
                    // takeNow returns a Guava Optional, which may be absent. Each present request
                    // is failed as disconnected.
                    Optional<PendingRequest<M>> optional = queue.takeNow();
                    if (optional.isPresent()) {
                        optional.get().fail(
                            FailureType.DISCONNECTED,
                            DriverState.Disconnected,
                            new Exception("RequestCycle stopped.")
                        );
                    }
                } catch (InterruptedException ignored) {
                }
            }

            // The sentinel is queued after the drain, so a cycle thread blocked in take wakes up
            // and breaks out of its loop.
            queue.put(wakeupRequest);

            // On a driver shutdown, in-flight requests are cleared without a fail call. Otherwise
            // each one is failed as disconnected.
            if (!driverShutdown) {
                for (PendingRequest<M> request : pending.values()) {
                    request.fail(
                        FailureType.DISCONNECTED,
                        DriverState.Disconnected,
                        new Exception("RequestCycle stopped.")
                    );
                }
            }
            pending.clear();
            // Wakes a cycle thread waiting for a free slot. It then sees running is false and
            // fails the request it holds.
            pending.notifyAll();
        }

        // cancel(false) lets a daemon pass that is already in progress finish.
        timeoutDaemon.cancel(false);

        log.debug("Shutdown complete.");
    }

    @Override
    public void setConcurrency(int concurrency) {
        synchronized (pending) {
            // Set under the monitor and followed by a notify, so raising the limit lets a waiting
            // send go at once. Lowering it leaves in-flight requests alone, and a value of 0 or
            // less keeps the sender waiting, since the map size is never below it.
            this.concurrency = concurrency;
            pending.notifyAll();
        }
    }

    @Override
    @Nullable
    public SamplingDiagnosticsBus getDiagnosticsBus() {
        return diagnosticsBus;
    }

    /**
     * Runs every second from the executor. It expires pending entries whose age exceeds their
     * timeout, fails them, and re-posts the retryable ones.
     */
    private class TimeoutDaemon implements Runnable {
        private final LoggerEx log;
        private final LoggerEx queueLogger;

        /**
         * Starts at 0, so the queue state is logged on the first run and on every 30th run after
         * it.
         */
        private int runCount;

        public TimeoutDaemon(LoggerEx parentLogger) {
            this.runCount = 0;
            log = parentLogger.createSubLogger("BasicRequestCycle.TimeoutDaemon");
            queueLogger = parentLogger.createSubLogger("RequestQueue");
        }

        @Override
        public synchronized void run() {
            List<Map.Entry<Object, PendingRequest<M>>> toFail;

            synchronized (pending) {
                toFail = getExpiredRequests();
                if (toFail != null) {
                    for (Map.Entry<Object, PendingRequest<M>> entry : toFail) {
                        // Removed under the same lock as the expiry check, so a later reply finds
                        // no request and is dropped.
                        pending.remove(entry.getKey());
                    }
                }
            }

            if (toFail != null) {
                // Requests are failed and re-posted outside the pending lock, so their callbacks
                // and postRequest do not run under the monitor.
                failRequests(toFail);

                synchronized (pending) {
                    // Removing the expired entries freed slots, so a waiting sender is woken.
                    pending.notifyAll();
                }
            }

            if (runCount % 30 == 0) {
                queue.logState(queueLogger);
            }

            runCount++;
        }

        @GuardedBy("pending")
        private List<Map.Entry<Object, PendingRequest<M>>> getExpiredRequests() {
            // Returns null rather than an empty list when nothing expired, so callers must check
            // for null.
            List<Map.Entry<Object, PendingRequest<M>>> toFail = null;

            long now = System.currentTimeMillis();
            for (Map.Entry<Object, PendingRequest<M>> entry : pending.entrySet()) {
                PendingRequest<M> request = entry.getValue();
                long delta = now - request.sentAt;
                // Timeouts are compared in milliseconds, and the comparison is strict. Sent at
                // 10000 with a 3000 timeout, a request expires only once now reaches 10001 or
                // later, and since checks run about once a second it is detected up to a second
                // after that.
                if (delta > request.getRequest().getTimeout()) {
                    if (toFail == null) {
                        toFail = new ArrayList<>();
                    }
                    toFail.add(entry);
                }
            }

            return toFail;
        }

        @GuardedBy("pending")
        private void failRequests(List<Map.Entry<Object, PendingRequest<M>>> toFail) {
            for (Map.Entry<Object, PendingRequest<M>> entry : toFail) {
                Object key = entry.getKey();
                Request<M> request = entry.getValue().getRequest();

                log.warn(String.format("%s request with key \"%s\" failed due to timeout.", request, key));

                request.fail(
                    FailureType.TIMEOUT,
                    DriverState.Connected,
                    new Exception(String.format("Request failed by TimeoutDaemon due to timeout: %s", request))
                );

                // The caller's request sees the TIMEOUT failure first, and only then is it
                // re-posted with a 1000 ms delay.
                if (request.isRetryAllowed()) {
                    log.debug(String.format("Re-posting timed out request for +1000ms: %s", request));
                    // this will put the request back in the queue to delay between retrying the message
                    postRequest(request, 1000);
                }
            }
        }
    }

    /**
     * Wraps a Request to add timing data. Every Request method delegates to the wrapped request.
     */
    private static class PendingRequest<M> implements Request<M>, Comparable<PendingRequest<M>> {

        final Request<M> request;
        final long idealSendTime;

        volatile long queuedAt = -1L;
        volatile long sentAt = -1L;
        /**
         * Stays at -1 unless the wrapped request is a ScheduledRequest.
         */
        volatile int rate = -1;

        public PendingRequest(Request<M> request) {
            this.request = request;
            queuedAt = System.currentTimeMillis();

            // A ScheduledRequest supplies its rate and ideal send time. Any other request uses the
            // current time, which includes the sentinel's null request, since instanceof is false
            // for null.
            if (request instanceof ScheduledRequest) {
                rate = ((ScheduledRequest) request).getRate();
                idealSendTime = ((ScheduledRequest) request).getIdealSendTime();
            } else {
                idealSendTime = System.currentTimeMillis();
            }
        }

        public Request<M> getRequest() {
            return request;
        }

        @Override
        public boolean sendMessage() {
            sentAt = System.currentTimeMillis();
            return request.sendMessage();
        }

        @Override
        public Object getKey() {
            return request.getKey();
        }

        @Override
        public ReceiveAction receiveMessage(M message, Object key) {
            return request.receiveMessage(message, key);
        }

        @Override
        public void fail(FailureType type, DriverState state, Exception ex) {
            request.fail(type, state, ex);
        }

        @Override
        public int getTimeout() {
            return request.getTimeout();
        }

        @Override
        public boolean isRetryAllowed() {
            return request.isRetryAllowed();
        }

        @Override
        public RequestPriority getPriority() {
            return request.getPriority();
        }

        public long getIdealSendTime() {
            return idealSendTime;
        }

        /**
         * Only a ScheduledRequest can report itself canceled. Every other request counts as not
         * canceled.
         */
        public boolean isCanceled() {
            return request instanceof ScheduledRequest && ((ScheduledRequest) request).isCanceled();
        }

        @Override
        public int compareTo(PendingRequest<M> otherRequest) {
            // Orders requests by ideal send time, earliest first. For example, 1000 compared with
            // 1500 gives -500.
            return (int) (getIdealSendTime() - otherRequest.getIdealSendTime());
        }

        @Override
        public String toString() {
            // The null branch serves the sentinel, which wraps no request.
            return (request != null)
                ? String.format("PendingRequest[%s]", request.toString())
                : "PendingRequest[null]";
        }
    }

    /**
     * Wraps a null request, so it overrides the methods used on it to avoid dereferencing that
     * null. The cycle only ever compares it by identity.
     */
    private static class WakeupSentinel<M> extends PendingRequest<M> {
        public WakeupSentinel() {
            super(null);
        }

        @Override
        public RequestPriority getPriority() {
            // Returns CRITICAL directly, because delegating would dereference the null request.
            return RequestPriority.CRITICAL;
        }

        @Override
        public String toString() {
            return "[WakeupSentinel]";
        }
    }
}
