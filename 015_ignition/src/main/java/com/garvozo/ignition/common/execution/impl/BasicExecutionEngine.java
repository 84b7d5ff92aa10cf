/*
 * Runs tasks on one ScheduledThreadPoolExecutor and tracks recurring ones in a two-level map from
 * owner to task name to RegisteredTask. Each register method builds a RegisteredTask and puts it
 * in the map through replace, which cancels any task that held the same owner and name. Only then
 * does it hand the task to the executor and store the returned future. A SelfScheduledTask never
 * gets a periodic future; it schedules one delayed run at a time and chains the next from the end
 * of each run. Cron schedules go to a lazily created cron4j Scheduler guarded by cronLock, and
 * shutdown stops all of these and the pool.
 */
package com.garvozo.ignition.common.execution.impl;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.SchedulingController;
import com.garvozo.ignition.common.execution.SelfSchedulingRunnable;
import com.garvozo.ignition.common.execution.TaskStats;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.Scheduler;

/**
 * An {@link ExecutionManager} running its tasks on a fixed pool of threads. Recurring tasks keep run statistics
 * ({@link #getTasks(String)}); an exception thrown by a run is logged and recorded, and the task keeps its
 * schedule. Cron schedules use a scheduler thread of their own that hands each run to the pool.
 */
public class BasicExecutionEngine implements ExecutionManager {

    private final String name;
    private final LoggerEx log;
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Owner to task name to task; unRegister drops an owner entry once its inner map is empty.
     */
    private final Map<String, Map<String, RegisteredTask>> owners = new ConcurrentHashMap<>();
    /**
     * Guards creation, use and teardown of cronScheduler, which is null until the first schedule
     * call and again after shutdown.
     */
    private final Object cronLock = new Object();
    private Scheduler cronScheduler;

    public BasicExecutionEngine(int threadCount, String name) {
        this(threadCount, name, new NamedThreadFactory(name, true));
    }

    public BasicExecutionEngine(int threadCount, String name, ThreadFactory threadFactory) {
        this.name = name;
        this.log = LogUtil.getSystemLogger("execution." + name);
        // A thread count of zero or less still yields one thread.
        this.executor = new ScheduledThreadPoolExecutor(Math.max(1, threadCount), threadFactory);
        // Cancelled futures leave the work queue at once, so replaced or unregistered tasks do not
        // stay queued until their delay expires.
        this.executor.setRemoveOnCancelPolicy(true);
    }

    public String getName() {
        return name;
    }

    /**
     * @return the owners that have recurring tasks registered
     */
    public List<String> getTaskOwners() {
        // A snapshot copy, so callers can iterate while tasks are added or removed.
        return new ArrayList<>(owners.keySet());
    }

    /**
     * @return the recurring tasks of the owner, with their statistics
     */
    public List<TaskStats> getTasks(String owner) {
        Map<String, RegisteredTask> tasks = owners.get(owner);
        // An unknown owner gives an empty, immutable list; otherwise the result is a snapshot of
        // the owner's tasks.
        return tasks == null ? List.of() : new ArrayList<>(tasks.values());
    }

    @Override
    public void register(String owner, String name, Runnable command, long rate) {
        registerWithInitialDelay(owner, name, command, rate, TimeUnit.MILLISECONDS, 0);
    }

    @Override
    public void register(String owner, String name, Runnable command, long rate, TimeUnit unit) {
        registerWithInitialDelay(owner, name, command, rate, unit, 0);
    }

    @Override
    public void registerWithInitialDelay(String owner, String name, Runnable command, long rate, long initialDelay) {
        registerWithInitialDelay(owner, name, command, rate, TimeUnit.MILLISECONDS, initialDelay);
    }

    @Override
    public void registerWithInitialDelay(String owner, String name, Runnable command, long rate, TimeUnit unit,
                                         long initialDelay) {
        // The delay is kept in milliseconds for the statistics, e.g. a rate of 2 with SECONDS is
        // stored as 2000.
        RegisteredTask task = new RegisteredTask(owner, name, command, unit.toMillis(rate));
        // The task is in the map before it has a future; if unRegister cancels it in that window,
        // setFuture sees the cancelled flag and cancels the new future.
        replace(task);
        // The executor gets the rate in the caller's unit, so the millisecond conversion above
        // affects only the statistics.
        task.setFuture(executor.scheduleWithFixedDelay(task, initialDelay, rate, unit), unit.toMillis(initialDelay));
    }

    @Override
    public void registerAtFixedRate(String owner, String name, Runnable command, long rate, TimeUnit unit) {
        registerAtFixedRateWithInitialDelay(owner, name, command, rate, unit, 0);
    }

    @Override
    public void registerAtFixedRateWithInitialDelay(String owner, String name, Runnable command, long rate,
                                                    TimeUnit unit, long initialDelay) {
        RegisteredTask task = new RegisteredTask(owner, name, command, unit.toMillis(rate));
        replace(task);
        // Fixed-rate runs of one task never overlap; a run longer than the rate pushes back the
        // next start.
        task.setFuture(executor.scheduleAtFixedRate(task, initialDelay, rate, unit), unit.toMillis(initialDelay));
    }

