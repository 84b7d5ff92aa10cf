/*
 * Collects shutdown hooks as unstarted threads and runs them in two phases. initiateShutdown first
 * hands every asynchronous hook to the ExecutionManager, then starts each synchronous hook in turn
 * and waits up to 5 s for each. finalizeShutdown then waits on a latch for the asynchronous hooks,
 * using whatever remains of a time budget that started counting in initiateShutdown. The hook
 * lists are taken and cleared under the instance lock, so a pass runs each registered hook once
 * and later registrations are left for a later pass.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GatewayShutdownManagerImpl {

    private List<Thread> shutdownHooks;
    private List<Thread> shutdownAsyncHooks;
    /**
     * Starts at count zero so finalizeShutdown returns at once when no async hooks were
     * registered; startAsyncShutdownHooks replaces it with a latch sized to the hook count.
     */
    private CountDownLatch shutdownAsyncLatch = new CountDownLatch(0);
    /**
     * A System.nanoTime stamp taken in initiateShutdown; finalizeShutdown subtracts it to find how
     * much of the async timeout the synchronous phase has already used.
     */
    private long shutdownTime = 0;
    private boolean shutdownInitiated = false;

    /**
     * The budget for async hooks is measured from the start of initiateShutdown, not from
     * finalizeShutdown, and it can only grow, through the two-argument addAsyncShutdownHook.
     */
    private Duration shutdownAsyncTimeout = Duration.ofMillis(8000);
    private final ExecutionManager executor;

    protected final LoggerEx log = LoggerEx.newBuilder().build("gateway.ShutdownManager");

    GatewayShutdownManagerImpl(GatewayContext context) {
        this(context.getExecutionManager());
    }

    GatewayShutdownManagerImpl(ExecutionManager executor) {
        this.executor = executor;
        Objects.requireNonNull(executor, "Missing executor");
    }

    public void addShutdownHook(Thread t) {
        synchronized (this) {
            if (shutdownHooks == null) {
                shutdownHooks = new ArrayList<>();
            }
            shutdownHooks.add(t);
        }
    }

    /**
     * Note that any async hooks are started before any synchronous hooks are run.
     */
    public synchronized void addAsyncShutdownHook(Thread t) {
        if (shutdownAsyncHooks == null) {
            shutdownAsyncHooks = new ArrayList<>();
        }
        shutdownAsyncHooks.add(t);
    }

    /**
     * Note that any async hooks are started before any synchronous hooks are run.
     *
     * @param timeout Timeout will be set to the <em>maximum</em> of this value and any previously set async
     * timeout.
     */
    public synchronized void addAsyncShutdownHook(Thread t, Duration timeout) {
        addAsyncShutdownHook(t);

        // Example: with the default 8000 ms, a hook added with 5 s leaves the timeout at 8000 ms,
        // while one added with 12 s raises it to 12000 ms for all async hooks.
        if (timeout.compareTo(shutdownAsyncTimeout) > 0) {
            log.debugf("Timeout increased from %s to %s", shutdownAsyncTimeout, timeout);
            shutdownAsyncTimeout = timeout;
        }
    }

    /**
     * Must run before finalizeShutdown, which throws otherwise; the flag and timestamp set here
     * are what it reads.
     */
    void initiateShutdown() {
        shutdownInitiated = true;

        shutdownTime = System.nanoTime();

        // Start the async hooks first, so they can run in parallel with the synchronous shutdown hooks.
        // They are waited on later in finalizeShutdown.
        startAsyncShutdownHooks();

        // Run the synchronous hooks now.
        runShutdownHooks();
    }

    void finalizeShutdown() {
        if (!shutdownInitiated) {
            throw new IllegalStateException("Shutdown has not been initiated!");
        }

        // Now that the normal shutdown hooks are all done, wait for the remaining async ones to complete.
        long blockingShutdownDurationMS = TimeUnit.MILLISECONDS.convert(System.nanoTime() - shutdownTime, TimeUnit.NANOSECONDS);
        // Example: a timeout of 8000 ms with synchronous hooks taking 3000 ms leaves 5000 ms to
        // wait; if they took 9000 ms the result is -1000, and the await returns false at once
        // unless every async hook has already finished.
        long awaitTimeMS = shutdownAsyncTimeout.toMillis() - blockingShutdownDurationMS;
        try {
            if (!shutdownAsyncLatch.await(awaitTimeMS, TimeUnit.MILLISECONDS)) {
                // If time remained, the warning reports the full timeout; if none remained, it
                // reports the synchronous phase's duration and marks it with an asterisk.
                log.warnf("%d remaining async shutdown hooks did not complete within %d ms%s",
                    shutdownAsyncLatch.getCount(),
                    awaitTimeMS > 0 ? shutdownAsyncTimeout.toMillis() : blockingShutdownDurationMS,
                    awaitTimeMS > 0 ? "" : "*"
                );
            }
        }
        catch (InterruptedException e) {
            log.warnf("Interrupted while waiting for async shutdown hooks to complete.", e);
            Thread.currentThread().interrupt();
        }
    }

    private void runShutdownHooks() {
        List<Thread> t;
        synchronized (this) {
            // Taking the list and nulling the field under the lock sends hooks added during this
            // pass to a fresh list, so the list being iterated is never modified.
            t = shutdownHooks;
            shutdownHooks = null;
        }

        if (t != null) {
            for (Thread thread : t) {
                try {
                    // As a daemon, a hook that outlives its 5 s join cannot keep the JVM alive.
                    // Hooks run one after another, so this phase takes roughly up to 5 s per hook.
                    thread.setDaemon(true);
                    thread.start();
                    thread.join(5000);
                } catch (InterruptedException e) {
                    log.error("Interrupted while waiting for shutdown hook '" + thread.getName() + "' to complete", e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void startAsyncShutdownHooks() {
        List<Thread> t;
        synchronized (this) {
            t = shutdownAsyncHooks;
            shutdownAsyncHooks = null;
        }

        if (t != null) {
            // The latch is created before any worker is submitted, and each worker is given it
            // directly, so every countdown lands on the latch that finalizeShutdown waits on.
            shutdownAsyncLatch = new CountDownLatch(t.size());

            log.infof("Starting async shutdown against %d hooks...", t.size());
            for (Thread thread : t) {
                executor.executeOnce(new AsyncShutdownWorker(shutdownAsyncLatch, thread));
            }
        }
    }

    /**
     * Runs one async hook on an executor thread: it starts the hook's own thread and blocks with
     * no time limit until it ends, so the latch records completion rather than mere submission.
     */
    private class AsyncShutdownWorker implements Runnable {
        private final CountDownLatch doneSignal;
        private final Thread t;

        AsyncShutdownWorker(CountDownLatch doneSignal, Thread t) {
            this.doneSignal = doneSignal;
            this.t = t;
        }

        @Override
        public void run() {
            try {
                t.setDaemon(true);
                t.start();
                t.join();
            } catch (InterruptedException e) {
                log.warnf(String.format("Interrupted while waiting for async shutdown hook '%s' to complete.", t.getName()), e);
                Thread.currentThread().interrupt();
            } finally {
                // Counting down in finally means an interrupted worker still releases its slot, so
                // it cannot hold finalizeShutdown for the full timeout.
                doneSignal.countDown();
            }
        }
    }
}
