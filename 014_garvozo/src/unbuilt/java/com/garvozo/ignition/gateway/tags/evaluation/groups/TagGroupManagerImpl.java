/*
 * Keeps the tag groups of one tag provider and runs them. `register` creates or updates a group by
 * its lower-cased name, swaps in its configuration and starts it. `startup` puts slow and fast
 * evaluations on one scheduled thread shared by all groups, and `run` hands each evaluation to the
 * group's registered tasks. Driven groups also watch an expression, and its result sets
 * `isLeased`, which decides which of the two schedules runs tasks and triggers lease
 * notifications. The `groups` map, the `groupListeners` map and the executor in `grpSvc` are
 * shared by every group; once `shutdown` clears `grpSvc`, later starts only log a warning.
 */
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.codahale.metrics.Timer;
import com.google.common.collect.Maps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.DelegatePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.ScanClassComparison;
import com.garvozo.ignition.common.tags.config.CommonTagGroupProperties;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.TagGroupMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.config.storage.TagStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.MDC;

public class TagGroupManagerImpl implements TagGroupManager {
    /**
     * MDC key that tags log lines with "provider/group" while registering, deleting, running or
     * reacting to driving-expression updates.
     */
    public static final String MDC_TAG_GROUP = "tagGroup";
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.groups");
    /**
     * Used by run, startup and shutdown messages; registration and driving-expression messages go
     * to logger instead.
     */
    private static final LoggerEx evalLogger = LoggerEx.newBuilder().build("tags.execution.groups.eval");

    private final TagProviderImpl provider;
    /**
     * Keyed by lower-cased name, so lookups ignore case while each group keeps the spelling it was
     * created with. Entries can exist for groups that only have tasks and no configuration (see
     * registerTask), which is why the listing methods filter on isValid.
     */
    private final Map<String, ExecutingTagGroup> groups = Maps.newConcurrentMap();

    /**
     * Listeners may be registered before their group exists. The copy-on-write lists let the fire
     * methods iterate without locking while listeners are added or removed.
     */
    private final Map<String, List<TagGroupListener>> groupListeners = Maps.newConcurrentMap();
    /**
     * One parser instance shared by the startup of every group.
     */
    private ELParserHarness parseHarness = new ELParserHarness();
    /**
     * Single scheduler thread for all groups, so a slow task delays every other group's scheduled
     * runs. Set to null by shutdown.
     */
    AtomicReference<ScheduledExecutorService> grpSvc = new AtomicReference<>();

