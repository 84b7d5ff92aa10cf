/*
 * Runs the supplier on the calling thread and passes its result or exception to onDone before
 * returning, ignoring the timeout. The returned cancel handle does nothing because the work has
 * already finished.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.common.functional.FragileSupplier;

import java.util.function.BiConsumer;

import org.jspecify.annotations.Nullable;

public class SynchronousViewModelSwingWorkerExecutor implements ViewModelSwingWorkerExecutor {
    @Override
    public <T> BiConsumer<Boolean, Boolean> execute(
        FragileSupplier<T, Exception> onDoInBackground,
        BiConsumer<T, Exception> onDone,
        long timeoutInMillis
    ) {

        try {
            @Nullable T result = onDoInBackground.get();
            onDone.accept(result, null);
        } catch (Exception e) {
            onDone.accept(null, e);
        }

        return (a, b) -> {};
    }
}
