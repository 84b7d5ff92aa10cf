/*
 * Runs fallible work and reports either the result or the exception to onDone. execute returns a
 * cancel handle that takes mayInterruptIfRunning and ignoreInterrupt flags.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.common.functional.FragileSupplier;

import java.util.function.BiConsumer;

public interface ViewModelSwingWorkerExecutor {
    <T> BiConsumer<Boolean, Boolean> execute(
        FragileSupplier<T, Exception> onDoInBackground,
        BiConsumer<T, Exception> onDone,
        long timeoutInMS
    );

    default <T> BiConsumer<Boolean, Boolean> execute(
        FragileSupplier<T, Exception> onDoInBackground,
        BiConsumer<T, Exception> onDone
    ) {
        // A zero timeout means no timeout in the default implementation.
        return execute(onDoInBackground, onDone, 0);
    }

    static ViewModelSwingWorkerExecutor createDefault() {
        return new DefaultViewModelSwingWorkerExecutor();
    }
}
