package com.garvozo.ignition.drivers.siemens.requests;

import com.garvozo.ignition.drivers.siemens.requests.AsyncRequest.AsyncExecutionContext;
import com.garvozo.ignition.drivers.siemens.requests.AsyncRequest.Priority;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs {@link AsyncRequest}s, at most {@code concurrency} at a time. Critical requests go first;
 * while both elevated and regular requests wait, {@code priorityRatio} elevated requests run for
 * each regular one. Within one priority the {@link OrderingStrategy} picks the next request.
 * Requests offered while the executor is not running are failed.
 */
public final class RequestExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(RequestExecutor.class);

    private final int concurrency;
    private final int priorityRatio;

    private final Map<Priority, PriorityQueue<Queued>> queues = new EnumMap<>(Priority.class);
    private final AtomicLong sequence = new AtomicLong();

    private int running = 0;
    private int elevatedInARow = 0;
    private boolean started = false;

    private ExecutorService executor;
    private ScheduledExecutorService scheduler;

    private RequestExecutor(int concurrency, int priorityRatio, OrderingStrategy orderingStrategy) {
        // A concurrency below 1 would never start a request. A ratio below 1 would run no elevated
        // request while regular ones wait. Both are raised to 1.
        this.concurrency = Math.max(1, concurrency);
        this.priorityRatio = Math.max(1, priorityRatio);

        // nanoTime values may wrap, so deadlines are compared by their difference; equal deadlines
        // keep the order of arrival.
        Comparator<Queued> comparator = switch (orderingStrategy) {
            case EDF -> (x, y) -> {
                // E.g. x = Long.MAX_VALUE and y = x + 1, which wraps to Long.MIN_VALUE: x - y =
                // -1, so x still sorts first.
                int c = Long.compare(x.deadlineNanos - y.deadlineNanos, 0L);
                return c != 0 ? c : Long.compare(x.sequence, y.sequence);
            };
        };

        for (Priority p : Priority.values()) {
            queues.put(p, new PriorityQueue<>(comparator));
        }
    }

    /**
     * @param concurrency the number of requests that may run at the same time.
     * @param priorityRatio the number of elevated requests run for each regular one.
     * @param orderingStrategy the order of the requests within one priority.
     */
    public static RequestExecutor create(int concurrency, int priorityRatio, OrderingStrategy orderingStrategy) {
        return new RequestExecutor(concurrency, priorityRatio, orderingStrategy);
    }

    public synchronized void startupBlocking() {
        if (!started) {
            // The pool itself is unbounded; the running counter is what caps the threads in use at
            // concurrency.
            executor = Executors.newCachedThreadPool(r -> daemon(r, "siemens-request-executor"));
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "siemens-request-scheduler"));
            started = true;
        }
    }

    /**
     * Stops taking requests, fails the queued ones and waits for the running ones to be handed
     * off.
     */
    public void shutdownBlocking() {
        ExecutorService e;
        ScheduledExecutorService s;
        List<Queued> dropped = new ArrayList<>();

        synchronized (this) {
            // Repeated or early calls return here, so shutting down twice is harmless.
            if (!started) return;
            started = false;
            // The requests are only collected under the lock. They are failed below, so no fail
            // callback runs while the lock is held.
            queues.values().forEach(q -> {
                dropped.addAll(q);
                q.clear();
            });
            e = executor;
            s = scheduler;
        }

        // Delayed offers that have not yet run are discarded. One that runs anyway is failed by
        // offer, since started is already false.
        s.shutdownNow();
        // Tasks already handed to the pool may finish their execute calls; running requests are
        // not failed.
        e.shutdown();
        dropped.forEach(q -> failQuietly(q.request, new IllegalStateException("request executor shut down")));

        try {
            // This waits only for execute to return. An asynchronous request may still be open
            // after the pool terminates.
            if (!e.awaitTermination(5, TimeUnit.SECONDS)) {
                e.shutdownNow();
            }
        } catch (InterruptedException ex) {
            e.shutdownNow();
            // Restores the flag that catching InterruptedException cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Queues a request to run as soon as a slot and its priority allow.
     */
    public void offer(@NonNull AsyncRequest request) {
        long now = System.nanoTime();
        // E.g. a scheduled request with a 100 ms rate queued at t gets deadline t + 100 ms; any
        // other request's deadline is t itself.
        long deadline = now + (request instanceof ScheduledRequest s ? s.getRateNanos() : 0L);

        synchronized (this) {
            if (started) {
                // The sequence breaks ties between equal deadlines in order of arrival.
                queues.get(request.getPriority()).add(new Queued(request, now, deadline, sequence.getAndIncrement()));
                dispatch();
                return;
            }
        }

        // Failed outside the lock, like the requests dropped at shutdown.
        failQuietly(request, new IllegalStateException("request executor not running"));
    }

    /**
     * Offers a request after a delay.
     */
    void offerAfter(AsyncRequest request, long delayNanos) {
        ScheduledExecutorService s;
        synchronized (this) {
            s = started ? scheduler : null;
        }
        if (s == null) {
            // When not running, the request is neither scheduled nor failed.
            return;
        }
        try {
            // The due request goes through offer, so whether the executor runs is checked again at
            // that time.
            s.schedule(() -> offer(request), delayNanos, TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException ignored) {
            // shut down meanwhile
        }
    }

    /**
     * Starts queued requests while slots are free. Called holding the lock.
     */
    private void dispatch() {
        // Also called from close after a shutdown; once started is false, nothing new starts.
        while (started && running < concurrency) {
            Queued next = take();
            if (next == null) {
                return;
            }
            // The slot is taken before the hand-off and given back if the pool rejects the task.
            running++;
            try {
                executor.execute(() -> run(next));
            } catch (RejectedExecutionException ex) {
                // The loop goes on, so every later queued request is rejected and failed the same
                // way.
                running--;
                failQuietly(next.request, ex);
            }
        }
    }

    private Queued take() {
        Queued critical = queues.get(Priority.CRITICAL).poll();
        if (critical != null) {
            return critical;
        }

        PriorityQueue<Queued> elevated = queues.get(Priority.ELEVATED);
        PriorityQueue<Queued> regular = queues.get(Priority.REGULAR);

        // With a ratio of 3 and both queues waiting, the order is E E E R E E E R. While no
        // regular request waits the count stays 0, so elevated requests that run alone use up none
        // of the ratio.
        if (!elevated.isEmpty() && (regular.isEmpty() || elevatedInARow < priorityRatio)) {
            elevatedInARow = regular.isEmpty() ? 0 : elevatedInARow + 1;
            return elevated.poll();
        }

        elevatedInARow = 0;
        // The result is null once every queue is empty, which ends dispatch.
        return regular.poll();
    }

    private void run(Queued queued) {
        // Taken on the pool thread, so executedAt minus queuedAt covers the wait for a slot and
        // for a thread.
        long executedAt = System.nanoTime();
        // Guards the slot, so a request that closes twice, or closes and then throws, gives it
        // back only once.
        AtomicBoolean closed = new AtomicBoolean(false);

        AsyncExecutionContext context = new AsyncExecutionContext() {
            @Override
            public void close() {
                if (closed.compareAndSet(false, true)) {
                    // May be called from any thread. That thread then dispatches, and so starts
                    // the next request.
                    synchronized (RequestExecutor.this) {
                        running--;
                        dispatch();
                    }
                }
            }

            @Override
            public @NonNull RequestExecutor getRequestExecutor() {
                return RequestExecutor.this;
            }

            @Override
            public long getQueuedAtNanos() {
                return queued.queuedAtNanos;
            }

            @Override
            public long getExecutedAtNanos() {
                return executedAt;
            }
        };

        try {
            queued.request.execute(context);
        } catch (Throwable t) {
            LOGGER.debug("Request threw from execute: {}", t.getMessage(), t);
            // Fails the request, then gives back its slot.
            failQuietly(queued.request, t);
            context.close();
        }
    }

    /**
     * A fail callback that throws is only logged, so it cannot stop dispatch or a shutdown midway
     * through the dropped requests.
     */
    private static void failQuietly(AsyncRequest request, Throwable cause) {
        try {
            request.fail(cause);
        } catch (Throwable t) {
            LOGGER.warn("Uncaught Throwable failing request", t);
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the JVM alive after a shutdown that timed out.
        t.setDaemon(true);
        return t;
    }

    private record Queued(AsyncRequest request, long queuedAtNanos, long deadlineNanos, long sequence) {}
}
