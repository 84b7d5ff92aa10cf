/*
 * Keeps a stable tag group under a fixed name while the group that actually executes is swapped
 * when configuration changes its mode or timing. applyConfig compares the incoming properties with
 * the current ones and shuts the running delegate down when a restart-relevant property changed.
 * It then retargets the properties, and startup builds a delegate for the configured mode and
 * moves the existing task handles into it. Task handles are inner objects, so cancel acts on
 * whichever delegate is current. Listeners hear about configuration changes, deletion and, through
 * the callback handed to each delegate, lease changes.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.DelegatePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jspecify.annotations.NonNull;

public class ExecutingTagGroupWrapper extends DelegatePropertySet implements TagGroup {

    /**
     * Set in the constructor and replaced on every startup.
     */
    private AbstractExecutingTagGroup delegate;
    private final TagGroupFactory delegateFactory;

    private final String name; // the local name of the group
    private boolean started;

    private final List<TagGroupListener> listeners = new ArrayList<>();

    public static final String LOGGER_NAME = "tags.execution.groups";
    protected LoggerEx logger = LoggerEx.newBuilder().build(LOGGER_NAME);

    public ExecutingTagGroupWrapper(String name, TagGroupFactory delegateFactory) {
        this.name = name;
        this.delegateFactory = delegateFactory;

        // A Direct delegate exists from the start so addTask works before any configuration is
        // applied; startup later moves those tasks to the configured kind.
        this.delegate = delegateFactory.createTagGroup(name, TagGroupMode.Direct, this::fireLeasedChanged);
    }

    public void applyConfig(GatewayContext context, ScheduledExecutorService svc, TagGroupConfiguration config) {
        PropertySet configProps = config.getConfig();

        // The modified set is computed against the current target, which is why both
        // setDelegateTarget calls come after it.
        Set<Property<?>> modified = PropertyUtils.getModifiedProperties(getTarget(), configProps);
        VersionedPropertySet vps = new BasicVersionedPropertySet(configProps, modified);

        // Only these properties force a rebuild. Changes to others, such as the comparison value,
        // reach the running delegate only through the retargeting below.
        boolean restart = config.isNew() || PropertyUtils.anyModified(
            vps, CommonTagGroupProperties.Mode, CommonTagGroupProperties.DrivingExpression,
            CommonTagGroupProperties.Rate, CommonTagGroupProperties.LeasedRate,
            CommonTagGroupProperties.DrivingComparison, CommonTagGroupProperties.OneShot
        );

        // After shutdown the delegate reports not started, so the check below rebuilds it for the
        // new mode.
        if (restart && started()) {
            shutdown();
        }

        setDelegateTarget(configProps);
        delegate.setDelegateTarget(configProps);

        if (!started()) {
            startup(svc, context);
        }

        // Listeners are notified on every apply, whether or not a restart happened.
        fireGroupChange();
    }

    private void startup(ScheduledExecutorService svc, GatewayContext context) {
        if (started()) {
            return;
        }

        // The mode falls back to Direct when unset.
        var mode = getNonNull(CommonTagGroupProperties.Mode, TagGroupMode.Direct);

        // Transfer tasks to a delegate of the correct config group
        var oldDelegate = delegate;
        // The new delegate is started before tasks move in, and the old one is shut down only
        // after it has been emptied.
        delegate = delegateFactory.createTagGroup(name, mode, this::fireLeasedChanged);

        delegate.setDelegateTarget(getTarget());
        delegate.startup(svc, context);

        if (oldDelegate != null && oldDelegate.taskCount() != 0) {
            List<InternalTaskHandle> migrating;

            // Copy and clear happen under the old list's lock, so a concurrent run on the old
            // delegate sees either all the tasks or none.
            synchronized (oldDelegate.tasks) {
                migrating = new ArrayList<>(oldDelegate.tasks);
                oldDelegate.tasks.clear();
            }

            migrating.forEach(delegate::addTask);
            oldDelegate.shutdown();
        }

        started = true;
    }

    /**
     * Once a delegate exists, its own started flag is used instead of this field.
     */
    public boolean started() {
        if (delegate == null) {
            return started;
        } else {
            return delegate.started();
        }
    }

    public void shutdown() {
        if (delegate != null) {
            delegate.shutdown();
        }
        started = false;
    }

    public void delete() {
        delegate.shutdown();
        started = false;
        fireGroupDeleted();
    }

    protected void run(AbstractExecutingTagGroup.ExecState state) {
        if (delegate != null) {
            delegate.run(state);
        }
    }

    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    public void addListener(TagGroupListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TagGroupListener listener) {
        listeners.remove(listener);
    }

    public void requestExecution() {
        listeners.forEach(tgl -> tgl.requestEvaluation(this));
    }

    protected void fireGroupChange() {
        listeners.forEach(tgl -> tgl.onGroupModified(this));
    }

    protected void fireGroupDeleted() {
        listeners.forEach(tgl -> tgl.onGroupDeleted(this));
    }

    /**
     * Handed to Driven delegates as their lease callback; the lease state is read from the current
     * delegate at notification time.
     */
    protected void fireLeasedChanged() {
        listeners.forEach(tgl -> tgl.onGroupLeaseStateChanged(this, isGroupLeased()));
    }

    public int taskCount() {
        if (delegate == null) {
            return 0;
        } else {
            return delegate.taskCount();
        }
    }

    @Override
    public boolean isGroupLeased() {
        return delegate != null && delegate.isGroupLeased();
    }

    @Override
    public boolean isAsync() {
        return delegate == null || delegate.isAsync();
    }

    @Override
    public long getExecCount() {
        return delegate != null ? delegate.getExecCount() : 0;
    }

    @Override
    public long getLastDuration() {
        return delegate != null ? delegate.getLastDuration() : 0;
    }

    @Override
    public long getMeanDuration() {
        return delegate != null ? delegate.getMeanDuration() : 0;
    }

    @Override
    public boolean isValid() {
        return delegate != null && delegate.isValid();
    }

    /**
     * The returned handle is what callers later use to cancel the task or set its lease flag.
     */
    public GroupTaskHandle addTask(GroupTask task) {
        InternalTaskHandle internalTask = new InternalTaskHandle(task);
        delegate.addTask(internalTask);

        return internalTask;
    }

    public String getId() {
        return delegate.getId();
    }

    @Override
    public @NonNull String getName() {
        return name;
    }

    @Override
    public TagGroupMode getMode() {
        if (delegate == null) {
            return TagGroupMode.Direct;
        } else {
            return delegate.getMode();
        }
    }

    protected class InternalTaskHandle implements GroupTaskHandle {

        /**
         * The task to execute
         */
        GroupTask task;

        /**
         * The lease status of the tags
         */
        boolean tagLeased = false;

        public InternalTaskHandle(GroupTask task) {
            this.task = task;
        }

        @Override
        public void cancel() {
            if (delegate != null) {
                delegate.removeTask(this);
            }
        }

        /**
         * Both accessors lock the handle so the flag stays consistent between the thread setting
         * it and a group run reading it.
         */
        public synchronized boolean isTagLeased() {
            return tagLeased;
        }

        @Override
        public synchronized void setLeased(boolean value) {
            tagLeased = value;
        }

        /**
         * Throwable is caught so one failing task cannot abort the loop over the group's other
         * tasks.
         */
        public void run() {
            try {
                task.scheduleTaskEvaluation();
            } catch (Throwable t) {
                logger.error(String.format("Unexpected error evaluating tag group task: %s", task), t);
            }
        }

    }

}
