/*
 * Runs a tag whose value comes from an expression, publishing each result through the inherited
 * fireValueChange. initialize connects and starts the expression, asks for one evaluation and then
 * sets up timing from the execution mode: event driven (re-run when a child interaction changes),
 * fixed rate (a future from the subclass, wrapped in SfTaskWrapper) or tag group rate (a task
 * registered with the TagGroupManager plus a listener that tracks whether the group is valid).
 * Every evaluation request goes through scheduleSingleExecution, which uses execFlags under the
 * object's lock so that requests arriving while a run is scheduled or in progress collapse into
 * one follow-up run. destroy cancels the timing, shuts the expression down and clears the context,
 * so a run that was already queued returns without evaluating.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagExecutionMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTask;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTaskHandle;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupListener;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractExpressionActor extends AbstractValueGeneratingActor implements Runnable, GroupTask, InteractionListener, Diagnosable {
    /**
     * Every write request is completed with this quality.
     */
    private static final QualityCode NOT_WRITEABLE = QualityCode.Bad_ReadOnly.derive("Tag value source does not support writing.");
    /**
     * Bit flags combined in execFlags: RUNNING while run() is evaluating, SCHEDULED once a single
     * execution has been handed to scheduleSingleExecutionInternal, and REQUEST when another
     * evaluation was asked for while one was scheduled or running.
     */
    private static int FLAG_RUNNING = 1;
    private static int FLAG_SCHEDULED = 2;
    private static int FLAG_REQUEST = 4;

    /**
     * Read and written under this object's lock in run() and scheduleSingleExecution.
     */
    private int execFlags = 0;
    /**
     * destroy swaps this to null, so the expression is shut down and disconnected at most once,
     * and configureExecutionTiming sets up no timer after that.
     */
    protected AtomicReference<Expression> expr = new AtomicReference<Expression>();
    /**
     * Stays null in event-driven mode; isEventDriven relies on that.
     */
    protected GroupTaskHandle taskHandle = null;
    protected InternalTagGroupListener tagGroupListener = null;
    private NodeContext context;

    public AbstractExpressionActor(Expression expr) {
        this.expr.set(expr);
    }

    protected boolean isRunning() {
        return Flags.hasFlag(execFlags, FLAG_RUNNING);
    }

    protected boolean isScheduled() {
        return Flags.hasFlag(execFlags, FLAG_SCHEDULED);
    }

    /**
     * The caller must hold the lock. Sets SCHEDULED and returns true only if it was clear: flags 0
     * become 2 and it returns true, while flags 2 stay 2 and it returns false.
     */
    protected boolean tryToSchedule() {
        boolean wasScheduled = Flags.hasFlag(execFlags, FLAG_SCHEDULED);
        execFlags = Flags.setFlag(execFlags, FLAG_SCHEDULED, true);
        return !wasScheduled;
    }


    public NodeContext getContext() {
        return context;
    }

    public void setContext(NodeContext context) {
        this.context = context;
    }

    @Override
    public void initialize(NodeContext context, PropertySet config) {
        // The context is set before anything is scheduled because run() returns at once while it
        // is null.
        setContext(context);
        Expression e = expr.get();
        if (e != null) {
            // Passing this as the listener is what lets the expression call
            // childInteractionUpdated.
            e.connect(context.getProviderContext().getGatewayContext(), this);
            e.startup();
            // One evaluation is requested in every mode, so the tag gets a first value without
            // waiting for a timer or a group tick.
            scheduleSingleExecution();

            // setup tag group listener and create task
            configureExecutionTiming(context, config);
        }
    }

    protected void attemptTimingConfiguration(NodeContext context, VersionedPropertySet config) {
        // Timers and group registrations are rebuilt only when one of these three properties
        // changed, not on unrelated edits.
        if (PropertyUtils.anyModified(config,
                WellKnownTagProps.TagGroup,
                WellKnownTagProps.ExecutionMode,
                WellKnownTagProps.ExecutionRate)) {
            configureExecutionTiming(context, config);
        }
    }

    @Override
    public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        // Writes are never applied; the future is completed at once and the sentinel is returned.
        cf.complete(NOT_WRITEABLE);
        return WRITE_HANDLED_SENTINEL;
    }

    /**
     * Any exception thrown here is turned by run() into a null value with expression-evaluation
     * error quality.
     */
    protected abstract QualifiedValue runInternal() throws Exception;

    /**
     * This method should not be called from outside the class, should have private scope
     */
    @Override
    public final void run() {
        try {
            NodeContext execContext = null;
            String name;
            // The context is copied under the lock; null means the actor was destroyed or never
            // initialized. Assigning FLAG_RUNNING outright also clears SCHEDULED and REQUEST,
            // because requests made before this point are served by this run.
            synchronized (this) {
                if (context == null) {
                    return;
                }
                name = context.getPath().getItemName();
                execContext = context;
                execFlags = FLAG_RUNNING;
            }
            // Log lines written during the evaluation carry the tag's item name under the key
            // "tag".
            try (LoggerEx.MDCClosable ignored = getLogger().mdcPutClosable("tag", name)) {
                QualifiedValue v;
                try {
                    v = runInternal();
                    v = BasicQualifiedValue.updateTimestamp(v);
                } catch (Exception e) {
                    getLogger().debug("Error evaluating tag", e);
                    String msg = e.getMessage();
                    // Falls back to toString when the message is blank, so an exception without a
                    // message still reports its class name.
                    if (StringUtils.isBlank(msg)) {
                        msg = e.toString();
                    }
                    v = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive(msg));
                }

                getLogger().tracef("Tag execution completed. Value=%s", v);

                // If the tag group is not valid, mark the value with a configuration error quality
                if (tagGroupListener != null && !tagGroupListener.tagGroupValid()) {
                    v = tagGroupListener.setInvalidTagQuality(v);
                }

                fireValueChange(v);
            } finally {
                // If a request arrived during the run, exactly one follow-up is scheduled and the
                // flags are left at SCHEDULED only, so further requests just set REQUEST again;
                // otherwise the flags return to idle (0).
                synchronized (this) {
                    if (Flags.hasFlag(execFlags, FLAG_REQUEST)) {
                        getLogger().debugf("Scheduling outstanding execution request.");
                        scheduleSingleExecutionInternal();
                        execFlags = FLAG_SCHEDULED;
                    } else {
                        execFlags = 0;
                    }
                }
            }
        } catch (Throwable t) {
            // Failures outside the evaluation itself, such as in publishing, are logged here
            // rather than thrown out of run().
            getLogger().error("Unexpected error executing expression/db tag.", t);
        }
    }

    /**
     * Returns true if no task has been assigned - i.e.
     * we aren't on a timed tag-group with a fixed rate,
     * or on a tag group.
     * <p>
     * In other words - evaluation is currently event
     * driven.
     */
    protected boolean isEventDriven() {
        return taskHandle == null;
    }

    /**
     * Called when one of my interaction children has changed. This is another
     * possible execution-trigger
     */
    @Override
    public void childInteractionUpdated() {
        /*
         * If there is no task (taskHandle is null) then evaluation is event driven, so re-evaluate myself
         */
        if (isEventDriven()) {
            getLogger().tracef("Child interaction updated, queuing on-demand execution");
            scheduleSingleExecution();
        }
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // Timing is cancelled before the expression is taken, and the context is cleared last so
        // any run still queued returns early.
        cancelTask();
        Expression e = expr.getAndSet(null);
        if (e != null) {
            e.shutdown();
            e.disconnect();
        }
        setContext(null);
    }

    @Override
    public void setLeased(boolean leased) {
        // Does nothing in event-driven mode, and SfTaskWrapper ignores the lease state.
        if (taskHandle != null) {
            taskHandle.setLeased(leased);
        }
    }

    @Override
    public void scheduleTaskEvaluation() {
        // Called through GroupTask by the tag group, and goes through the same coalescing as every
        // other request.
        getLogger().tracef("Scheduling due to tag group.");
        scheduleSingleExecution();
    }

    /**
     * Implemented by the subclass for fixed-rate mode; the rate may be null when the property is
     * unset, and the returned future is cancelled through SfTaskWrapper.
     */
    protected abstract ScheduledFuture scheduleFixedDelayExecution(@Nullable Long rate);

    /**
     * Internal scheduling of a one-time execution at the next available moment.
     */
    protected abstract void scheduleSingleExecutionInternal();

    /**
     * Requests a one-time execution. If this tag is currently executing or already scheduled, a flag is set
     * requesting another execution.
     */
    protected final void scheduleSingleExecution() {
        // Worked trace: when idle (0) it schedules and the flags become 2; a second call gives 6
        // with no new schedule; run() sets 1; a call during the run gives 5; the finally block in
        // run() sees REQUEST, schedules again and leaves 2.
        synchronized (this) {
            if (!isRunning() && tryToSchedule()) {
                getLogger().tracef("Scheduling execution.");
                scheduleSingleExecutionInternal();
            } else {
                getLogger().tracef("Flagging request for future execution.");
                execFlags = Flags.setFlag(execFlags, FLAG_REQUEST, true);
            }
        }
    }

    /**
     * Clears both references, so isEventDriven is true afterwards and the listener is removed from
     * the manager.
     */
    protected void cancelTask() {
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }

        if (tagGroupListener != null) {
            tagGroupListener.detach();
            tagGroupListener = null;
        }
    }

    protected void configureExecutionTiming(NodeContext context, PropertySet config) {
        // Cancel any old timer
        cancelTask();

        if (expr.get() != null) {
            // Configure new timer
            TagExecutionMode executionMode = config.getNonNull(WellKnownTagProps.ExecutionMode, TagExecutionMode.EventDriven);
            switch (executionMode) {
                case EventDriven:
                    break;
                case FixedRate:
                    taskHandle = new SfTaskWrapper(scheduleFixedDelayExecution(config.getOrDefault(WellKnownTagProps.ExecutionRate)));
                    break;
                case TagGroupRate:
                    // A missing group name becomes an empty string before registration.
                    String tagGroupName = StringUtils.defaultString(config.getOrDefault(WellKnownTagProps.TagGroup));
                    TagGroupManager tagGroupManager = context.getProviderContext().getTagGroupManager();
                    taskHandle = tagGroupManager.registerTask(tagGroupName, this);
                    InternalTagGroupListener tagGroupListener = new InternalTagGroupListener(tagGroupManager, tagGroupName);
                    // attach validates the group at once and may publish a configuration-error
                    // value before the field below is assigned.
                    tagGroupListener.attach();
                    this.tagGroupListener = tagGroupListener;
                    break;
            }
        }
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        // Only tag-group mode has diagnostics to add.
        if (tagGroupListener != null) {
            tagGroupListener.sampleDiagnostics(sample);
        }
    }

    /**
     * Keeps the latest TagGroup seen from attach, modify or delete events; whenever the group is
     * missing or invalid it republishes the last published value with a configuration-error
     * quality.
     */
    private class InternalTagGroupListener implements TagGroupListener, Diagnosable {
        @Nullable
        private TagGroup tagGroup;
        private final TagGroupManager manager;
        private final String tagGroupName;

        private InternalTagGroupListener(TagGroupManager manager, String tagGroupName) {
            this.manager = manager;
            this.tagGroupName = tagGroupName;
        }

        public void attach() {
            TagGroup tagGroup = manager.addListener(tagGroupName, this);

            // A null group from the manager is treated the same as an invalid one.
            validate(tagGroup);
        }

        public boolean tagGroupValid() {
            return tagGroup != null && tagGroup.isValid();
        }

        private void validate(TagGroup tagGroup) {
            this.tagGroup = tagGroup;
            if (tagGroup == null || !tagGroup.isValid()) {
                fireValueChange(setInvalidTagQuality(lastPublished));
            }
        }

        QualifiedValue setInvalidTagQuality(QualifiedValue value) {
            // For a group named "Fast" the quality message reads "Tag Group Invalid, name=Fast".
            return value.derive(QualityCode.Error_Configuration.derive("Tag Group Invalid, name=" + tagGroupName));
        }

        public void detach() {
            manager.removeListener(tagGroupName, this);
        }

        @Override
        public void requestEvaluation(TagGroup group) {
            //Unused
        }

        @Override
        public void onGroupModified(TagGroup group) {
            validate(group);
        }

        @Override
        public void onGroupDeleted(TagGroup group) {
            // With the group stored as null, tagGroupValid returns false from then on.
            validate(null);
        }

        @Override
        public void onGroupLeaseStateChanged(TagGroup group, boolean leased) {
            //Unused
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            // Reported at ERROR level when the group is invalid and at INFO level otherwise.
            sample.addMessage("Tag Group Valid?", Boolean.toString(tagGroupValid()),
                    tagGroupValid() ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.ERROR);
        }
    }

    /**
     * Adapts the ScheduledFuture used in fixed-rate mode to GroupTaskHandle.
     */
    protected static class SfTaskWrapper implements GroupTaskHandle {
        ScheduledFuture<?> future;


        public SfTaskWrapper(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public void cancel() {
            // A null future is allowed, and clearing it makes a repeated cancel do nothing;
            // cancel(true) may interrupt a run that is in progress.
            if (future != null) {
                future.cancel(true);
                future = null;
            }
        }

        @Override
        public void setLeased(boolean value) {
            // unused
        }
    }

}
