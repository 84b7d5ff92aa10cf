package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.launch.IndeterminateIndicator;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.paints.LinearGradientPaint;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.functional.FragileFunction;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.PlatformEdition;

import de.javasoft.plaf.synthetica.util.Synthetica2DUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Represents a Task that is performed to define a body of work related to an application.
 *
 * <p>Tasks are runnable as a blocking task, either on the invoking thread or on the
 * Swing event queue.
 *
 * <p>Tasks may also be run asynchronously if appropriate.
 *
 * <p>Tasks make use of {@link CompletableFuture} to define results.
 *
 * <p>Tasks may make use of a {@link TaskProgressListener} to report progress.
 *
 */
@SuppressWarnings("unused")
public final class Task<T> {

    /**
     * Shared by every task run without an explicit executor. The cached pool adds threads as tasks
     * arrive and reuses idle ones, so tasks never queue behind each other here.
     */
    private static final ExecutorService EXECUTOR =
        Executors.newCachedThreadPool(TPC.newThreadFactory("Task-Thread", "None"));

    /**
     * Used only by runAsync. runBlocking never consults it; it uses the popup dialog or NO_OP
     * instead.
     */
    private static @NonNull ProgressListenerFactory asyncListenerFactory = name -> TaskProgressListener.NO_OP;

    private final String name;
    private final FragileFunction<TaskProgressListener, T, Exception> function;

    private Task(
        String name,
        FragileFunction<TaskProgressListener, T, Exception> function
    ) {
        this.name = name;
        // Every run goes through the wrapper, so the listener's complete() is called even when the
        // function throws. For the blocking dialog, complete() is what closes the popup and
        // releases the modal wait.
        this.function = new FunctionWrapper(function);
    }

    /**
     * Constructs a Task.
     * @param name the name of the Task.
     * @param function the function to perform. The Function has access to the caller's ProgressListener.
     * @return a Task.
     * @param <V> the type of value this Task produces.
     */
    public static <V> Task<V> create(
        String name,
        FragileFunction<TaskProgressListener, V, Exception> function
    ) {
        return new Task<>(name, function);
    }

    /**
     * Constructs a Task.
     * @param name the name of the Task.
     * @param description a short description of the Task.
     * @param callable an Object that simply returns a value for the task.
     * @return a Task.
     * @param <V> the type of value this Task produces.
     */
    public static <V> Task<V> create(String name, @Nullable String description, Callable<V> callable) {
        return create(
            name,
            progressListener -> {
                progressListener.setNote(description);
                progressListener.setIndeterminate(true);
                return callable.call();
            }
        );
    }

    /**
     * Constructs a Task.
     * @param name the name of the Task.
     * @param description a short description of the Task.
     * @param runnable an Object that simply does work for the task.
     * @return a Task.
     */
    public static Task<Void> create(String name, @Nullable String description, FragileRunnable<Exception> runnable) {
        return create(
            name,
            progressListener -> {
                progressListener.setIndeterminate(true);
                progressListener.setNote(description);
                runnable.run();
                // Void tasks always produce null.
                return null;
            }
        );
    }

    /**
     * Set a factory that creates progress listeners for use
     * with asynchronous tasks.
     * <p>
     * By default, a no-op progress listener is used.
     *
     */
    public static void setProgressListenerFactory(ProgressListenerFactory factory) {
        // Only affects runAsync calls made after this; tasks already started keep the listener
        // they were given.
        asyncListenerFactory = factory;
    }


    /**
     * Runs the task and blocks the invoking thread until it completes.
     * <p>
     * If this is run on the AWT event queue, and waits for more than
     * two seconds for the task to complete, a modal dialog with a progress
     * bar is displayed. This is used so that blocking for an async task
     * is not detrimental to the application.
     *
     * @param timeoutSeconds the number of seconds to run until timing out the task.
     * @return the value the task produces.
     * @throws Exception if the task fails or is interrupted.
     */
    public T runBlocking(int timeoutSeconds) throws Exception {
        return runBlocking(timeoutSeconds, EXECUTOR);
    }


