package com.garvozo.xopc.driver.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.ThreadSafe;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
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

import org.jspecify.annotations.Nullable;

/**
 * This is an implementation of RequestCycle that will be sufficient to cover
 * many network cases.  It is implemented as follows:
 *
 * - One thread is used as a 'queue thread' for sending messages in the queue.
 *
 * - Messages are removed from a priority queue with 3 levels. Critical priority
 *   messages always come first and high priority messages come before low
 *   ones, but a certain number of low priority messages are always sent so
 *   that low priority messages do not get starved out.
 *
 * - After a message is sent, it is added to a map where it remains pending
 *   until either the message arrives, it times out, or it is prematurely
 *   deleted.
 *
 * - A daemon runs at a regular interval that takes stale requests out of the
 *   pending map. It calls fail() on them and re-posts those that allow a retry.
 */
@ThreadSafe
public class BasicRequestCycle<M> implements RequestCycle<M>, Runnable {

    /**
     * Requests that were failed because they were posted after shutdown.
     *
     * If a request post arrives after {@link #shutdown(boolean)}, the request is
     * failed and recorded here, so that the same request is failed only once.
     * */
    private final Set<Request<M>> requestsCanceledDueToShutdown = new HashSet<>();

    /**
     * Sentinel posted during shutdown to unblock the queue thread.
     */
    private final PendingRequest<M> wakeupRequest = new WakeupSentinel<>();

    /**
     * A map of keys to request source objects.
     */
    private final Map<Object, PendingRequest<M>> pending;

    /**
     * An internal queue that stores requests. Requests are pulled from here
     * prior to sending.
     */
    private final BlockingRequestQueue<PendingRequest<M>> queue;

    /**
     * This flag indicates to the threads in this class that we are shutdown
     * and they should terminate.
     */
    private volatile boolean running = true;

    /**
     * Number of maximum requests that this queue will send at any one time. If
     * 'concurrency' number of requests are still pending, the queue will not
     * send any more.
     */
    private int concurrency = 1;

    private final String threadName;
    private Thread thread;

    private volatile ScheduledFuture<?> timeoutDaemon;

    private final LoggerEx log;

    private final ScheduledExecutorService executor;
    private final SamplingDiagnosticsBus diagnosticsBus;

    public BasicRequestCycle(String deviceName, LoggerEx parentLogger, ScheduledExecutorService executor) {
        this(deviceName, parentLogger, executor, null);
    }

    public BasicRequestCycle(String deviceName, LoggerEx parentLogger, ScheduledExecutorService executor, @Nullable SamplingDiagnosticsBus diagnosticsBus) {
        pending = new HashMap<>();
        queue = new BlockingRequestQueue<>();

        this.executor = executor;
        this.diagnosticsBus = diagnosticsBus;

        log = parentLogger.createSubLogger(getClass());

        timeoutDaemon = executor.scheduleWithFixedDelay(new TimeoutDaemon(log), 1000, 1000, TimeUnit.MILLISECONDS);

        threadName = String.format("drivers-request-cycle-%s", deviceName);

        thread = new Thread(this, threadName);
        TPC.setSystem(thread, "OPC");
    }

    @Override
    public void startup() {
        //always start the queue thread.
        thread.start();
    }

    @Override
    public void postRequest(Request<M> request, long delay) {
        if (!running) {
            log.tracex(() -> "Not posting request because running=false.");
            // If our context has started shutting down...
            if (!requestsCanceledDueToShutdown.contains(request)) {
                requestsCanceledDueToShutdown.add(request);
                request.fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("RequestCycle stopped."));
            }
            return;
        }

