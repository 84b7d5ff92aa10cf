/*
 * Runs each named unit of work on its own serial queue, shared by every user of the same name and
 * counted by references. start(name, task) creates or joins the name's entry and then queues the
 * task. stop(name, task) queues the task and drops one reference after it runs, so start must come
 * before stop for a name. Tasks on one name run in submission order. No more than
 * MAX_IN_FLIGHT_PER_NAME of them may be queued or running, and extra submitters block until a slot
 * frees.
 */
package com.garvozo.ignition.drivers.siemens;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Wrapper around {@link ExecutionQueue}s to help with managing starts/stops. */
final class StartStopQueueRegistry {
    private static final Logger logger = LoggerFactory.getLogger(String.format("drivers.SiemensSymbolic.%s", StartStopQueueRegistry.class.getSimpleName()));
    /**
     * A third submit for the same name blocks its caller until one of the two earlier tasks has
     * finished.
     */
    static final int MAX_IN_FLIGHT_PER_NAME = 2;
    private final ConcurrentHashMap<String, RefCountedQueue> queues = new ConcurrentHashMap<>();
    private final Executor executor;

    StartStopQueueRegistry(Executor executor) {
        this.executor = executor;
    }

    /**
     * Acquire {@code name}, then submit {@code task}.
     */
    public void start(String name, Runnable task) {
        // Acquiring first guarantees that submit finds an entry; the first start for a name
        // creates it with refs = 1.
        acquire(name);
        submit(name, task);
    }

    /**
     * Submit {@code task} followed immediately by a release of {@code name}.
     * <p>
     * Under the hood, we'll run {@code task} then release the queue.
     */
    public void stop(String name, Runnable task) {
        // The release runs inside the queued task, so the entry and its queue stay in the map
        // until this task has run, after every task queued before it on that name.
        submit(name, () -> {
            try {
                task.run();
            } finally {
                release(name);
            }
        });
    }

    private void acquire(String name) {
        // compute is atomic per key, so concurrent starts for one name share a single
        // RefCountedQueue; two starts leave refs = 2.
        RefCountedQueue ref = queues.compute(name, (key, existing) -> {
            if (existing == null) {
                return new RefCountedQueue(executor);
            } else {
                existing.refs += 1;
                return existing;
            }
        });

        logger.trace("acquire: name={} refs={}", name, ref.refs);
    }

    // an entry should always exist here if the name was acquired first
    private void release(String name) {
        // Returning null removes the mapping: after start, start, stop refs is 1 and the entry
        // stays; a second stop drops it to 0 and removes it, and a later start builds a fresh
        // queue.
        queues.compute(name, (key, existing) -> {
            if (existing == null) {
                logger.warn("release: name={} no entry (unexpected)", name);
                return null;
            } else {
                existing.refs -= 1;
                int post = existing.refs;
                logger.trace("release: name={} refs={}", name, post);
                return (post <= 0) ? null : existing;
            }
        });
    }

    private void submit(String name, Runnable task) {
        // A stop or start for a name with no entry fails here instead of creating a queue.
        RefCountedQueue ref = queues.get(name);
        if (ref == null) {
            throw new IllegalStateException("no queue registered for name= " + name);
        }

        // The fast path takes a free permit without logging; otherwise the caller blocks, and
        // interrupts do not end the wait.
        if (!ref.permits.tryAcquire()) {
            logger.info("Waiting on queue for {}", name);
            ref.permits.acquireUninterruptibly();
        }
        ref.queue.submit(() -> {
            try {
                task.run();
            } finally {
                // The permit is returned in finally, so a task that throws still frees its slot.
                ref.permits.release();
            }
        });
    }

    int getMapSize() {
        return queues.size();
    }

    private static final class RefCountedQueue {
        final ExecutionQueue queue;
        /**
         * The semaphore is fair, so blocked submitters get permits in arrival order and tasks keep
         * that order on the queue.
         */
        final Semaphore permits = new Semaphore(MAX_IN_FLIGHT_PER_NAME, true);
        /**
         * refs is changed only inside the compute lambdas, which serialises its updates per name.
         */
        int refs;

        RefCountedQueue(Executor executor) {
            this.queue = new ExecutionQueue(executor);
            this.refs = 1;
        }
    }
}