    /**
     * Runs the task and blocks the invoking thread until it completes.
     * <p>
     * If this is run on the AWT event queue, and waits for more than
     * two seconds for the task to complete, a modal dialog with a progress
     * bar is displayed. This is used so that blocking for an async task
     * is not detrimental to the application.
     *
     * @param timeoutSeconds the number of seconds to run until timing out the task.
     * @param executorService the executor to run the task on.
     * @return the value the task produces.
     * @throws Exception if the task fails or is interrupted.
     */
    public T runBlocking(int timeoutSeconds, ExecutorService executorService) throws Exception {
        // The timeout clock starts here, before submission. Time spent waiting for a pool thread
        // counts against it.
        CompletableFuture<T> future = createFuture(timeoutSeconds);

        if (EventQueue.isDispatchThread()) {
            // if we're on the event queue, we should not block the UI thread
            BlockingProgressListener popup = new BlockingProgressListener(name, future);
            // Close the dialog whenever the future ends, even if the task itself never runs.
            future.whenComplete((res, ex) -> popup.complete());

            // run the task on another thread
            runInternal(future, popup, executorService);

            // wait up to 2 seconds. if the task has NOT completed in that time,
            // show the progress dialog. We don't want to slow down what the UI
            // does for a fast task, but we also don't want to have the UI appear
            // to hang.
            try {
                // A task that finishes within two seconds returns here, and the dialog is never
                // shown.
                return future.get(2L, TimeUnit.SECONDS);
            } catch (TimeoutException timeout) {
                // The task still has not completed after 2 seconds; show the popup.
                popup.setVisible(true);
            } catch (ExecutionException failed) {
                // the task already ended; fall through and unwrap the cause below
            }
        }
        else {
            // we are not on the event queue, so we can block without issue.
            // run the task on the executor.
            runInternal(future, TaskProgressListener.NO_OP, executorService);
        }


        // at this point we should be good to block here.
        // if the current thread is the event queue, it will not lock up
        // because the task has already completed.

        try {
            return future.get();
        }
        catch (ExecutionException e) {
            // unwrap the cause of the execution exception
            Throwable cause = e.getCause();

            // Rethrows the task's own exception type rather than ExecutionException. A timeout
            // from orTimeout arrives here as TimeoutException.
            if (cause instanceof Exception inner) {
                throw inner;
            }
            else if (cause != null) {
                // Errors and other non-Exception throwables are wrapped, because this method only
                // declares Exception.
                throw new Exception("Task failed", cause);
            }
            else {
                throw e;
            }
        }
        catch (InterruptedException e) {
            // Restore the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();

            throw e;
        }
    }

    /**
     * Runs the task asynchronously.
     * <p>
     * The progress listener is created by the factory set with
     * {@link #setProgressListenerFactory(ProgressListenerFactory)}.
     *
     * @param timeoutSeconds the number of seconds to run until timing out the task.
     * @return the future object that represents the execution of the task.
     */
    public CompletableFuture<T> runAsync(int timeoutSeconds) {
        return runAsync(timeoutSeconds, EXECUTOR);
    }

    /**
     * Runs the task asynchronously.
     * <p>
     * The progress listener is determined by a factory, which can be
     * overridden by clients. This allows for clients to consistently display
     * progress no matter how the task is run.
     *
     * @param timeoutSeconds the number of seconds to run until timing out the task.
     * @param executor the executor to run the task on.
     * @return the future object that represents the execution of the task.
     */
    public CompletableFuture<T> runAsync(int timeoutSeconds, ExecutorService executor) {
        CompletableFuture<T> future = createFuture(timeoutSeconds);

        // create a progress listener from the factory. By default, the
        // factory creates a no-op progress listener. Some clients may
        // wish to have a consistent way of reporting progress on tasks,
        // so they can set a factory.
        TaskProgressListener progressListener = asyncListenerFactory.create(name);

        runInternal(future, progressListener, executor);

        return future;
    }


    /**
     * Helper method to submit the task to the executor
     * and handle completion.
     *
     * @param future the Future that we will use to return the result of the task.
     * @param progressListener the progress listener to use.
     * @param executor the executor to run the task on.
     */
    private void runInternal(CompletableFuture<T> future,
                             TaskProgressListener progressListener,
                             ExecutorService executor) {

        // The returned Future is kept so a cancellation or timeout can interrupt the worker
        // thread.
        Future<?> executionFuture = executor.submit(
            () -> {
                try {
                    // function is the FunctionWrapper, so listener.complete() runs before the
                    // future is completed.
                    T value = function.apply(progressListener);
                    future.complete(value);
                }
                catch (Throwable e) {
                    // Throwable, not Exception. If an Error escaped, the future would never
                    // complete, and runBlocking without a timeout would wait forever.
                    future.completeExceptionally(e);
                }
            }
        );

        // cancel the running task if the future was cancelled or timed out
        future.whenComplete((res, ex) -> {
            // Only cancellation and timeout interrupt the worker. A normal result or a failure
            // from the task itself needs no cancel.
            if (ex instanceof CancellationException || ex instanceof TimeoutException) {
                executionFuture.cancel(true);
            }
        });
    }