        log.tracex(() -> String.format("Posting %s request to queue with delay %sms.", request, delay));
        executor.schedule(new AddToQueue(request), delay, TimeUnit.MILLISECONDS);
    }

    private class AddToQueue implements Runnable {
        private final Request<M> request;

        private AddToQueue(Request<M> request) {
            this.request = request;
        }

        @Override
        public void run() {
            if (!running) {
                request.fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("RequestCycle stopped."));
                return;
            }

            PendingRequest<M> pending = new PendingRequest<>(request);
            log.tracex(() -> "Adding request to queue: " + pending);
            queue.put(pending);
        }
    }

    /**
     * While this is running, and has not been interrupted, it forever takes
     * requests out of the queue and sends them.
     */
    @Override
    public void run() {
        while (running) {
            try {
                PendingRequest<M> request = queue.take();
                // The shutdown sentinel is matched by identity, so only the exact instance posted
                // by shutdown() ends the loop.
                if (request == wakeupRequest) {
                    break;
                }
                else {
                    synchronized (pending) {
                        // Holds the send back while the number of in-flight requests is at or
                        // above concurrency. The wait is woken by arrivals, timeouts, shutdown and
                        // setConcurrency; the 10 second bound makes it re-check the size even if
                        // no notify comes.
                        while (pending.size() >= concurrency) {
                            log.tracex(() -> String.format("Pending.size()=%s, concurrency=%s", pending.size(), concurrency));
                            pending.wait(10000);
                        }

                        // A request can be canceled or the cycle stopped while this thread waited
                        // for a slot, so both are checked again just before sending. A canceled
                        // request is dropped without fail().
                        if (request.isCanceled() || !running) {
                            if (!running)
                                request.fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("RequestCycle stopped."));

                            continue;
                        }

                        try {
                            // The send and the insert into pending happen under the pending lock.
                            // That way a reply handled on another thread cannot look up the key
                            // before it has been stored.
                            sendRequest(request);
                        } catch (Throwable ex) {
                            log.error("Exception caught during sendRequest().", ex);
                            request.fail(FailureType.SEND_EXCEPTION, DriverState.Connected, new Exception(ex));
                        }
                    }
                }
            } catch (InterruptedException ex) {
                log.error("Queue thread was interrupted.", ex);
                // The current loop keeps running after an interrupt, and maybeReschedule() also
                // starts a second queue thread while running is true, so two threads may then take
                // from the queue.
                maybeReschedule();
            }
        }
    }

    /**
     * Each time a message arrives in response to a request, this should be
     * called so that the request can be notified.
     *
     * If there is no entry for the key, it should be assumed that a user has
     * prematurely deleted a request before it has arrived. This is not a
     * problem, the message can be ignored.
     *
     * @param message Message that arrived from device.
     * @param key Key associated with that message.
     */
    @Override
    public void messageArrived(M message, Object key) {
        // This thread already holds the pending lock, which means the reply is being delivered
        // from inside sendRequest(). The remove below still works because the lock is reentrant,
        // but the key may not have been stored yet.
        if (Thread.holdsLock(pending))
            log.warn("Message arrived on a the same thread it was sent on.");

        PendingRequest<M> request;
        synchronized (pending) {
            // Removing under the lock makes delivery happen at most once per key. A reply that
            // races with the timeout daemon is delivered by whichever side removes the entry
            // first.
            request = pending.remove(key);
        }

        if (request == null) {
            log.debug(String.format("Message arrived for key \"%s\" but no request found.", key));
        }
        else {
            deliverMessage(message, key, request);
        }
    }

    private void deliverMessage(M message, Object key, PendingRequest<M> request) {
        log.tracex(() -> "deliverMessage() for request=" + request + " key=" + key);

        // The callback runs outside the pending lock, so slow request handlers do not block
        // sending or timeouts.
        ReceiveAction action = request.receiveMessage(message, key);

        log.tracex(() -> "deliverMessage() for request=" + request + "ReceiveAction=" + action);

        synchronized (pending) {
            // An entry was just removed from pending, so a slot has freed up and the queue thread,
            // which may be waiting on concurrency, is woken.
            pending.notifyAll();
        }

        if (action == ReceiveAction.PostAgain) {
            if (log.isTraceEnabled()) {
                log.trace(String.format("Posting %s request from deliverMessage()", request));
            }

            // A PostAgain request goes back through the queue after 15 ms instead of being resent
            // straight away.
            postRequest(request.getRequest(), 15);
        }
    }

    /**
     * Reschedule the queue thread if an error occurred.
     */
    private void maybeReschedule() {
        if (running) {
            // Thread objects cannot be restarted, so a new one is created with the same name and
            // system setting as in the constructor.
            thread = new Thread(this, threadName);
            TPC.setSystem(thread, "OPC");
            thread.start();
        }
    }

    private void sendRequest(PendingRequest<M> pendingRequest) {
        log.tracex(() -> String.format("Sending %s request", pendingRequest));

        // Do not add if sending is prevented
        if (pendingRequest.sendMessage()) {
            Object key = pendingRequest.getKey();

            // Keys are expected to be unique among in-flight requests. A duplicate replaces the
            // earlier entry, and that earlier request then never times out or gets a reply through
            // this map.
            if (pending.put(key, pendingRequest) != null) {
                log.warn(String.format("Pending already had key \"%s\".", key));
            }
        }
        else {
            // sendMessage() returned false, so nothing went out. Only requests that allow a retry
            // are posted again, after 1 s; the others are silently dropped.
            maybeRepost(pendingRequest);
        }
    }

    private void maybeRepost(PendingRequest<M> request) {
        if (request.isRetryAllowed()) {
            log.tracex(() -> String.format("Posting %s request from maybeRepost()", request));
            postRequest(request.getRequest(), 1000);
        }
    }

    /**
     * @param driverShutdown true if the shutdown is happening at the driver level, false for device disconnects.
     */
    @Override
    public void shutdown(boolean driverShutdown) {
        log.debug("Shutting down...");
        // This is set before the lock is taken, so requests that post or enqueue concurrently see
        // the stopped state and fail on their own.
        running = false;

        synchronized (pending) {
            //let's get rid of any requests that are still in the queue that haven't gone out yet
            while (queue.size() > 0) {
                try {
                    Optional<PendingRequest<M>> optionalRequest = queue.takeNow();

                    if (optionalRequest.isPresent()) {
                        optionalRequest.get().fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("RequestCycle stopped."));
                    }
                } catch (InterruptedException ignore) {
                }
            }

            //make sure the thread is unblocked (will sort to the front)
            queue.put(wakeupRequest);

            // pending requests are only failed when just this device is shutting down;
            // on a driver-level shutdown they are dropped without being failed.
            if (!driverShutdown) {
                for (PendingRequest<M> request : pending.values()) {
                    request.fail(FailureType.DISCONNECTED, DriverState.Disconnected, new Exception("RequestCycle stopped."));
                }
            }

            // Clearing pending and notifying releases the queue thread if it is waiting on
            // concurrency; it then sees running=false.
            pending.clear();
            pending.notifyAll();
        }

        // Shutdown timeoutDaemon completely.
        timeoutDaemon.cancel(false);

        log.debug("Shutdown complete.");
    }

    @Override
    public void setConcurrency(int concurrency) {
        synchronized (pending) {
            this.concurrency = concurrency;
            // Raising the limit can let a waiting queue thread send at once, so it is woken here.
            pending.notifyAll();
        }
    }

    @Override
    @Nullable
    public SamplingDiagnosticsBus getDiagnosticsBus() {
        return diagnosticsBus;
    }

    private class TimeoutDaemon implements Runnable {

        private final LoggerEx log;
        private final LoggerEx queueLogger;

        private int runCount = 0;

        public TimeoutDaemon(LoggerEx parentLogger) {
            this.log = parentLogger.createSubLogger("BasicRequestCycle.TimeoutDaemon");
            this.queueLogger = parentLogger.createSubLogger("RequestQueue");
        }

        @Override
        public synchronized void run() {
            List<Map.Entry<Object, PendingRequest<M>>> toFail;
            synchronized (pending) {
                // Expired entries are collected and removed under the lock. Failing them happens
                // outside it, because fail() and the retry postRequest() run callbacks.
                toFail = getExpiredRequests();
                if (toFail != null) {
                    for (Map.Entry<Object, PendingRequest<M>> entry : toFail) {
                        // Removed in the same locked section they were collected in, so a reply
                        // can no longer find them and the key still maps to the expired entry.
                        pending.remove(entry.getKey());
                    }

                    pending.notifyAll();
                }
            }

            if (toFail != null) {
                failRequests(toFail);
            }

            // This runs once per second, so queue sizes are logged about every 30 seconds.
            if (runCount % 30 == 0) {
                queue.logState(queueLogger);
            }

            runCount++;
        }

        private List<Map.Entry<Object, PendingRequest<M>>> getExpiredRequests() {
            List<Map.Entry<Object, PendingRequest<M>>> toFail = null;
            long now = System.currentTimeMillis();
            for (Map.Entry<Object, PendingRequest<M>> entry : pending.entrySet()) {
                PendingRequest<M> request = entry.getValue();

                // sentAt is set when sendMessage() runs. For example, sentAt=1000 with a timeout
                // of 500 expires once now is greater than 1500.
                long delta = now - request.sentAt;
                if (delta > request.getRequest().getTimeout()) {
                    if (toFail == null) {
                        toFail = new ArrayList<>();
                    }

                    toFail.add(entry);
                }
            }
            return toFail;
        }

        private void failRequests(List<Map.Entry<Object, PendingRequest<M>>> toFail) {
            for (Map.Entry<Object, PendingRequest<M>> entry : toFail) {
                Object key = entry.getKey();
                Request<M> request = entry.getValue().getRequest();
                log.warn(String.format("%s request with key \"%s\" failed due to timeout.", request, key));
                request.fail(FailureType.TIMEOUT, DriverState.Connected, new Exception(String.format("Request failed by TimeoutDaemon due to timeout: %s", request)));

                // Wait a second then post again.
                if (request.isRetryAllowed()) {
                    log.debug(String.format("Re-posting timed out request for +1000ms: %s", request));
                    // The entry was already removed from pending, so a late reply for this key is
                    // ignored.
                    postRequest(request, 1000);
                }
            }
        }
    }

    private static class PendingRequest<M> implements Request<M>, Comparable<PendingRequest<M>> {

        final Request<M> request;
        final long idealSendTime;

        volatile long queuedAt = -1;
        volatile long sentAt = -1;
        volatile int rate = -1;

        public PendingRequest(Request<M> request) {
            this.request = request;
            this.queuedAt = System.currentTimeMillis();

            // A scheduled request sorts by its own ideal send time. Every other request uses its
            // creation time, so it keeps FIFO order within the low queue.
            if (request instanceof ScheduledRequest) {
                rate = ((ScheduledRequest) request).getRate();
                idealSendTime = ((ScheduledRequest) request).getIdealSendTime();
            }
            else {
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
        public void fail(FailureType type, DriverState state, Exception error) {
            request.fail(type, state, error);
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

        public boolean isCanceled() {
            return (request instanceof ScheduledRequest) && ((ScheduledRequest) request).isCanceled();
        }

        @Override
        public int compareTo(PendingRequest<M> otherRequest) {
            // The long difference is cast to int, so gaps larger than the int range wrap around
            // and can reverse the order. Only the low priority PriorityQueue uses this ordering.
            return (int) (getIdealSendTime() - otherRequest.getIdealSendTime());
        }

        @Override
        public String toString() {
            return request != null ? String.format("PendingRequest[%s]", request) : "PendingRequest[null]";
        }

    }

    private static class WakeupSentinel<M> extends PendingRequest<M> {

        public WakeupSentinel() {
            // The sentinel wraps no request, so only getPriority() and toString() may be called on
            // it.
            super(null);
        }

        @Override
        public RequestPriority getPriority() {
            // CRITICAL places the sentinel ahead of all high and low requests, which lets it
            // unblock the queue thread promptly.
            return RequestPriority.CRITICAL;
        }

        @Override
        public String toString() {
            return "[WakeupSentinel]";
        }
    }

}
