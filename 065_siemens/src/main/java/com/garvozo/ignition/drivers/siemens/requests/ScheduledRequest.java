package com.garvozo.ignition.drivers.siemens.requests;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.NonNull;

/**
 * Runs a request repeatedly at a fixed rate until canceled: after each run it is offered again to
 * the same executor, due one rate after the start of the run that just finished (at once when the
 * run took longer than the rate).
 */
public class ScheduledRequest implements AsyncRequest {

    private final AsyncRequest request;
    private final long rateNanos;

    private final AtomicBoolean canceled = new AtomicBoolean(false);

    public ScheduledRequest(AsyncRequest request, Duration rate) {
        this.request = request;
        this.rateNanos = rate.toNanos();
    }

    @Override
    public void execute(@NonNull AsyncExecutionContext context) {
        if (canceled.get()) {
            context.close();
            return;
        }

        long startedAt = System.nanoTime();
        AtomicBoolean closed = new AtomicBoolean(false);

        request.execute(new AsyncExecutionContext() {
            @Override
            public void close() {
                if (closed.compareAndSet(false, true)) {
                    context.close();
                    reschedule(context.getRequestExecutor(), startedAt);
                }
            }

            @Override
            public @NonNull RequestExecutor getRequestExecutor() {
                return context.getRequestExecutor();
            }

            @Override
            public long getQueuedAtNanos() {
                return context.getQueuedAtNanos();
            }

            @Override
            public long getExecutedAtNanos() {
                return context.getExecutedAtNanos();
            }
        });
    }

    private void reschedule(RequestExecutor executor, long startedAt) {
        if (!canceled.get()) {
            long elapsed = System.nanoTime() - startedAt;
            executor.offerAfter(this, Math.max(0L, rateNanos - elapsed));
        }
    }

    /**
     * Stops the request: a run already started finishes, no further run starts.
     */
    public void cancel() {
        canceled.set(true);
    }

    @Override
    public @NonNull Priority getPriority() {
        return request.getPriority();
    }

    @Override
    public void fail(@NonNull Throwable exception) {
        request.fail(exception);
    }

    long getRateNanos() {
        return rateNanos;
    }
}