    @Override
    public void register(String owner, String name, SelfSchedulingRunnable command) {
        SelfScheduledTask task = new SelfScheduledTask(owner, name, command);
        replace(task);
        // The controller is attached before the first run is scheduled, so the command can call
        // requestReschedule from its first run on.
        command.setController(task);
        // getNextExecDelayMillis is read again here, after the constructor already read it for the
        // delay statistic.
        task.scheduleNext(command.getNextExecDelayMillis());
    }

    @Override
    public void unRegister(String owner, String name) {
        unRegister(owner, name, false);
    }

    /**
     * Removes the task; with mayInterruptIfRunning a run in progress is interrupted as well.
     */
    public void unRegister(String owner, String name, boolean mayInterruptIfRunning) {
        Map<String, RegisteredTask> tasks = owners.get(owner);
        if (tasks != null) {
            RegisteredTask task = tasks.remove(name);
            if (task != null) {
                task.cancel(mayInterruptIfRunning);
            }
            // Returning null from the remapping function removes the owner entry, so getTaskOwners
            // lists only owners with tasks left.
            owners.computeIfPresent(owner, (k, v) -> v.isEmpty() ? null : v);
        }
    }

    @Override
    public void unRegisterAll(String owner) {
        // Detaching the map first means later register calls for this owner build a new map that
        // is not cancelled here.
        Map<String, RegisteredTask> tasks = owners.remove(owner);
        if (tasks != null) {
            tasks.values().forEach(RegisteredTask::cancel);
        }
    }