    public TagGroupManagerImpl(TagProviderImpl provider) {
        this.provider = provider;
        grpSvc.set(Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "tag-group-manager")));
    }

    public void shutdown() {
        // getAndSet(null) makes a second shutdown call do nothing, and a later group startup finds
        // no executor and returns without scheduling.
        ScheduledExecutorService svc = grpSvc.getAndSet(null);
        if (svc != null) {
            svc.shutdown();
        }
    }

    protected TagStorageManager getStorageManager() {
        return provider.getStorageManager();
    }

    /**
     * A list of the currently registered, valid groups, encapsulated in configuration objects.
     *
     * @return a list of group configurations.
     */
    public List<TagGroupConfiguration> getGroupConfigurations() {
        // Only valid groups are listed: those with a Name property that are started. Task-only and
        // stopped groups are left out.
        return groups.values().stream()
                .filter(TagGroup::isValid)
                .map(tg -> new TagGroupConfiguration(tg.getTarget(), false))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public List<String> getGroupNames() {
        return groups.values().stream()
                .filter(ExecutingTagGroup::isValid)
                .map(ExecutingTagGroup::getName)
                .collect(Collectors.toList());
    }

    public int getGroupCount() {
        // Counts every entry, including task-only and stopped groups that the name and
        // configuration lists skip.
        return groups.size();
    }

    public TagGroup get(String name) {
        // A null name lower-cases to null, which the concurrent map rejects with a
        // NullPointerException.
        return groups.get(StringUtils.lowerCase(name));
    }

    @Override
    public TagGroup addListener(String groupName, TagGroupListener listener) {
        // The listener is kept even when no such group exists, so it will be notified once a group
        // of that name is registered. Locked against removeListener so an add cannot land in a
        // list that is being dropped.
        synchronized (groupListeners) {
            groupListeners.computeIfAbsent(StringUtils.lowerCase(groupName), k -> new CopyOnWriteArrayList<>()).add(listener);
        }
        ExecutingTagGroup group;
        synchronized (groups) {
            ExecutingTagGroup g = groups.get(StringUtils.lowerCase(groupName));
            // Returns the group only when it exists and is started; otherwise null.
            group = (g != null && g.started()) ? g : null;
        }
        return group;
    }

    @Override
    public TagGroup removeListener(String groupName, TagGroupListener listener) {
        synchronized (groupListeners) {
            String key = StringUtils.lowerCase(groupName);
            List<TagGroupListener> listeners = groupListeners.get(key);
            if (listeners != null) {
                listeners.remove(listener);
                // Empty lists are removed so unused names do not stay in the map.
                if (listeners.isEmpty()) {
                    groupListeners.remove(key);
                }
            }
        }
        TagGroup group;
        synchronized (groups) {
            // Unlike addListener, returns the group whether or not it is started.
            group = groups.get(StringUtils.lowerCase(groupName));
        }
        return group;
    }

    /**
     * Request evaluation of this group in a synchronous manner.
     *
     * @param name the name of the group to be evaluated.
     */
    @Override
    public void requestExecution(String name) {
        // Runs on the caller's thread. Request state bypasses both the driven lease check and the
        // per-task lease filter, so every task runs. Listeners are notified only when the group
        // exists.
        String key = StringUtils.lowerCase(name);
        ExecutingTagGroup grp = groups.get(key);
        List<TagGroupListener> l = groupListeners.get(key);
        if (grp != null) {
            grp.run(ExecState.Request);
            if (l != null) {
                l.forEach(tgl -> tgl.requestEvaluation(grp));
            }
        }
    }

    /**
     * Each fire method looks up listeners by lower-cased name and calls them on the caller's
     * thread.
     */
    protected void fireGroupChange(String name, TagGroup group) {
        List<TagGroupListener> l = groupListeners.get(StringUtils.lowerCase(name));
        if (l != null) {
            l.forEach(tgl -> tgl.onGroupModified(group));
        }
    }

    protected void fireLeasedChanged(String name, TagGroup group, boolean leased) {
        List<TagGroupListener> l = groupListeners.get(StringUtils.lowerCase(name));
        if (l != null) {
            l.forEach(tgl -> tgl.onGroupLeaseStateChanged(group, leased));
        }
    }

    protected void fireGroupDeleted(String name, TagGroup group) {
        List<TagGroupListener> l = groupListeners.get(StringUtils.lowerCase(name));
        if (l != null) {
            l.forEach(tgl -> tgl.onGroupDeleted(group));
        }
    }

    protected ExecutingTagGroup getOrCreateExecutingGroup(String name) {
        String key = StringUtils.lowerCase(name);
        ExecutingTagGroup group;
        // Synchronized so two concurrent callers for the same name share one instance. A new group
        // has an empty target and is not started, so it stays invalid until it is registered.
        synchronized (groups) {
            ExecutingTagGroup g = groups.get(key);
            if (g == null) {
                g = new ExecutingTagGroup(name);
                groups.put(key, g);
            }
            group = g;
        }
        return group;
    }

    public void register(TagGroupConfiguration config) {
        String oldName = config.getOriginalName();
        String newName = config.getName();

        if (StringUtils.isBlank(newName)) {
            throw new IllegalArgumentException("Tag group configuration does not have a valid name.");
        }
        // The comparison ignores case, so a rename that only changes case keeps the same group.
        // Any other rename fully deletes the old group, including its stored configuration, before
        // the new name is set up.
        if (!StringUtils.equalsIgnoreCase(oldName, newName)) {
            // name has changed, remove the existing group
            logger.debugf("Tag group name has changed from %s -> %s", oldName, newName);
            delete(oldName);
        }
        try (MDC.MDCCloseable c = MDC.putCloseable(MDC_TAG_GROUP, String.format("%s/%s", provider.getName(), newName))) {
            ExecutingTagGroup g = getOrCreateExecutingGroup(newName);

            PropertySet configProps = config.getConfig();

            // Must be computed against the old target before setDelegateTarget replaces it;
            // otherwise nothing would show as modified.
            Set<Property<?>> modified = PropertyUtils.getModifiedProperties(g.getTarget(), configProps);
            VersionedPropertySet vps = new BasicVersionedPropertySet(configProps, modified);

            // certain changes will cause us to restart (if executing) to pick up the value change.
            boolean restart = config.isNew() || PropertyUtils.anyModified(vps,
                    CommonTagGroupProperties.Mode,
                    CommonTagGroupProperties.DrivingExpression,
                    CommonTagGroupProperties.Rate,
                    CommonTagGroupProperties.LeasedRate,
                    CommonTagGroupProperties.DrivingComparison,
                    CommonTagGroupProperties.OneShot
            );
            // Only a new configuration or a change to these six properties restarts a running
            // group. Other edits just swap the target while the existing schedules keep their
            // rates; for example, a new comparison value is picked up on the next evaluation
            // because isDriven reads it through getOrDefault.
            if (restart && g.started()) {
                g.shutdown();
            }

            // if we were supposed to be running before, make sure we start back up

            g.setDelegateTarget(configProps);
            // Starts groups that were never started, were just shut down for a restart, or were
            // stopped earlier.
            if (!g.started()) {
                g.startup();
            }

            fireGroupChange(g.getName(), g);

            logger.debugf("Registered tag group: %s", config);
            // A storage failure is only logged; the in-memory group stays registered and running.
            try {
                getStorageManager().saveTagGroups(Arrays.asList(config));
            } catch (Exception e) {
                logger.errorf("Error storing tag group configuration '%s'", newName, e);
            }
        }
    }

    /**
     * Returns Good on success, Bad_NotFound when no entry exists, and Error_Exception carrying the
     * message if shutdown, a listener or storage throws.
     */
    public QualityCode delete(String group) {
        logger.debugf("Removing tag group: %s", group);
        ExecutingTagGroup g;
        synchronized (groups) {
            String groupName = StringUtils.lowerCase(group);
            g = groups.get(groupName);
        }
        if (g != null) {
            try {
                try (MDC.MDCCloseable c = MDC.putCloseable(MDC_TAG_GROUP, g.getId())) {
                    g.shutdown();
                    fireGroupDeleted(group, g);
                    // Called after shutdown, so isValid is already false. The entry is removed
                    // only if no tasks remain; otherwise it stays as a stopped, task-only group.
                    maybeRemoveGroup(g);

                    // Uses the name exactly as passed, not the lower-cased key.
                    getStorageManager().deleteTagGroups(Collections.singletonList(group));
                    return QualityCode.Good;
                }
            } catch (Exception e) {
                logger.errorf("Error deleting tag group '%s'", group, e);
                return QualityCode.Error_Exception.derive(e.getMessage());
            }
        } else {
            return QualityCode.Bad_NotFound;
        }
    }

    private void maybeRemoveGroup(ExecutingTagGroup group) {
        if (group == null) {
            return;
        }
        synchronized (groups) {
            // Removal needs both no tasks and an invalid group. Together with removeTask, this
            // means a task-only group disappears when its last task cancels, while a deleted
            // configured group lingers until its tasks are gone.
            if (group.taskCount() == 0 && !group.isValid()) {
                groups.remove(StringUtils.lowerCase(group.name));
            }
        }
    }

    protected void registerGroupNamesForTags() {
    }

    @Override
    public GroupTaskHandle registerTask(String groupName, GroupTask task) {
        // An unknown name creates an unconfigured, unstarted group; its tasks then run only
        // through requestExecution until the group is registered.
        return getOrCreateExecutingGroup(groupName).addTask(task);
    }

    /**
     * Slow comes from the regular-rate schedule, Fast from the leased-rate schedule or an
     * immediate driven run, and Request from requestExecution.
     */
    protected static enum ExecState {
        Slow, Fast, Request;
    }
    /**
     * An executing tag group, which can be deployed as part of a tag. There are effectively two kinds
     * of execution represented in this type; a configured group, or a group deployed by one or more tags.
     * In the former, scheduled execution is enabled, provided by the configuration parameters. Nearly all
     * of the configuration parameters are delegated to the config object provided. In the latter, a series
     * of callbacks are registered.
     * Groups can be driven or leased. Driven groups run an expression and either execute or don't depending
     * on the results of that expression. Leased groups run at a slow pace until a request comes that
     * requires the group to run at a faster pace.
     * Conceptually, this represents an actual running instance of the group.
     */
    protected class ExecutingTagGroup extends DelegatePropertySet implements
            TagGroup,
            InteractionListener {
        /**
         * Times every run call, including driven runs that return early, so the exec count also
         * includes skipped evaluations.
         */
        private final Timer timerMetric = new Timer();
        /**
         * Raw nanoseconds of the latest run; getLastDuration converts this to milliseconds on
         * read.
         */
        private final AtomicLong lastDurationNanos = new AtomicLong();
        /**
         * Set only in Driven mode with a non-blank expression. When it is null,
         * evaluateDrivenExpression treats the value as BAD.
         */
        Expression drivingExpression = null;
        /**
         * Updated only in isDriven after a value passes the null, quality and numeric checks, so
         * rejected values never replace it.
         */
        QualifiedValue lastDrivingValue = null; // used to detect "any change" of the driving value

        // reflects 'leased/etc' state exposed externally.
        volatile boolean isLeased = false;

        /**
         * run holds this set's lock for its whole loop, so adding or removing a task from another
         * thread waits for the current evaluation to finish.
         */
        final Set<InternalTaskHandle> tasks;
        TagGroupMode mode;
        final String name;
        final String id;
        /**
         * Null whenever not scheduled; when both futures are null, isAsync reports true.
         */
        ScheduledFuture<?> slowFuture = null;
        ScheduledFuture<?> fastFuture = null;
        /**
         * Set true only at the end of startup, so a startup that finds no executor leaves the
         * group not started.
         */
        private boolean started = false;

        {
            tasks = Collections.synchronizedSet(new HashSet<>());
        }

        public ExecutingTagGroup(String name) {
            // The target starts empty until register supplies the configuration through
            // setDelegateTarget.
            super(new BasicPropertySet());
            this.name = name;
            this.mode = null;
            this.id = String.format("%s/%s", provider.getName(), name);
        }

        public String getId() {
            return id;
        }

        @Override
        @NotNull
        public String getName() {
            return name;
        }

        @Override
        public boolean isValid() {
            return getTarget() != null && getTarget().contains(WellKnownTagProps.Name) && started;
        }

        @Override
        @Nullable
        public TagGroupMode getMode() {
            return mode;
        }

        @Override
        public long getExecCount() {
            return timerMetric.getCount();
        }

        @Override
        public long getLastDuration() {
            // The conversion truncates, so 1,999,999 ns is reported as 1 ms.
            return TimeUnit.MILLISECONDS.convert(lastDurationNanos.get(), TimeUnit.NANOSECONDS);
        }

        @Override
        public long getMeanDuration() {
            // The mean comes from the timer's snapshot, is cast to whole nanoseconds and then
            // truncated to milliseconds.
            return TimeUnit.MILLISECONDS.convert((long) timerMetric.getSnapshot().getMean(), TimeUnit.NANOSECONDS);
        }

        public int taskCount() {
            return tasks.size();
        }

        public boolean started() {
            return started;
        }

        /**
         * Determine the actual rate and provide that to the monitor for evaluation.
         * This handle driven conditions where we were simply watching for a transition
         * from one state to another.
         */
        public void startup() {
            // The mode is read fresh from the current target on each startup, so a restart picks
            // up a changed mode.
            mode = getOrDefault(CommonTagGroupProperties.Mode);

            int rateMS = getRate();
            int leasedRateMS = getLeasedRate();

            // resolve any rate overrides due to configuration. if the group is one shot or the value comp
            // is a transition (any change), then use no rate.
            if (mode == TagGroupMode.Driven) {
                String drivingExpr = getOrDefault(CommonTagGroupProperties.DrivingExpression);
                logger.tracef("[%s] Parsing expression: %s", getName(), drivingExpr);
                try {
                    if (!StringUtils.isBlank(drivingExpr)) {
                        // A parse or start failure is logged, and the group is still scheduled
                        // below with its configured rates.
                        drivingExpression = parseHarness.parse(drivingExpr, TagReferenceBinder.newSubcribedBinder(new BasicTagPath(provider.getName()), provider.getGatewayContext().getExpressionFunctionFactory()));
                        drivingExpression.connect(provider.getGatewayContext(), this);
                        drivingExpression.startup();
                        // No futures are scheduled yet at this point, so isAsync() is true and a
                        // true initial value runs the tasks at once and marks the group leased.
                        evaluateDrivenExpression();
                    }
                } catch (Exception e) {
                    logger.error(String.format("Tag group '%s': Error parsing driving expression.", getName()), e);
                }

                boolean scanOver = getOrDefault(CommonTagGroupProperties.OneShot);
                // OneShot or an Any_Change comparison zeroes both rates, so nothing is scheduled
                // and the group runs only on expression updates or requests. Example: Any_Change
                // with a rate of 1000 ms still schedules neither run.
                if (scanOver || ScanClassComparison.Any_Change == getNonNull(CommonTagGroupProperties.DrivingComparison, ScanClassComparison.Equal)) {
                    rateMS = 0;
                    leasedRateMS = 0;
                }
            }

            // Cancelling first means that calling startup again replaces the schedule instead of
            // adding a second one.
            if (slowFuture != null) {
                slowFuture.cancel(true);
            }
            ScheduledExecutorService svc = grpSvc.get();
            if (svc == null) {
                logger.warnf("Group %s cannot start, execution service has been shut down.", name);
                return;
            }
            if (rateMS > 0) {
                // Fixed delay means the next run starts rateMS after the previous one ends. Both
                // schedules begin after 50 ms, and a rate of zero or less schedules nothing.
                slowFuture = svc.scheduleWithFixedDelay(this::runSlow, 50L, rateMS, TimeUnit.MILLISECONDS);
            }

            if (fastFuture != null) {
                fastFuture.cancel(true);
            }
            // The fast schedule exists only for Driven and Leased groups; for any other mode the
            // logged fast rate is reported as 0.
            if ((mode == TagGroupMode.Driven || mode == TagGroupMode.Leased) && leasedRateMS > 0) {
                fastFuture = svc.scheduleWithFixedDelay(this::runFast, 50L, leasedRateMS, TimeUnit.MILLISECONDS);
            } else {
                leasedRateMS = 0;
            }
            started = true;
            evalLogger.debugf("Starting group, rate=%d ms, fast rate=%d ms, mode=%s", rateMS, leasedRateMS, mode);
        }

        public void shutdown() {
            // Disconnecting stops further childInteractionUpdated callbacks. cancel(true) may
            // interrupt a run that is in progress. The tasks and isLeased are kept.
            if (drivingExpression != null) {
                drivingExpression.disconnect();
                drivingExpression.shutdown();
                drivingExpression = null;
            }
            if (slowFuture != null) {
                slowFuture.cancel(true);
                slowFuture = null;
            }
            if (fastFuture != null) {
                fastFuture.cancel(true);
                fastFuture = null;
            }
            started = false;
            evalLogger.debug("Stopping group");
        }

        /**
         * Perform a "slow", or regular scheduled evaluation of the group
         */
        protected void runSlow() {
            run(ExecState.Slow);
        }

        /**
         * Perform a "fast", more frequent evaluation of the group.
         */
        protected void runFast() {
            run(ExecState.Fast);
        }

        protected void run(ExecState state) {
            Timer.Context timerContext = timerMetric.time();
            int taskCount = 0;
            try (MDC.MDCCloseable ignored = MDC.putCloseable(MDC_TAG_GROUP, getId())) {
                try {
                    evalLogger.tracef("Starting evaluation, state=%s", state);
                    // driven groups only execute at the rate matching their current leased state.
                    if (mode == TagGroupMode.Driven) {
                        // The driven gate: when isLeased is true, slow ticks return early and fast
                        // ticks run; when it is false, the opposite. Request is never gated.
                        if ((state == ExecState.Slow && isLeased) || (state == ExecState.Fast && !isLeased)) {
                            evalLogger.tracef("Exec=%s, leased state=%s, avoiding executing.", state, isLeased);
                            return;
                        }
                    }

                    synchronized (tasks) {
                        taskCount = tasks.size();
                        for (InternalTaskHandle t : tasks) {
                            // In Leased mode, a task runs on fast ticks only if its tag is leased
                            // and on slow ticks only if it is not. In every other mode, or for a
                            // Request, all tasks run.
                            if (state != ExecState.Request
                                    && mode == TagGroupMode.Leased
                                    && t.isTagLeased() != (state == ExecState.Fast)) {
                                continue;
                            }
                            t.run();
                        }
                    }
                } catch (Exception e) {
                    // Errors thrown by a task are already caught in InternalTaskHandle.run, so
                    // this catch covers other failures in the loop.
                    evalLogger.error("Unexpected error evaluating tag group.", e);
                } finally {
                    // Runs even on the early driven return, so skipped runs still record a
                    // duration.
                    lastDurationNanos.set(timerContext.stop());
                    evalLogger.tracef("task count = %s, execution duration = %sns", taskCount, lastDurationNanos.get());
                }
            }
        }

        @Override
        public boolean isGroupLeased() {
            return isLeased;
        }

        /**
         * This is the interaction listener for event-driven expressions. Note that for
         * a basic comparison we should prevent nulls and similar conditions.
         */
        @Override
        public void childInteractionUpdated() {
            // Called by the driving expression, which was connected with this group as its
            // listener, whenever its inputs change; it runs on whatever thread delivers that
            // update.
            try (MDC.MDCCloseable c = MDC.putCloseable(MDC_TAG_GROUP, getId())) {
                evaluateDrivenExpression();
            }
        }

        protected boolean isDriven(QualifiedValue value) {
            // A null, bad-quality or non-numeric value counts as not driven and does not become
            // lastDrivingValue.
            if (value == null) {
                return false;
            }
            Object v = value.getValue();
            if (v == null || value.getQuality().isBad() || !TypeUtilities.isNumber(v.getClass())) {
                evalLogger.tracef("[%s] Invalid value for driving condition: %s", getName(), value);
                return false;
            }
            // This local is the comparison type, not the group's mode; it defaults to Equal.
            ScanClassComparison mode = getNonNull(CommonTagGroupProperties.DrivingComparison, ScanClassComparison.Equal);
            QualifiedValue prev = lastDrivingValue;
            lastDrivingValue = value;

            // for any change, just look at the value change.
            if (mode == ScanClassComparison.Any_Change) {
                return !value.equals(prev, false);
            } else {
                // Example: a value of 12 with comparison value 10 and Greater_Than gives cmp = 1,
                // so the result is true.
                double dv = (Double) TypeUtilities.coerce(v, Double.class);
                double cv = getOrDefault(CommonTagGroupProperties.DrivingComparisonValue);

                int cmp = Double.compare(dv, cv);
                switch (mode) {
                    case Less_Than:
                        return cmp < 0;
                    case Less_Than_or_Eq:
                        return cmp <= 0;
                    case Greater_Than:
                        return cmp > 0;
                    case Greater_Than_or_Eq:
                        return cmp >= 0;
                    case Equal:
                        return cmp == 0;
                    case Not_Equal:
                        return cmp != 0;
                    default:
                        return false;
                }
            }
        }

        @Override
        public boolean isAsync() {
            // True when no schedule exists, for example a OneShot or Any_Change driven group, or a
            // group that is not started.
            return slowFuture == null && fastFuture == null;
        }

        protected void evaluateDrivenExpression() {
            boolean evalVal = false;
            try {
                // Any exception here leaves evalVal false, which can end a lease that was held
                // before.
                QualifiedValue v = (drivingExpression == null ? QualifiedValue.BAD.derive() : drivingExpression.execute());
                evalVal = isDriven(v);
                logger.tracef("Driving expression evaluated. Expression value=%s, isDriven=%s", v, evalVal);
            } catch (Exception e) {
                logger.error("Error executing driving expression", e);
            }

            // if we're asynchronous, we need to execute async whenever the driving value
            // changes to/is true.
            //
            // if the value changed, post change to listeners.
            boolean isAsync = isAsync();
            boolean leasedChanged = (isLeased != evalVal);
            // A scheduled group reacts only when the lease state flips. An async group runs and
            // notifies on every true result, even if it was already leased; for example,
            // Any_Change values 1 then 2 give two runs and two notifications. A change to false
            // notifies listeners but runs nothing.
            if (leasedChanged || (evalVal && isAsync)) {
                logger.debugf("Driven group state changed -> %s", evalVal);
                isLeased = evalVal;
                // execute immediately while the driving condition is true
                if (isLeased) {
                    // Passes the driven gate in run because isLeased has just been set to true.
                    run(ExecState.Fast);
                }
                fireLeasedChanged(getName(), this, isLeased);
            }
        }

        public GroupTaskHandle addTask(GroupTask task) {
            // Each call makes a new handle, even for the same task. Handles start with the tag not
            // leased.
            InternalTaskHandle t = new InternalTaskHandle(task);
            tasks.add(t);
            return t;
        }

        protected void removeTask(InternalTaskHandle handle) {
            tasks.remove(handle);
            // May remove the whole group entry when this was its last task and the group is not
            // valid.
            maybeRemoveGroup(this);
        }

        /**
         * tagLeased matters only in Leased mode. Its synchronized accessors make a value set from
         * another thread visible to the scheduler thread.
         */
        protected class InternalTaskHandle implements GroupTaskHandle {
            GroupTask task;
            boolean tagLeased = false;

            public InternalTaskHandle(GroupTask task) {
                this.task = task;
            }

            @Override
            public void cancel() {
                removeTask(this);
            }

            public synchronized boolean isTagLeased() {
                return tagLeased;
            }

            @Override
            public synchronized void setLeased(boolean value) {
                this.tagLeased = value;
            }

            /**
             * Runs while run holds the tasks lock; cancelling from inside the task is allowed
             * because the lock is reentrant on the same thread.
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
}
