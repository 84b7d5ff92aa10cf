package com.garvozo.ignition.gateway.util;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Simple utility class for processing value submissions with a specified debounce delay.
 * After the initial submission event, subsequent submissions made over the debounce period
 * replace the pending value. After the debounce time expires, the processing method will be called
 * with the latest value and run asynchronously.
 * <p>
 * The implementation tracks execution state and prevents execution pile-up.
 */
public abstract class Debouncer<T> {

    /**
     * The scheduler only waits out the delay; the processing itself runs on the executor.
     */
    private final ScheduledExecutorService scheduler;
    private final ExecutorService executor;
    private final long debounce;
    private final TimeUnit timeUnit;
    /**
     * Guards state and input; every state change happens while holding it.
     */
    private final Object lock = new Object();
    private State state = State.IDLE;
    private T input;


    public Debouncer(ScheduledExecutorService scheduler, ExecutorService executor, long debounce, TimeUnit timeUnit) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.debounce = debounce;
        this.timeUnit = timeUnit;

        Preconditions.checkNotNull(scheduler, "Scheduler must be non-null");
        Preconditions.checkNotNull(executor, "Executor must be non-null");
        Preconditions.checkNotNull(timeUnit, "TimeUnit must be non-null");
        // A delay of zero is allowed and schedules the work right away.
        Preconditions.checkArgument(debounce >= 0, "Delay must be non-negative.");
    }


    /**
     * Subclasses must implement this to process the input value asynchronously.
     */
    protected abstract void process(T value);


    /**
     * Submit a new input value for processing. If no other value is pending, processing is scheduled after
     * the debounce delay. Any subsequent submission that occurs until then replaces the pending value.
     *
     * @param inputValue a new input value
     */
    public void submit(T inputValue) {
        synchronized (lock) {
            // The latest value always wins; earlier values submitted before execution are dropped.
            input = inputValue;
            switch (state) {
                case IDLE:
                    // Only the IDLE state schedules, so at most one scheduled or running task
                    // exists at a time.
                    scheduler.schedule(this::execute, debounce, timeUnit);
                    state = State.SCHEDULED;
                    break;
                case SCHEDULED:
                    // fine; input has been updated and is waiting to be processed.
                    break;
                case RUNNING:
                    // Work is already running, so mark it to run once more with the newest input
                    // once the current run finishes.
                    state = State.RUNNING_RESCHEDULE;
                    break;
                case RUNNING_RESCHEDULE:
                    // same.
                    break;
            }
        }
    }


    /**
     * Called when scheduled. Updates state to RUNNING and enqueues asynchronous processing.
     */
    private void execute() {
        synchronized (lock) {
            state = State.RUNNING;
            // Captures the input as it stands now; later submissions go to a later run.
            executor.submit(new Worker(input));
        }
    }


    /**
     * Simple Runnable task that processes a single input.
     */
    private class Worker implements Runnable {

        private final T input;


        Worker(T input) {
            this.input = input;
        }

        @Override
        public void run() {
            // The finally block runs even if process throws, so the debouncer never stays stuck in
            // RUNNING.
            try {
                process(input);
            } finally {
                synchronized (lock) {
                    if (state == State.RUNNING_RESCHEDULE) {
                        // The rerun goes straight to the executor without waiting out the delay
                        // again.
                        execute();
                    } else {
                        state = State.IDLE;
                    }
                }
            }
        }
    }


    private enum State {
        IDLE,
        SCHEDULED,
        RUNNING,
        RUNNING_RESCHEDULE
    }


    public static <I> DebounceBuilder<I> debounce(Consumer<I> processor) {
        return new DebounceBuilder<>(processor);
    }


    public static class DebounceBuilder<I> {

        private final Consumer<I> processor;
        private ScheduledExecutorService scheduler;
        private ExecutorService executor;
        /**
         * Defaults to 500 milliseconds. The scheduler and executor have no defaults, so build
         * fails on null unless they are set or forContext is called.
         */
        private long debounce = 500;
        private TimeUnit timeUnit = TimeUnit.MILLISECONDS;

        private DebounceBuilder(Consumer<I> processor) {
            this.processor = processor;
        }

        public DebounceBuilder<I> setScheduler(ScheduledExecutorService service) {
            this.scheduler = service;
            return this;
        }

        public DebounceBuilder<I> setExecutor(ExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public DebounceBuilder<I> forContext(GatewayContext context) {
            setScheduler(context.getScheduledExecutorService());
            setExecutor(context.getExecutorService());
            return this;
        }

        public DebounceBuilder<I> setDelay(long time, TimeUnit timeUnit) {
            this.debounce = time;
            this.timeUnit = timeUnit;
            return this;
        }

        public Debouncer<I> build() {
            Preconditions.checkNotNull(processor, "Processing consumer must be non-null");

            return new Debouncer<I>(scheduler, executor, debounce, timeUnit) {
                @Override
                protected void process(I input) {
                    processor.accept(input);
                }
            };
        }
    }

}