    /**
     * Helper method to generate a Future with an optional timeout.
     *
     * @param timeoutSeconds the timeout period for the task to run.
     * @return the Future that we will return the result of the task in.
     * @param <T> the task's result type.
     */
    private static <T> CompletableFuture<T> createFuture(int timeoutSeconds) {
        // Zero or negative means no timeout; for example, runBlocking(0) waits until the task
        // finishes or is cancelled.
        if (timeoutSeconds <= 0) {
            return new CompletableFuture<>();
        }
        else {
            // orTimeout completes this same future with TimeoutException once the delay passes
            // without a result.
            return new CompletableFuture<T>().orTimeout(timeoutSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Get this task's name.
     * @return the task's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Factory for a {@link TaskProgressListener}.
     */
    @FunctionalInterface
    public interface ProgressListenerFactory {
        /**
         * Must not return null; return TaskProgressListener.NO_OP when no progress is wanted.
         */
        @NonNull
        TaskProgressListener create(String name);
    }

    /**
     * A function wrapper that insures progress listeners are cleaned up
     * properly if an exception is thrown within the function.
     */
    private class FunctionWrapper implements FragileFunction<TaskProgressListener, T, Exception> {
        private final FragileFunction<TaskProgressListener, T, Exception> function;

        public FunctionWrapper(FragileFunction<TaskProgressListener, T, Exception> function) {
            this.function = function;
        }

        @Override
        public T apply(TaskProgressListener taskProgressListener) throws Exception {
            try {
                return function.apply(taskProgressListener);
            }
            finally {
                // this gets called even if an exception is thrown.
                taskProgressListener.complete();
            }
        }
    }

    /**
     * A progress dialog that is displayed for tasks that run beyond
     * two seconds when run on the event queue by calling
     * {@link Task#runBlocking(int, ExecutorService)}.
     */
    private static class BlockingProgressListener extends JDialog implements TaskProgressListener {

        private record Theme(Color textColor, Color accentColor) {}

        private final JProgressBar progressBar;
        private final IndeterminateIndicator indicator;
        private final CompletableFuture<?> future;
        private final JLabel note;

        public BlockingProgressListener(String taskName, CompletableFuture<?> future) {
            // No owner frame; setAlwaysOnTop keeps the ownerless dialog above other windows.
            super((Frame) null, taskName);

            this.future = future;

            setPreferredSize(new Dimension(300, 200));
            setMaximumSize(new Dimension(300, 200));
            // The window cannot be dismissed directly. It closes only via complete(), and the
            // Cancel button is the user's way out.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            setResizable(false);
            setAlwaysOnTop(true);
            setAutoRequestFocus(true);

            // Undecorated, so there is no title bar; the task name is shown by the HeaderLabel
            // instead.
            IgnitionLookAndFeel.setUndecorated(this);

            ErrorUtil.centerComponent(this, null);


            // An enum switch expression with no default must cover every PlatformEdition, so
            // adding an edition breaks compilation until a case is added.
            Theme theme = switch (PlatformEdition.get()) {
                case EDGE -> new Theme(new Color(0xE7EDF1), new Color(0x78D175));
                case MAKER -> new Theme(new Color(0x4D5358), new Color(0x065A));
                case CLOUD -> new Theme(IgnitionLookAndFeel.Colors.Base000, new Color(0x0C7BB3));
                case STANDARD -> new Theme(IgnitionLookAndFeel.Colors.Base000, new Color(0x25A4E9));
            };

            JPanel content = new JPanel(new MigLayout("ins 0, fill, wrap 1, hidemode 3")) {
                @Override
                protected void paintComponent(Graphics g) {
                    // Paints the gradient over the whole panel; child components are painted
                    // afterward, on top of it.
                    super.paintComponent(g);

                    Graphics2D g2 = (Graphics2D) g;

                    LinearGradientPaint gradient = IgnitionLookAndFeel.getBrandedGradient(getWidth(), getHeight());

                    g2.setPaint(gradient);
                    g2.fillRect(0, 0, getWidth(), getHeight());
                }
            };


            // Starts at 0..100; setProgressMax replaces the upper bound.
            progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
            progressBar.setForeground(theme.accentColor);

            indicator = new IndeterminateIndicator(theme.accentColor);
            indicator.setPreferredSize(new Dimension(25, 25));
            indicator.setVisible(false);

            JLabel title = new HeaderLabel(taskName);
            title.setForeground(theme.textColor);
            title.setHorizontalAlignment(JLabel.CENTER);

            note = new JLabel();
            note.setForeground(theme.textColor);
            note.setHorizontalAlignment(JLabel.CENTER);

            JButton cancelButton = new JButton(BundleUtil.i18n("words.cancel"));
            cancelButton.setBackground(theme.accentColor);
            IgnitionLookAndFeel.setBlendMode(cancelButton, Synthetica2DUtils.BlendMode.ALPHA);
            cancelButton.setMnemonic('C');
            // Enter triggers Cancel.
            getRootPane().setDefaultButton(cancelButton);

            // Cancelling the future fires the whenComplete hook in runInternal, which interrupts
            // the worker thread.
            Listen.toAction(cancelButton, () -> future.cancel(true));

            content.add(title, "ax center");
            content.add(note, "growx, pushx");
            content.add(progressBar, "growx, pushx, gapleft 8, gapright 8");
            content.add(indicator, "ax center");
            content.add(cancelButton, "ax center");


            setContentPane(content);
            setModal(true);
            pack();
        }

        public boolean isCanceled() {
            return future.isCancelled();
        }

        public void setProgressMax(int max) {
            progressBar.setMaximum(max);
        }

        public void setProgress(int val) {
            progressBar.setValue(val);
        }

        @Override
        public void setNote(String text) {
            note.setText(text);
        }

        @Override
        public void setIndeterminate(boolean bool) {
            // Exactly one of the bar or the spinner is visible at a time.
            progressBar.setVisible(!bool);
            indicator.setVisible(bool);
        }

        @Override
        public void complete() {
            // Make sure the dialog is disposed on the AWT thread
            EventQueue.invokeLater(this::dispose);
        }
    }
}
