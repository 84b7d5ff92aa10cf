/*
 * Runs a fallible supplier on a SwingWorker background thread and reports its outcome to onDone
 * from done(), which SwingWorker runs on the event dispatch thread. A positive timeout starts a
 * one-shot timer that marks the worker as timed out and cancels it with interruption, so done()
 * reports a TimeoutException instead of the cancellation. The BiConsumer that execute returns is
 * the cancel handle: its first argument is mayInterruptIfRunning, and its second suppresses
 * reporting of an InterruptedException.
 */
package com.garvozo.ignition.designer.mvvm;

import com.garvozo.ignition.common.functional.FragileSupplier;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

import javax.swing.SwingWorker;

import org.jspecify.annotations.Nullable;

public class DefaultViewModelSwingWorkerExecutor implements ViewModelSwingWorkerExecutor {
    @Override
    public <T> BiConsumer<Boolean, Boolean> execute(
        FragileSupplier<T, Exception> onDoInBackground,
        BiConsumer<T, Exception> onDone,
        long timeoutInMS
    ) {

        // The work is already running when this returns, and the handle is bound to this one
        // worker.
        var worker = new Worker<>(onDoInBackground, onDone, timeoutInMS);
        return worker::cancel;
    }

    private static class Worker<T> {
        FragileSupplier<T, Exception> onDoInBackground;
        BiConsumer<T, Exception> onDone;
        long timeoutInMS;
        private final SwingWorker<T, Void> swingWorker;
        private final @Nullable Future<?> cancelTimer;
        private boolean ignoreInterrupt;
        private boolean isTimeOut;

        public Worker(
            FragileSupplier<T, Exception> onDoInBackground,
            BiConsumer<T, Exception> onDone,
            long timeoutInMS
        ) {
            this.onDoInBackground = onDoInBackground;
            this.onDone = onDone;
            this.timeoutInMS = timeoutInMS;

            swingWorker = createSwingWorker();

            // A timeout of zero or less means no timer, and the null is handled by cancelTimer.
            // The timer starts before execute so that it covers the whole run.
            cancelTimer = timeoutInMS > 0 ? startTimer(timeoutInMS) : null;

            swingWorker.execute();
        }

        private SwingWorker<T, Void> createSwingWorker() {
            return new SwingWorker<T, Void>() {
                @Override
                protected T doInBackground() throws Exception {
                    return onDoInBackground.get();
                }

                @Override
                protected void done() {
                    // Stops the timer once an outcome exists, so it cannot cancel or flag a worker
                    // that has already finished.
                    cancelTimer();

                    // Checked first because the timer's cancel would otherwise show up below as a
                    // CancellationException.
                    if (isTimeOut) {
                        onDone.accept(null, new TimeoutException());
                        return;
                    }

                    try {
                        // After cancel, get() throws CancellationException, which is reported
                        // to onDone.
                        onDone.accept(get(), null);
                    } catch (CancellationException e) {
                        onDone.accept(null, e);
                    } catch (InterruptedException e) {
                        // The flag comes from the second argument of the cancel handle. When it is
                        // set, onDone is not called for this case.
                        if (!ignoreInterrupt) {
                            onDone.accept(null, e);
                        } else {
                            // Restore the interrupt flag on the current thread
                            Thread.currentThread().interrupt();
                        }
                    } catch (ExecutionException e) {
                        onDone.accept(null, e);
                    }
                }
            };
        }

        public void cancel(boolean mayInterruptIfRunning, boolean ignoreInterrupt) {
            // Stored before cancelling so that done() sees it when it handles the interrupt.
            this.ignoreInterrupt = ignoreInterrupt;
            cancelTimer();
            cancelSwingWorker(mayInterruptIfRunning);
        }

        private void cancelSwingWorker(boolean mayInterruptIfRunning) {
            // Skips a repeat cancel when the worker is already cancelled.
            if (!swingWorker.isCancelled()) {
                swingWorker.cancel(mayInterruptIfRunning);
            }
        }

        private void cancelTimer() {
            if (cancelTimer != null) {
                cancelTimer.cancel(false);
            }
        }

        private Future<?> startTimer(long timeoutInMS) {
            // A one-thread scheduler is created for each worker. Shutting it down right after
            // scheduling still lets the delayed task run under the default policy, and the thread
            // can end afterwards.
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

            Future<?> future = executor.schedule(this::onTimer, timeoutInMS, TimeUnit.MILLISECONDS);
            executor.shutdown();
            return future;
        }

        private void onTimer() {
            // Set before the cancel so that done(), which follows the cancel, reports a timeout.
            isTimeOut = true;
            cancelSwingWorker(true);
        }
    }
}
