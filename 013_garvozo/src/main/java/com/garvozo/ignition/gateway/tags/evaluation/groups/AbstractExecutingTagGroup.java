package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.DelegatePropertySet;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractExecutingTagGroup extends DelegatePropertySet implements TagGroup {

    /**
     * Counts executions and records durations in nanoseconds; getters convert to milliseconds.
     */
    protected final Timer timerMetric = new Timer();
    protected final AtomicLong lastDurationNanos = new AtomicLong();
    protected final String name;
    protected final String id;

    // high level logger for lifecycle events
    public static final String LOGGER_NAME = "tags.execution.groups";

    // The MDC key to use for the tag group name, used by MDC enabled loggers ( direct only )
    public static final String MDC_TAG_GROUP = "tagGroup";

    /**
     * Synchronized set; iterating it requires holding its lock, as run does in DirectTagGroup.
     */
    protected final Set<ExecutingTagGroupWrapper.InternalTaskHandle> tasks =
        Collections.synchronizedSet(new HashSet<>());

    /**
     * Not volatile or synchronized here; subclasses set it in startup and shutdown.
     */
    protected boolean started = false;
    protected LoggerEx logger = LoggerEx.newBuilder().build(LOGGER_NAME);
    // Low level logger for task update activities, use sparingly
    protected LoggerEx evalLogger = LoggerEx.newBuilder().build(LOGGER_NAME + ".eval");

    protected AbstractExecutingTagGroup(String id, String name) {
        super(new BasicPropertySet());
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    TagGroupMode mode;

    @Override
    public @Nullable TagGroupMode getMode() {
        return mode;
    }

    @Override
    public boolean isGroupLeased() {
        return false;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public long getExecCount() {
        return timerMetric.getCount();
    }

    @Override
    public long getLastDuration() {
        // Truncates, e.g. 1,999,999 ns reports as 1 ms.
        return TimeUnit.MILLISECONDS.convert(lastDurationNanos.get(), TimeUnit.NANOSECONDS);
    }

    @Override
    public long getMeanDuration() {
        return TimeUnit.MILLISECONDS.convert(
            ((long) timerMetric.getSnapshot().getMean()), TimeUnit.NANOSECONDS
        );
    }

    @Override
    public boolean isValid() {
        // Valid only with a property set that contains a name and after startup has run.
        return getTarget() != null && getTarget().contains(WellKnownTagProps.Name) && started;
    }

    /**
     * Slightly break encapsulation and expose task count
     */
    public int taskCount() {
        return tasks.size();
    }

    public boolean started() {
        return started;
    }

    public abstract void startup(ScheduledExecutorService grpSvc, GatewayContext context);

    public abstract void shutdown();

    /**
     * Scheduled callback handler to run a tag update loop with a slow frequency (eg, rate or more)
     */
    protected void runSlow() {
        run(ExecState.Slow);
    }

    /**
     * Scheduled callback handler to run a tag update loop with a fast frequency (eg, fast-rate or more)
     */
    protected void runFast() {
        run(ExecState.Fast);
    }

    /**
     * Run a tag update loop
     *
     * @param state identifies the frequency of looping (client-request, slow, fast)
     */
    protected abstract void run(ExecState state);

    /////////////////////////////////////////////////////////////
    //                  TAG EVALUATION SCHEDULING              //
    /////////////////////////////////////////////////////////////

    public enum ExecState {
        Slow, Fast, Request
    }

    /**
     * Register a task for execution
     *
     * @param task what gets executed
     */
    protected void addTask(ExecutingTagGroupWrapper.InternalTaskHandle task) {
        this.tasks.add(task);
    }

    /**
     * Unregister a task for execution
     *
     * @param handle identifies the task that is being unregistered
     */
    protected void removeTask(ExecutingTagGroupWrapper.InternalTaskHandle handle) {
        this.tasks.remove(handle);
    }
}
