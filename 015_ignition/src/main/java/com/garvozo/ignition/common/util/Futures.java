package com.garvozo.ignition.common.util;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Stream;

/**
 * Helpers for futures.
 */
public final class Futures {

    private static final LoggerEx LOG = LogUtil.getSystemLogger("util.Futures");

    private Futures() {
    }

    /**
     * Waits for the future and returns its value, or null if it failed, was cancelled or the wait was interrupted
     * (the thread's interrupt flag is set again). Failures are logged at debug level.
     */
    public static <T> T getSafe(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the flag. Setting it again lets callers further
            // up still see the interrupt.
            Thread.currentThread().interrupt();
            LOG.debug("Interrupted while waiting for a future.", e);
        } catch (ExecutionException e) {
            // Logs the cause, which is the future's own exception, rather than the
            // ExecutionException wrapper.
            LOG.debug("Future completed exceptionally.", e.getCause());
        } catch (RuntimeException e) {
            // CancellationException and friends.
            LOG.debug("Unable to get the value of a future.", e);
        }
        // Also returned when the future's value is null, so a null result does not by itself mean
        // failure.
        return null;
    }

    /**
     * @return a future completing with the values of all the futures, in stream order, once all have completed;
     * it fails if any of them fails
     */
    public static <T> CompletableFuture<List<T>> sequence(Stream<CompletableFuture<T>> futures) {
        // Collected first so the stream is consumed once and the same list drives both allOf and
        // the ordered join.
        List<CompletableFuture<T>> list = futures.toList();
        // Every future is done when thenApply runs, so join does not block. If any future failed,
        // this step is skipped. An empty stream gives an empty list.
        return CompletableFuture.allOf(list.toArray(new CompletableFuture<?>[0]))
            .thenApply(ignored -> list.stream().map(CompletableFuture::join).toList());
    }

    /**
     * @return a future already completed with the exception
     */
    public static <T> CompletableFuture<T> failedFuture(Throwable throwable) {
        return CompletableFuture.failedFuture(throwable);
    }
}
