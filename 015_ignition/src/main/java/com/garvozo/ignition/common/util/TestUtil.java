package com.garvozo.ignition.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Miscellaneous utilities that are useful in unit testing.
 */
public class TestUtil {

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("ignition.testing.testutil");

    /**
     * Iterating this synchronized map's values still needs a lock on the map, as
     * releaseAllConditions takes.
     */
    private static final Map<String, Gate> GATES = Collections.synchronizedMap(new HashMap<>());

    /**
     * Shared by all gates and reread on every wait. The default is 15 seconds.
     */
    private static int conditionTimeoutMS = 15000;

    private TestUtil() {
    }

    /**
     * Sleep the current thread for the given number of milliseconds. If an InterruptedException is
     * thrown whilst sleeping, log an error and interrupt the thread.
     *
     * @param ms the length of time to sleep, in milliseconds.
     */
    public static void sleepSafe(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            LOGGER.error("Thread interrupted during sleep.", ie);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Each call starts a new thread rather than using a pool. Any Throwable, including Errors,
     * completes the future exceptionally.
     */
    public static CompletableFuture<Void> runAsync(Runnable r) {
        CompletableFuture<Void> ret = new CompletableFuture<>();
        new Thread(() -> {
            try {
                r.run();
                ret.complete(null);
            } catch (Throwable e) {
                LOGGER.error("Error executing runnable.", e);
                ret.completeExceptionally(e);
            }
        }).start();

        return ret;
    }

    public static <T> CompletableFuture<T> runAsyncSupplier(Supplier<T> r) {
        CompletableFuture<T> ret = new CompletableFuture<>();
        new Thread(() -> {
            try {
                ret.complete(r.get());
            } catch (Throwable e) {
                LOGGER.error("Error executing task.", e);
                ret.completeExceptionally(e);
            }
        }).start();

        return ret;
    }

    public static void setConditionTimeoutMS(int timeoutMS) {
        conditionTimeoutMS = timeoutMS;
    }

    /**
     * Set up a condition for testing. Calls to TestUtil.waitCondition with the same
     * key will pause the current Thread until TestUtil.releaseCondition is called
     * with the same key.
     *
     * @param keyName the key to be set up for waiting / releasing.
     */
    public static void enableCondition(String keyName) {
        // Calling again for the same key keeps the existing gate and its state.
        GATES.computeIfAbsent(keyName, Gate::new);

        LOGGER.debugf("Condition '%s' enabled", keyName);
    }

    /**
     * Wait until a condition is released. Used in testing routines to set up one or more
     * conditions. The conditions should then be released so the testing code can resume whatever
     * is below the call to waitCondition.
     *
     * @param keyName the key created in the testing code.
     */
    public static void waitCondition(String keyName) {
        try {
            // If enableCondition was never called for this key, this returns at once.
            Gate g = GATES.get(keyName);
            if (g != null) {
                LOGGER.tracef("Waiting for condition '%s'", keyName);

                g.await();
                LOGGER.tracef("Condition '%s' completed", keyName);
            }
        } catch (Exception e) {
            LOGGER.errorf("Error waiting for condition '%s'", keyName, e);
        }
    }

    /**
     * Will block the current thread until waitCondition is called.
     */
    public static void ensureConditionWaiting(String keyName) {
        Gate g = GATES.get(keyName);
        if (g != null) {
            LOGGER.debugf("Ensuring condition '%s' is waiting...", keyName);
            g.ensureWaiting();
            LOGGER.tracef("Ensure waiting released for '%s'", keyName);
        } else {
            LOGGER.debugf("Condition '%s' not present", keyName);
        }
    }

    /**
     * Release a condition that is being waited upon. Used in testing routines to signal to
     * previously-blocked code that it may continue.
     *
     * @param keyName the key of the wait given in waitCondition.
     */
    public static void releaseCondition(String keyName) {
        Gate g = GATES.get(keyName);
        if (g != null) {
            LOGGER.debugf("Signaling condition '%s'", keyName);
            g.release();
        } else {
            LOGGER.debugf("Condition '%s' not present", keyName);
        }
    }

    public static void releaseAllConditions() {
        synchronized (GATES) {
            GATES.values().forEach(Gate::release);
        }
    }

    /**
     * A one-shot latch between a waiter and a releaser. A release before await is kept and
     * consumed by the next await. Several early releases count as one. Each await clears both
     * flags on exit.
     */
    protected static class Gate {
        String key;
        boolean waiting = false;
        boolean released = false;
        final Lock lock = new ReentrantLock();
        Condition waitingCondition;
        Condition releaseCondition;

        public Gate(String key) {
            this.key = key;
            waitingCondition = lock.newCondition();
            releaseCondition = lock.newCondition();
        }

        public void await() {
            lock.lock();
            try {
                // Set and signalled under the lock before blocking, so ensureWaiting cannot miss
                // the waiter's arrival.
                waiting = true;
                waitingCondition.signalAll();

                while (!released) {
                    // On timeout the waiter continues as if released, so a missing release only
                    // costs the timeout.
                    if (!releaseCondition.await(conditionTimeoutMS, TimeUnit.MILLISECONDS)) {
                        LOGGER.debugf("Timeout for condition 'ensure wait' for '%s'", key);
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                LOGGER.errorf("Thread interrupted during wait for condition '%s'", key, ie);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.errorf("Error waiting for release condition '%s'", key, e);
            } finally {
                waiting = false;
                released = false;
                lock.unlock();
            }
        }

        public void ensureWaiting() {
            lock.lock();
            try {
                // Returns once a waiter is inside await or a release is pending; otherwise it
                // returns after the timeout.
                while (!waiting && !released) {
                    if (!waitingCondition.await(conditionTimeoutMS, TimeUnit.MILLISECONDS)) {
                        LOGGER.debugf("Timeout for condition 'ensure wait' for '%s'", key);
                        break;
                    }
                }
            } catch (InterruptedException ie) {
                LOGGER.errorf(
                    "Thread interrupted during ensure waiting for condition '%s'",
                    key,
                    ie
                );
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.errorf("Error waiting for wait condition '%s'", key, e);
            } finally {
                lock.unlock();
            }
        }

        public void release() {
            lock.lock();
            try {
                released = true;
                releaseCondition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }
}
