/*
 * Runs a background function only for the newest submitted value. While a task is in flight,
 * further process calls just replace the pending value. When the task finishes, its result goes to
 * onDone only if its value is still the latest one; otherwise the newest value is run and the
 * older result is dropped. Each call makes a new wrapper, so even an equal value counts as newer.
 */
package com.garvozo.ignition.designer.mvvm;

import java.time.LocalDateTime;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;

public class LatestTaskSwingWorkerExecutor<T, R> {
    private final ViewModelSwingWorkerExecutor executor;
    private final Function<T, R> onDoInBackground;
    private final BiConsumer<R, Exception> onDone;
    private TimestampedValue<T> lastValue;
    private boolean isProcessing = false;

    public LatestTaskSwingWorkerExecutor(
        Function<T, R> onDoInBackground,
        BiConsumer<R, Exception> onDone
    ) {
        this(new DefaultViewModelSwingWorkerExecutor(), onDoInBackground, onDone);
    }

    public LatestTaskSwingWorkerExecutor(
        ViewModelSwingWorkerExecutor executor,
        Function<T, R> onDoInBackground,
        BiConsumer<R, Exception> onDone
    ) {
        this.executor = executor;
        this.onDoInBackground = onDoInBackground;
        this.onDone = onDone;
    }

    public void markStale() {
        // Dropping the pending value discards the in-flight result, and no rerun follows.
        lastValue = null;
    }

    public void process(T value) {
        lastValue = new TimestampedValue<>(value, LocalDateTime.now());

        if (!isProcessing) {
            isProcessing = true;
            processAsync(lastValue);
        }
    }

    private void processAsync(@NonNull TimestampedValue<T> value) {
        executor.execute(() -> onDoInBackground.apply(value.value), (result, ex) -> {
            // Compares references. For example, process(a) starts A, then process(b) and
            // process(c) arrive while A runs; when A finishes, lastValue is c, so A's result is
            // dropped, c runs, and b never runs.
            if (value == lastValue) {
                onDone.accept(result, ex);
                isProcessing = false;
            } else {
                // Null here comes only from markStale. In that case processing stops and no result
                // is delivered.
                isProcessing = lastValue != null;
                if (lastValue != null) {
                    processAsync(lastValue);
                }
            }
        });
    }

    private record TimestampedValue<T>(T value, LocalDateTime timestamp) {
    }
}
