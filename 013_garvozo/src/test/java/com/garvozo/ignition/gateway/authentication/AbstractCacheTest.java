/*
 * Tests AbstractCache through NamesCache, whose doUpdate builds a Names snapshot from a supplier
 * the test can replace. NamesCache owns single-threaded executors. Each test calls startup before
 * get or invalidate, and close in finally. One test gives the snapshot an enormous timeout and
 * expects two quick gets. The other has the first update fail, expects get to throw
 * CompletionException, swaps the supplier, and expects invalidate to load the new names.
 */
package com.garvozo.ignition.gateway.authentication;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class AbstractCacheTest {
    /**
     * Upper bound for each blocking call; assertTimeoutPreemptively fails the test if the call
     * runs longer.
     */
    private static final Duration WAIT = Duration.ofSeconds(10);

    /** A cache whose update returns the supplier's user names, stamped at tick 1000 and read at tick 2000. */
    private static final class NamesCache extends AbstractCache<NamesCache.Names, String> {
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        private final Duration timeout;
        /**
         * Marked volatile so that a supplier set by the test thread is seen by whichever thread
         * builds the next Names.
         */
        private volatile Supplier<Collection<String>> users;

        private NamesCache(Duration timeout, Supplier<Collection<String>> users) {
            this.timeout = timeout;
            this.users = users;
        }

        private final class Names implements Snapshot<String> {
            /**
             * The supplier is called once, when a Names is constructed, so a throwing supplier
             * makes doUpdate throw.
             */
            private final Collection<String> data = users.get();

            public long getTimestamp() {
                return 1_000;
            }

            public Duration getTimeout() {
                return timeout;
            }

            public long now() {
                return 2_000;
            }

            public Collection<String> getData() {
                return data;
            }
        }

        @Override
        Names doUpdate() {
            return new Names();
        }

        @Override
        ExecutorService getExecutorService() {
            return executor;
        }

        @Override
        ScheduledExecutorService getScheduledExecutorService() {
            return scheduler;
        }

        /**
         * Calls shutdown first, then stops both pools and waits up to 5 seconds for the executor
         * to finish.
         */
        void close() throws InterruptedException {
            shutdown();
            executor.shutdownNow();
            scheduler.shutdownNow();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    @Test
    void snapshotWithATimeoutTooLongForNanosIsReadWithoutWaiting() throws InterruptedException {
        // 365,000 days is about 1,000 years, more than the roughly 292 years that a long count of
        // nanoseconds can hold.
        NamesCache cache = new NamesCache(Duration.ofDays(365L * 1000), () -> List.of("admin"));
        cache.startup();
        try {
            assertEquals(List.of("admin"), assertTimeoutPreemptively(WAIT, cache::get));
            // the snapshot is fresh: read again without waiting for a refresh
            assertEquals(List.of("admin"), assertTimeoutPreemptively(WAIT, cache::get));
        } finally {
            cache.close();
        }
    }

    @Test
    void failedUpdateIsReportedToGetAndInvalidateLoadsAgain() throws Exception {
        NamesCache cache = new NamesCache(Duration.ofMinutes(1), () -> {
            throw new IllegalStateException("user source unreachable");
        });
        cache.startup();
        try {
            assertThrows(CompletionException.class, () -> assertTimeoutPreemptively(WAIT, cache::get));
            // From here on a Names holds ["admin"], which the future from invalidate should yield.
            cache.users = () -> List.of("admin");
            assertEquals(List.of("admin"), cache.invalidate().get(WAIT.toSeconds(), TimeUnit.SECONDS));
        } finally {
            cache.close();
        }
    }
}
