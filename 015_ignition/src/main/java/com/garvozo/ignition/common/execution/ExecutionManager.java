package com.garvozo.ignition.common.execution;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs one-shot and recurring tasks on a pool of threads. Recurring tasks are registered under an owner and a name;
 * registering a task under a name that is already in use replaces the earlier task, and all tasks of an owner can
 * be removed at once. Rates and delays without a time unit are in milliseconds.
 */
public interface ExecutionManager {

    /**
     * Runs the command repeatedly, waiting {@code rate} milliseconds between the end of one run and the start of the
     * next.
     */
    void register(String owner, String name, Runnable command, long rate);

    /**
     * Runs the command repeatedly with a fixed delay of {@code rate} units between runs.
     */
    void register(String owner, String name, Runnable command, long rate, TimeUnit unit);

    /**
     * Runs a task that decides its own delay before each next run.
     */
    void register(String owner, String name, SelfSchedulingRunnable command);

    /**
     * Like {@link #register(String, String, Runnable, long)}, first running after {@code initialDelay}
     * milliseconds.
     */
    void registerWithInitialDelay(String owner, String name, Runnable command, long rate, long initialDelay);

    /**
     * Like {@link #register(String, String, Runnable, long, TimeUnit)}, first running after {@code initialDelay}
     * units.
     */
    void registerWithInitialDelay(String owner, String name, Runnable command, long rate, TimeUnit unit,
                                  long initialDelay);

    /**
     * Runs the command at a fixed rate: a run starts every {@code rate} units, however long the runs take (a late
     * run is not run twice).
     */
    void registerAtFixedRate(String owner, String name, Runnable command, long rate, TimeUnit unit);

    /**
     * Like {@link #registerAtFixedRate}, first running after {@code initialDelay} units.
     */
    void registerAtFixedRateWithInitialDelay(String owner, String name, Runnable command, long rate, TimeUnit unit,
                                             long initialDelay);

    /**
     * Stops a recurring task. A run in progress finishes.
     */
    void unRegister(String owner, String name);

    /**
     * Stops all recurring tasks of the owner.
     */
    void unRegisterAll(String owner);

    /**
     * Runs the command once, as soon as a thread is free.
     */
    ScheduledFuture<?> executeOnce(Runnable command);

    /**
     * Runs the command once after {@code delay} milliseconds.
     */
    ScheduledFuture<?> executeOnce(Runnable command, long delay);

    /**
     * Runs the command once after {@code delay} units.
     */
    ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit);

    /**
     * Runs the command repeatedly with a fixed delay between runs, until the returned future is cancelled.
     */
    ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit);

    /**
     * Runs the command on a cron schedule, e.g. "0 2 * * *" for 2 a.m. every day.
     *
     * @return the id to pass to {@link #unSchedule(String)}
     * @throws IllegalArgumentException if the pattern is not a valid cron pattern
     */
    String schedule(String name, Runnable command, String cronPattern);

    /**
     * Stops a task scheduled with {@link #schedule(String, Runnable, String)}.
     */
    void unSchedule(String id);

    /**
     * Stops all tasks and the threads.
     */
    void shutdown();
}
