/*
 * Base for tag actors whose value comes from evaluating an expression: initialize connects and
 * starts the expression, queues one run, then sets up a schedule, and destroy reverses this. Runs
 * are triggered by a fixed-delay future, by a tag group through scheduleTaskEvaluation, or, in
 * event-driven mode, by childInteractionUpdated, and all triggers funnel into
 * scheduleSingleExecution. execFlags, guarded by the actor's monitor, keeps at most one execution
 * queued; a request that arrives meanwhile is recorded and replayed after run finishes. Each run
 * publishes through fireValueChange, with configuration-error quality while the tag group is
 * invalid, and writes are always refused.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.BoundPropertySet;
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
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Implements a tag execution actor that produces values by evaluating an expression.
 * Child classes must implement {@link #runInternal()} which will be called either
 * on a fixed schedule, on a tag group schedule, or on-demand when a child interaction is updated.
 */
public abstract class AbstractExpressionActor extends AbstractValueGeneratingActor
        implements Runnable, GroupTask, InteractionListener, Diagnosable {

    /**
     * Completed into every write future, because this actor's value comes only from its
     * expression.
     */
    private static final QualityCode NOT_WRITEABLE =
            QualityCode.Bad_ReadOnly.derive("Tag value source does not support writing.");
    /**
     * Bit flags combined in execFlags: RUNNING while run() executes, SCHEDULED while one execution
     * is queued but not yet started.
     */
    private static int FLAG_RUNNING = 1;
    private static int FLAG_SCHEDULED = 2;

    /** Set when an execution is requested while one is already running or scheduled. **/
    private static int FLAG_REQUEST = 4;


    protected AtomicReference<Expression> expr = new AtomicReference<>();
    protected GroupTaskHandle taskHandle = null;
    protected InternalTagGroupListener tagGroupListener = null;

    /**
     * Combination of the FLAG_ bits; every shown write to it happens inside a synchronized block
     * on this actor.
     */
    private int execFlags = 0;
    private NodeContext context;
    private String tagTypeId;

    public AbstractExpressionActor(Expression expr, String tagTypeId) {
        this.expr.set(expr);
        this.tagTypeId = tagTypeId;
    }

    protected boolean isRunning() {
        return Flags.hasFlag(execFlags, FLAG_RUNNING);
    }

    protected boolean isScheduled() {
        return Flags.hasFlag(execFlags, FLAG_SCHEDULED);
    }

    /**
     * Test-and-set: it marks SCHEDULED and reports whether the flag was clear before, so only the
     * first caller wins. With flags at 0 it returns true and leaves 2; a second call returns
     * false. Callers must hold the actor's lock for this to be atomic.
     */
    protected boolean tryToSchedule() {
        boolean s = Flags.hasFlag(execFlags, FLAG_SCHEDULED);
        execFlags = Flags.setFlag(execFlags, FLAG_SCHEDULED, true);
        return !s;
    }

    @Nullable
    public NodeContext getContext() {
        return context;
    }

    public void setContext(NodeContext context) {
        this.context = context;
    }


    @Override()
    public void initialize(NodeContext context, BoundPropertySet config) {
        setContext(context);
        Expression e = expr.get();
        if (e != null) {
            try {
                // The expression connects under a system security context carrying this actor's
                // reference path, and the finally removes it so the thread-local does not leak
                // into later work on the same thread.
                SecurityContext.THREAD_LOCAL.set(SecurityContext.systemContext()
                        .addTagReferencePath(TagSystemTagReferenceLocation.actor(context, tagTypeId)));
                e.connect(context.getProviderContext().getGatewayContext(), this);
                e.startup();
            } finally {
                SecurityContext.THREAD_LOCAL.remove();
            }
            // A first evaluation is queued before the recurring schedule is built, so the tag gets
            // a value without waiting a full period or group tick.
            scheduleSingleExecution();
            setupExecutionSchedule(context, config);
        }
    }

    protected void attemptTimingConfiguration(NodeContext context, VersionedPropertySet config) {
        // The schedule is rebuilt only when the group, mode or rate changed; other edits keep the
        // current handle and listener.
        if (PropertyUtils.anyModified(
                config,
                WellKnownTagProps.TagGroup,
                WellKnownTagProps.ExecutionMode,
                WellKnownTagProps.ExecutionRate)) {
            setupExecutionSchedule(context, config);
        }
    }

    @Override
    public Object processWrite(
        NodeContext context,
        CompletableFuture<QualityCode> cf,
        SecurityContext security, Object value, Optional<SubIndex> subIndex) {
        cf.complete(NOT_WRITEABLE);
        return WRITE_HANDLED_SENTINEL;
    }

    protected abstract QualifiedValue runInternal() throws Exception;

    @Override
    public final void run() {
        try {
            NodeContext execContext = null;

            String name;
            // The context is captured and RUNNING is set under the lock, but evaluation runs
            // outside it. Callers of scheduleSingleExecution therefore block only briefly, see
            // RUNNING, and record a request instead of queuing a second run.
            synchronized (this)  {
                //Quick cancel if the actor has no context (e.g. it has been destroyed).
                if (context == null) return ;
                name = context.getPath().getItemName();

                execContext = context;
                // Plain assignment replaces all the flags, so SCHEDULED is cleared now that the
                // queued execution is the one running.
                execFlags = FLAG_RUNNING;
            }

            try (LoggerEx.MDCClosable ignored = getLogger().mdcPutClosable("tag", name)) {
                QualifiedValue v;

                try {
                    // A successful result gets a fresh timestamp. A failure becomes a null value
                    // whose expression-evaluation quality carries the exception message, or the
                    // exception's toString when the message is blank.
                    v = BasicQualifiedValue.updateTimestamp(runInternal());
                } catch (Exception e)  {
                    getLogger().debug("Error evaluating tag", e);

                    String msg = e.getMessage();
                    if (StringUtils.isBlank(msg)) msg = e.toString();
                    v = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval.derive(msg));
                }

                getLogger().tracef("Tag execution completed. Value=%s", v);

                // Mark the value bad if the tag group is invalid.
                if (tagGroupListener != null) {
                    if (!tagGroupListener.tagGroupValid()) {
                        v = tagGroupListener.setInvalidTagQuality(v);
                    }
                }
                fireValueChange(v);
            } finally {
                synchronized (this) {
                    // A request recorded during this run is honoured by queuing exactly one more
                    // execution, so several requests collapse into that single run.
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
            // Catching Throwable here keeps any failure from escaping to the thread that invoked
            // run; it is only logged.
            getLogger().error("Unexpected error executing expression/db tag.", t);
        }
    }

    protected boolean isEventDriven() {
        // Fixed-rate and tag-group modes both set taskHandle, so it is null only in event-driven
        // mode, when there is no expression, or after destroy.
        return taskHandle == null;
    }

    @Override
    public void childInteractionUpdated() {
        // Timed modes ignore child updates; only event-driven tags re-evaluate when an input
        // changes.
        if (isEventDriven()) {
            getLogger().tracef("Child interaction updated, queuing on-demand execution");
            scheduleSingleExecution();
        }
    }

    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {
        // The schedule is cancelled before the expression shuts down. getAndSet(null) makes
        // shutdown and disconnect happen at most once, and the cleared context makes any run still
        // queued return at once.
        cancelExecutionSchedule();

        Expression e = expr.getAndSet(null);
        if (e != null) {
            e.shutdown();
            e.disconnect();
        }
        setContext(null);
    }

    @Override
    public void setLeased(boolean leased) {
        if (taskHandle != null) {
            taskHandle.setLeased(leased);
        }
    }

    @Override
    public void scheduleTaskEvaluation() {
        getLogger().tracef("Scheduling due to tag group.");
        scheduleSingleExecution();
    }

    protected abstract ScheduledFuture scheduleFixedDelayExecution(@Nullable Long rate);

    protected abstract void scheduleSingleExecutionInternal();

    /**
     * Single entry point for every trigger. When idle, it marks SCHEDULED and asks the subclass to
     * queue one run; when a run is already running or queued, it only sets REQUEST, which run()
     * picks up in its finally block.
     */
    protected final void scheduleSingleExecution() {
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


    protected void cancelExecutionSchedule() {
        // Both the handle and the listener are nulled after release, so a repeated call does
        // nothing more.
        if (taskHandle != null) {
            taskHandle.cancel();
            taskHandle = null;
        }
        if (tagGroupListener != null) {
            tagGroupListener.detach();
            tagGroupListener = null;

        }
    }

    /** Configure fixed rate execution or tag-group execution. **/
    protected void setupExecutionSchedule(NodeContext context, PropertySet config) {
        //Clear existing settings.
        cancelExecutionSchedule();

        // After destroy the expression is null, so a late reconfiguration leaves the actor with no
        // schedule.
        if (expr.get() == null) return;

        // A missing mode means event-driven, which matches neither case below and leaves no
        // handle, making the actor event-driven.
        TagExecutionMode executionMode =
                config.getNonNull(WellKnownTagProps.ExecutionMode, TagExecutionMode.EventDriven);
        switch (executionMode) {
            case FixedRate:
                // The subclass's future is wrapped so it can be cancelled through the same handle
                // type as a tag-group task; the rate comes from getOrDefault and the subclass must
                // accept null, as its parameter allows.
                taskHandle = new SfTaskWrapper(scheduleFixedDelayExecution(config.getOrDefault(WellKnownTagProps.ExecutionRate)));
                break;

            case TagGroupRate:
                // A missing group name becomes the empty string, which is then registered like any
                // other name.
                String tagGroupName = StringUtils.defaultString(config.getOrDefault(WellKnownTagProps.TagGroup));

                TagGroupManager tagGroupManager = context.getProviderContext().getTagGroupManager();
                taskHandle = tagGroupManager.registerTask(tagGroupName, this);

                // attach validates the group right away, so an unknown group publishes error
                // quality immediately rather than on the first run.
                InternalTagGroupListener tagGroupListener = new InternalTagGroupListener(tagGroupManager, tagGroupName);
                tagGroupListener.attach();
                this.tagGroupListener = tagGroupListener;
                break;
        }

    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        if (tagGroupListener != null) {
            tagGroupListener.sampleDiagnostics(sample);
        }
    }

    /**
     * Watches one named tag group for this actor. Its validity check feeds run() and diagnostics,
     * and each modification or deletion re-validates the group and republishes the last value with
     * error quality when the group is gone or invalid.
     */
    private class InternalTagGroupListener implements TagGroupListener, Diagnosable {

        /**
         * Updated on attach and on notifications of the tag group.  This is used
         * for internal tracking of invalid state.
         */
        private @Nullable TagGroup tagGroup;
        private final TagGroupManager manager;
        private final String tagGroupName;

        private InternalTagGroupListener(TagGroupManager manager, String tagGroupName) {
            this.manager = manager;
            this.tagGroupName = tagGroupName;
        }

        public void attach() {
            TagGroup tagGroup = manager.addListener(tagGroupName, this);
            validate(tagGroup);
        }

        public boolean tagGroupValid() {
            return tagGroup != null && tagGroup.isValid();
        }

        private void validate(TagGroup tagGroup) {
            this.tagGroup = tagGroup;
            // It republishes lastPublished with an error quality instead of running the
            // expression; fireValueChange notifies only if the result differs from what was last
            // published.
            if (tagGroup == null || !tagGroup.isValid()) {
                //Update tag
                fireValueChange(setInvalidTagQuality(lastPublished));
            }
        }

        QualifiedValue setInvalidTagQuality(QualifiedValue value) {
            // Derives from the given value with a configuration-error quality whose text names the
            // group; for a group named Fast the text reads "Tag Group Invalid, name=Fast".
            return value.derive(QualityCode.Error_Configuration.derive("Tag Group Invalid, name=" + tagGroupName));
        }

        public void detach() {
            manager.removeListener(tagGroupName, this);
        }

        @Override
        public void onGroupModified(TagGroup group) {
            validate(group);
        }

        @Override
        public void onGroupDeleted(TagGroup group) {
            // A deleted group is handled exactly like a missing one.
            validate(null);
        }

        @Override
        public void onGroupLeaseStateChanged(TagGroup group, boolean leased) {
            // Do Nothing.
        }

        @Override
        public void requestEvaluation(TagGroup group) {
            //Ignore, execution is scheduled through GroupTask.scheduleTaskEvaluation().
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addMessage(
                    "Tag Group Valid?",
                    Boolean.toString(tagGroupValid()),
                    tagGroupValid() ? DiagnosticsSample.DiagnosticLevel.INFO : DiagnosticsSample.DiagnosticLevel.ERROR);
        }
    }

    /**
     * Adapts a ScheduledFuture to GroupTaskHandle. cancel may interrupt a run in progress, and
     * once the future is nulled further calls do nothing.
     */
    protected static class SfTaskWrapper implements GroupTaskHandle {
        ScheduledFuture<?> future;

        public SfTaskWrapper(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public void cancel() {
            if (future != null) {
                future.cancel(true);
                future = null;
            }
        }

        @Override
        public void setLeased(boolean value) {
            /* No-op */
        }
    }


}