    @Override
    public ScheduledFuture<?> executeOnce(Runnable command) {
        return executeOnce(command, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> executeOnce(Runnable command, long delay) {
        return executeOnce(command, delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> executeOnce(Runnable command, long delay, TimeUnit unit) {
        // runLogged logs an exception instead of leaving it only in the future, whose get then
        // returns normally.
        return executor.schedule(() -> runLogged(command), delay, unit);
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        // Catching inside runLogged keeps the schedule going; an exception escaping a periodic
        // executor task would stop all later runs.
        return executor.scheduleWithFixedDelay(() -> runLogged(command), initialDelay, delay, unit);
    }

    @Override
    public String schedule(String name, Runnable command, String cronPattern) {
        synchronized (cronLock) {
            if (cronScheduler == null) {
                cronScheduler = new Scheduler();
                // A daemon scheduler thread does not keep the JVM alive.
                cronScheduler.setDaemon(true);
                cronScheduler.start();
            }
            try {
                // The cron thread only submits each run, so the command runs on the pool's threads
                // like every other task.
                return cronScheduler.schedule(cronPattern, () -> executor.execute(() -> runLogged(command)));
            } catch (InvalidPatternException e) {
                // The cron4j exception becomes the IllegalArgumentException the interface
                // declares, naming the task and the pattern.
                throw new IllegalArgumentException("Invalid schedule for \"" + name + "\": " + cronPattern, e);
            }
        }
    }

    @Override
    public void unSchedule(String id) {
        synchronized (cronLock) {
            if (cronScheduler != null) {
                // Nothing to remove if no cron schedule has been made since start or the last
                // shutdown.
                cronScheduler.deschedule(id);
            }
        }
    }

    @Override
    public void shutdown() {
        // Recurring tasks are cancelled first, so their cancelled flag stops any run already taken
        // from the queue before the pool is stopped.
        owners.values().forEach(tasks -> tasks.values().forEach(RegisteredTask::cancel));
        owners.clear();
        synchronized (cronLock) {
            if (cronScheduler != null && cronScheduler.isStarted()) {
                cronScheduler.stop();
            }
            cronScheduler = null;
        }
        // shutdownNow interrupts runs in progress and drops queued one-shot tasks as well.
        executor.shutdownNow();
    }

    private void replace(RegisteredTask task) {
        RegisteredTask previous = owners.computeIfAbsent(task.owner, k -> new ConcurrentHashMap<>())
            .put(task.name, task);
        if (previous != null) {
            // The previous task is cancelled without interruption, so a run of it already in
            // progress finishes while the new task may start.
            previous.cancel();
        }
    }

    private void runLogged(Runnable command) {
        try {
            command.run();
        } catch (Throwable t) {
            // Throwable includes Errors, so those are logged here too and never reach the
            // executor.
            log.error("Error executing task.", t);
        }
    }

    /**
     * A recurring task and its statistics.
     */
    private class RegisteredTask implements Runnable, TaskStats {
        final String owner;
        final String name;
        final Runnable command;
        final StatMetric stats = new StatMetric();
        /**
         * In milliseconds; volatile like the fields below because the run thread writes them while
         * other threads read them through TaskStats.
         */
        volatile long delay;
        volatile ScheduledFuture<?> future;
        volatile Date lastRun;
        volatile long lastRunDuration;
        volatile Date nextRun;
        volatile boolean running;
        volatile Throwable problem;
        volatile int problemCount;
        /**
         * Checked at the start of run and in setFuture, so a run already taken from the queue, or
         * a future set after cancellation, does nothing.
         */
        volatile boolean cancelled;

        RegisteredTask(String owner, String name, Runnable command, long delay) {
            this.owner = owner;
            this.name = name;
            this.command = command;
            this.delay = delay;
        }

        void setFuture(ScheduledFuture<?> future, long firstDelayMillis) {
            this.future = future;
            // An estimate from now plus the initial delay; each run replaces it when it ends.
            this.nextRun = new Date(System.currentTimeMillis() + firstDelayMillis);
            if (cancelled) {
                future.cancel(false);
            }
        }

        void cancel() {
            cancel(false);
        }

        void cancel(boolean mayInterruptIfRunning) {
            // The flag is set before the future is cancelled so that a run starting at the same
            // moment returns at its first check.
            cancelled = true;
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(mayInterruptIfRunning);
            }
            nextRun = null;
        }

        @Override
        public void run() {
            // The executor may already have dequeued a cancelled task; this check skips the
            // command in that case.
            if (cancelled) {
                return;
            }
            long start = System.currentTimeMillis();
            lastRun = new Date(start);
            running = true;
            try {
                command.run();
                // A success clears the last problem, while problemCount keeps counting every
                // failure.
                problem = null;
            } catch (Throwable t) {
                problem = t;
                problemCount++;
                // Catching here keeps a periodic future alive; an escaped exception would make the
                // executor suppress all later runs.
                log.errorf("Error executing task '%s' of '%s'.", name, owner, t);
            } finally {
                running = false;
                lastRunDuration = System.currentTimeMillis() - start;
                // StatMetric receives the start time of the run.
                stats.update(start);
                // Measured from the end of the run, as fixed-delay scheduling counts; a cancel
                // during the run leaves it null.
                nextRun = cancelled ? null : new Date(System.currentTimeMillis() + delay);
            }
        }

        @Override
        public String getTaskName() {
            return name;
        }

        @Override
        public StatMetric getStatMetric() {
            return stats;
        }

        @Override
        public Date getLastRun() {
            return lastRun;
        }

        @Override
        public long getLastRunDuration() {
            return lastRunDuration;
        }

        @Override
        public Date getNextRun() {
            return nextRun;
        }

        @Override
        public long getDelay() {
            return delay;
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public Throwable getProblem() {
            return problem;
        }

        @Override
        public int getProblemCount() {
            return problemCount;
        }
    }

    /**
     * A task that decides its delay before each next run, and may ask for an earlier run.
     */
    private class SelfScheduledTask extends RegisteredTask implements SchedulingController {
        private final SelfSchedulingRunnable selfScheduling;
        /**
         * Counts scheduleNext calls; each scheduled run carries the value current when it was
         * scheduled, and only the newest may run. Guarded by this object's lock, like executing.
         */
        private long generation;
        /**
         * True from the moment a scheduled run passes its generation check until it has scheduled
         * its successor.
         */
        private boolean executing;

        SelfScheduledTask(String owner, String name, SelfSchedulingRunnable command) {
            // The first delay is read here only to fill the statistics; scheduleNext reads it
            // again.
            super(owner, name, command, command.getNextExecDelayMillis());
            this.selfScheduling = command;
        }

        synchronized void scheduleNext(long delayMillis) {
            // Returning here ends the chain, since no future is created. The isShutdown check
            // avoids the RejectedExecutionException that scheduling on a stopped pool would throw.
            if (cancelled || selfScheduling.isCanceled() || executor.isShutdown()) {
                nextRun = null;
                return;
            }
            // Negative delays are clamped, e.g. -5 becomes 0 and the run starts at once.
            delay = Math.max(0, delayMillis);
            long gen = ++generation;
            future = executor.schedule(() -> runScheduled(gen), delay, TimeUnit.MILLISECONDS);
            nextRun = new Date(System.currentTimeMillis() + delay);
        }

        private void runScheduled(long gen) {
            synchronized (this) {
                // A run from an older schedule, replaced by requestReschedule but fired anyway,
                // returns without running the command.
                if (gen != generation) {
                    return;
                }
                executing = true;
            }
            run();
        }

        @Override
        public void run() {
            super.run();
            // The next delay is read after the run and outside the lock.
            long next = selfScheduling.getNextExecDelayMillis();
            synchronized (this) {
                executing = false;
                // Clearing executing and scheduling within one locked block stops
                // requestReschedule from slipping in between and starting a second chain.
                scheduleNext(next);
            }
        }

        @Override
        public synchronized void requestReschedule(SelfSchedulingRunnable runnable) {
            if (executing) {
                // The run in progress schedules the next one when it ends.
                return;
            }
            ScheduledFuture<?> f = future;
            // cancel returning false means the planned run has already started or finished, and
            // that run schedules its own successor, so nothing is added here. A null future means
            // nothing is scheduled yet, so the task starts right away.
            if (f == null || f.cancel(false)) {
                scheduleNext(0);
            }
        }
    }
}
