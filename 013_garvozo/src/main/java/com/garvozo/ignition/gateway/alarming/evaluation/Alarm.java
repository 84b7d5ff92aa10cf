/*
 * Evaluates one alarm against incoming qualified values and turns changes in its condition into
 * alarm events, which go to an AlarmController and to registered AlarmObservers. The static create
 * method compiles an alarm definition into static and bound properties held by an
 * AlarmPropertyModel, then builds the alarm and starts its bindings. After that, evaluate runs the
 * AlarmCondition under evalLock and passes a changed result to initTransitionEvent, which either
 * finishes the transition at once or schedules a DeadbandCheck that finishes it later. Live events
 * sit in currentEvents. A cleared and acknowledged event that is not the head is detached and
 * reported as Finished. Enabled state is held as two bit flags, and turning the combined state off
 * finishes the live events. The alarm is also a browsable node whose property subscriptions read
 * the head event first and the property model second.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.AlarmProperty;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CalculatedProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.alarming.config.EvaluationTimeProperties;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.alarming.evaluation.EventProperty;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.AlertAckMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.status.StateList;
import com.garvozo.ignition.gateway.alarming.status.StateNode;
import com.garvozo.ignition.gateway.alarming.status.TimeSortedStateList;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.PropertyBasedExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.PropertySetNodeManager;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class Alarm implements AlarmEvaluator, ExpressionUpdateListener {
    /**
     * Bit value 1 in evalEnabledFlags, switched by setEvaluationEnabled. The same value is also
     * used as a flag position in evalState, where create records property compile errors under it.
     */
    private static final int EVAL_ENABLED = 1;   // BIT flag place
    /**
     * Bit value 2 in evalEnabledFlags, switched by setExecEnabled from the Enabled property on
     * every evaluation. isEvalAndExecEnabled is true only when both bits are set, giving the value
     * 3.
     */
    private static final int ALARM_ENABLED = 2;  // BIT flag place

    /**
     * Receives transitions through transitionAlarm and supplies the live event limit, deadband
     * scheduling and the gateway context. evaluate returns immediately while it is null or while
     * checkExecution refuses.
     */
    AlarmController controller;
    /**
     * Decides, for each value, whether the value is valid, whether it is active, whether the alarm
     * clears itself at once, and whether a delayed transition still holds after its deadband.
     */
    AlarmCondition condition;
    /**
     * Copy-on-write, so observers can be added or removed while a forEach notification runs on
     * another thread without disturbing that iteration.
     */
    private final List<AlarmObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * Generation counter for time deadbands. Each new transition and each disable increments it. A
     * DeadbandCheck completes only if the id it captured still equals the current value, so any
     * newer transition silently cancels older pending checks.
     */
    AtomicLong deadbandId = new AtomicLong();
    /**
     * Last transition applied by finishTransitionEvent, or derived from the head event by
     * updateFlagsFromCurrentEvent. finishTransitionEvent uses it to drop a transition to the state
     * the alarm is already in.
     */
    AtomicReference<AlarmStateTransition> lastState;
    /**
     * Last raw condition result. Null means unknown, and because Boolean.equals(null) is false,
     * the next valid evaluation after a reset counts as a change and starts a transition.
     */
    AtomicReference<Boolean> lastEval;
    /**
     * Flags reported with getState summaries. create sets one position for property compile
     * errors, and captureEventData sets another for bound-property evaluation errors seen during a
     * snapshot.
     */
    AlarmEvalState evalState = new AlarmEvalState();
    /**
     * True while the next active event should be tagged IsInitialEvent. Whenever evaluation is
     * skipped it is restored to defaultInitialState. It is cleared when a transition finishes or
     * when an evaluation returns the same result as before.
     */
    boolean isInitial = true;
    /**
     * Written by release and read by finishTransitionEvent, both under the monitor of this.
     * Transitions that arrive after release, such as a deadband check that was already scheduled,
     * are then dropped.
     */
    boolean released = false;

    /**
     * Head event captured when execution was disabled. When execution is enabled again with a
     * Clear result, its active data is reused for the system-acknowledged clear event built in
     * finishTransitionEvent.
     */
    AlarmEvent lastEventWhenDisabled;
    /**
     * Set by onExecutionEnabled and consumed by the next finishTransitionEvent, which then forces
     * a fresh event marked IsEnabledEvent. onExecutionDisabled resets it to false.
     */
    private final AtomicBoolean becomingEnabled = new AtomicBoolean(false);
    /**
     * Serializes evaluate with the enable and disable handlers. The monitor is reentrant, so
     * evaluate can call setExecEnabled, which may run those handlers, while already holding it.
     */
    private final Object evalLock = new Object();

    /**
     * Contains the live events for this alarm.<br/>
     * -Events move out of the list when they are cleared and acknowledged.<br>
     * -An alarm can have multiple outstanding clear events.<br>
     * -An alarm can have 0 or 1 active events.
     */
    protected volatile StateList currentEvents;

    /**
     * Qualified path of the alarm, ending in its name. It is the Source of events and the fallback
     * for DisplayPathOrSource when no display path is set.
     */
    QualifiedPath thisPath;

    /**
     * Resolves alarm property values from tag parameters, bound expressions, static configuration,
     * evaluation-time values and per-event runtime data.
     */
    AlarmPropertyModel propModel;
    /**
     * Publishes alarm properties as subscribable, browsable child nodes. It reads them through a
     * CurrentEventPropertySource, so event values win over model values.
     */
    AlarmPropertyNodeManager nodeSubManager;

    /**
     * Both bits start set (value 3), so a new alarm evaluates and executes until one of the
     * setters clears a bit.
     */
    int evalEnabledFlags = EVAL_ENABLED + ALARM_ENABLED;  // BIT FLAGS

    /**
     * Sets up an empty event list and the Clear state, but leaves controller, condition and
     * propModel null. With a null controller, evaluate returns before touching anything.
     */
    protected Alarm(QualifiedPath path) {
        lastState = new AtomicReference<>(AlarmStateTransition.Clear);
        lastEval = new AtomicReference<>();
        currentEvents = new ActiveAtHeadStateList();

        this.thisPath = path;
    }

    /**
     * Constructs a new alarm evaluator
     *
     * @param controller the alarm controller to use to handle the events
     * @param alarmPath  the path from which this alarm originated
     * @param condition  the condition that should be applied to the alarm
     * @param propModel  the property model for the alarm
     */
    protected Alarm(AlarmController controller, QualifiedPath alarmPath, AlarmCondition condition, AlarmPropertyModel propModel) {
        this(alarmPath);
        this.controller = controller;
        this.condition = condition;
        this.propModel = propModel;
        // The property source looks at the head event before the property model, so nodes such as
        // IsActive reflect the live event whenever one exists.
        nodeSubManager = new AlarmPropertyNodeManager(new CurrentEventPropertySource());
        // Must run after propModel is assigned, because defaultInitialState reads
        // NotifyInitialEvent from the model.
        resetState();
    }

    /**
     * Returns true unless NotifyInitialEvent is set to true. With the default, the first active
     * event after a start or reset is tagged IsInitialEvent. With NotifyInitialEvent true, the
     * first event is treated like any other.
     */
    protected boolean defaultInitialState() {
        return !propModel.getNonNull(CommonAlarmProperties.NotifyInitialEvent, false);
    }

    /**
     * Puts the evaluator back to Clear, an unknown last result, the default initial flag and not
     * released. The live event list is left as it is, so reattach keeps existing events.
     */
    protected void resetState() {
        lastState.set(AlarmStateTransition.Clear);
        lastEval.set(null);
        isInitial = defaultInitialState();
        released = false;
    }

    protected LoggerEx log() {
        return AlarmLoggers.AlarmExec;
    }

    public QualifiedPath getPath() {
        return thisPath;
    }

    /**
     * Only paths with a "tag" component convert to a tag path. An alarm whose path lacks one, or
     * that has no path, gives null.
     */
    @Override
    public TagPath getExpressionTagPath() {
        if (thisPath != null && thisPath.hasPathComponent("tag")) {
            return QualifiedPathUtils.toTagPathNew(thisPath);
        }
        return null;
    }

    /**
     * Last component of the path, which is the name resolved in create, possibly substituted from
     * a bound expression.
     */
    public String getName() {
        return getPath().getLastPathComponent();
    }

    /**
     * Head of currentEvents, or null when there are no live events.
     */
    public @Nullable AlarmEvent getCurrentEvent() {
        return currentEvents.getFirstEvent();
    }

    /**
     * Returns the live list itself. The methods here synchronize on it before changing its
     * contents.
     */
    public StateList getEvents() {
        return currentEvents;
    }

    /**
     * Returns the current list and puts a new empty one in its place, so the returned events are
     * no longer tracked, acknowledged or finished by this alarm.
     */
    public StateList getEventsForTransfer() {
        StateList ret = currentEvents;
        currentEvents = new ActiveAtHeadStateList();
        return ret;
    }

    /**
     * Builds and starts an alarm from its definition. It resolves the name, compiles each property
     * into a static or dynamic entry, creates the condition from the finished model, and starts
     * the bindings. Startup errors are logged and the alarm is still returned.
     */
    public static Alarm create(QualifiedPath parentPath, AlarmController controller, AlarmDefinition definition, ExpressionParseContext parentExprContext, PropertyValueSource inheritedProps, Function<AlarmPropertyModel, AlarmCondition> conditionFactory) {
        // Without a name there is no path to extend, so the definition is rejected before anything
        // is built.
        if (definition == null || definition.getName() == null) {
            throw new IllegalArgumentException(String.format("Invalid alarm definition. Parent path: %s", parentPath));
        }

        // hack to substitute alarm name if bound:
        String name = definition.getName();
        // A bound name is parsed with the parent context and executed once. A blank reference, a
        // parse or execution exception, or a blank result all leave the literal definition name in
        // place.
        if (PropertyUtils.isReference(name)) {
            String newName = null;
            try {
                String prop = PropertyUtils.getReferenceAsString(name);
                StringParser parser = StringParser.newStandardParser_Localized();
                Expression e = StringUtils.isBlank(prop) ? null : parser.parse(name, parentExprContext);
                if (e != null) {
                    newName = TypeUtilities.toString(e.execute().getValue());
                }
            } catch (Exception ignored) {
            }
            if (!StringUtils.isBlank(newName)) {
                name = newName;
            }
        }
        // While this alarm's bindings compile, parse errors are made to throw, so they reach the
        // catch blocks below and get recorded. The flag is switched back off after the loop.
        if (parentExprContext instanceof TagReferenceBinder tagReferenceBinder) {
            tagReferenceBinder.setThrowExceptionOnParseError(true);
        }

        // The alarm path is the parent path extended by an "alm" component holding the resolved
        // name. The reference location used for bindings is built from the same parent and name.
        QualifiedPath alarmPath = parentPath.extend("alm", name);
        PropertySet staticProps = new BasicPropertySet();

        TagReferenceLocation.Builder location = TagSystemTagReferenceLocation.alarmBuilder(parentPath, name);
        BoundPropEvalPropertySet boundProps = new BoundPropEvalPropertySet(location);
        // Static values and compiled bindings are kept in separate sets so the model can layer
        // them. Inherited properties such as tag parameters are held alongside, and
        // getQualifiedValue checks them first.
        AlarmPropertyModel propModel = new AlarmPropertyModel(alarmPath, staticProps, boundProps, inheritedProps);
        // Expressions compiled here resolve identifiers through AlarmPropertyResolver and read
        // values from propModel, so a binding can refer to other properties of the same alarm.
        PropertyBasedExpressionParseContext context = new PropertyBasedExpressionParseContext(parentExprContext, new AlarmPropertyResolver(definition, inheritedProps), propModel, true);

        ExpressionParseContext strParserContext = null;
        boolean propParseErrors = false;
        // One string parser, with reference escapes allowed, is shared by all the legacy string
        // properties of this definition.
        StringParser strParser = new StringParser();
        strParser.setAllowsReferenceEscape(true);
        // Each definition entry becomes either a dynamic bound property or a static one.
        // isConfigProp is true for properties found in the well-known alarm directory.
        for (PropertyValue pv : definition) {
            boolean isConfigProp = WellKnownAlarmPropertyDirectory.contains(pv.getProperty());

            // A bound property whose expression compiles to null falls back silently to the
            // property default. A compile exception also falls back to the default, but it records
            // the property as errored and triggers the warning logged after the loop.
            if (pv.getValue() instanceof BoundAlarmProperty boundAlarmProperty) {
                try {
                    Expression expr = boundAlarmProperty.compile(context);
                    if (expr != null) {
                        boundProps.add(EventProperty.createDynamic(pv.getProperty(), isConfigProp), expr);
                    } else {
                        staticProps.set(new PropertyValue(EventProperty.createStatic(pv.getProperty(), isConfigProp), pv.getProperty().getDefaultValue()));
                    }
                } catch (Exception e) {
                    AlarmLoggers.AlarmExec.debug(String.format("(%s) Error compiling bound property '%s', with value '%s'.", alarmPath, pv.getProperty().getName(), pv.getValue()), e);
                    propModel.addErroredProperty(pv.getProperty(), e.getMessage());
                    propParseErrors = true;
                    staticProps.set(new PropertyValue(EventProperty.createStatic(pv.getProperty(), isConfigProp), pv.getProperty().getDefaultValue()));
                }
            } else if (pv.getProperty().getType() == String.class && pv.getValue() != null && pv.getValue().toString().contains("{")) {
                try {
                    if (strParserContext == null) {
                        strParserContext = new LegacyDeferringParseContext(context);
                    }
                    boundProps.add(EventProperty.createDynamic(pv.getProperty(), isConfigProp), strParser.parse((String) pv.getValue(), strParserContext));
                } catch (Exception e) {
                    AlarmLoggers.AlarmExec.debug(String.format("(%s) Error compiling bound property '%s', with value '%s'.", alarmPath, pv.getProperty().getName(), pv.getValue()), e);
                    staticProps.set(new PropertyValue(EventProperty.createStatic(pv.getProperty(), isConfigProp), pv.getValue()));
                }
            } else {
                // Every other value is stored literally, including null values.
                staticProps.set(new PropertyValue(EventProperty.createStatic(pv.getProperty(), isConfigProp), pv.getValue()));
            }

        }
        // Individual compile errors go to debug level only, so one warning per alarm points to
        // that logger.
        if (propParseErrors) {
            AlarmLoggers.AlarmExec.warnf("(%s) Some bound alarm properties failed to compile. They will be replaced with static default values. For more information, turn logger '%s' to 'Debug', and reinitialize the alarm.", alarmPath, AlarmLoggers.AlarmExec.getName());
        }
        if (parentExprContext instanceof TagReferenceBinder tagReferenceBinder) {
            tagReferenceBinder.setThrowExceptionOnParseError(false);
        }
        // The condition is built only after every property is in place, because the factory
        // receives the finished model.
        AlarmCondition condition = conditionFactory.apply(propModel);
        Alarm ret = new Alarm(controller, alarmPath, condition, propModel);
        try {
            // Compile errors are recorded in evalState before startup, which starts the bound
            // properties and evaluates them once. An exception from either step is logged rather
            // than thrown.
            ret.updateAlarmEvalState(EVAL_ENABLED, propParseErrors);
            ret.startup();
            AlarmLoggers.AlarmExec.debugf("(%s : %s) Alarm property model initialized.", alarmPath, System.identityHashCode(ret));
        } catch (Exception e) {
            AlarmLoggers.AlarmExec.errorf("Error initializing alarm '" + alarmPath + "'.", e);
        }
        return ret;
    }

    /**
     * Writes the flag only when it differs from the current value, so repeated calls with the same
     * state leave evalState untouched.
     */
    protected void updateAlarmEvalState(int flag, boolean on) {
        if (evalState.hasFlag(flag) != on) {
            evalState.setFlag(flag, on);
        }
    }

    public void addAlarmObserver(AlarmObserver alarmObserver) {
        observers.add(alarmObserver);
    }

    public void removeAlarmObserver(AlarmObserver alarmObserver) {
        observers.remove(alarmObserver);
    }

    /**
     * Observers are told first. Then all node subscriptions are refreshed so subscribers read the
     * new values.
     */
    public void shelvedStateChanged() {
        observers.forEach(AlarmObserver::shelvedStateChanged);
        fireRuntimePropertySubscriptions();
    }

    /**
     * Called by AlarmPropertyNodeManager.writeProperty after a setpoint or Enabled value is
     * written, with the alarm name and the value that was stored.
     */
    protected void alarmConfigurationChanged(String name, PropertyValue value) {
        observers.forEach(obs -> obs.alarmConfigurationChanged(name, value));
    }

    /**
     * Swaps in a new set of events and returns the old ones as an array. A null argument returns
     * an empty array and changes nothing. The new head resets lastState and lastEval; an empty new
     * list leaves both unchanged. Events that sublist returns past the controller's live event
     * limit are system-acknowledged after the list lock is released.
     */
    public @NonNull AlarmEvent[] replaceState(StateList events) {
        if (events == null) {
            return new AlarmEvent[0];
        }
        log().debugf("(%s : %s) Replacing alarm events. Previous events: %s, New events: %s", getPath(), System.identityHashCode(this), currentEvents.toStringShort(), events.toStringShort());

        List<AlarmEvent> toSysAck = null;
        AlarmEvent[] ret;
        // The lock is the list object current at entry. getEventsForTransfer can put a different
        // list in place, so a later call may lock a different object.
        synchronized (currentEvents) {
            ret = currentEvents.toEventArray();
            currentEvents.clear();
            currentEvents.addAll(events);
            updateFlagsFromCurrentEvent();
            validateCurrentEvents();
            if (currentEvents.size() > controller.getLiveEventLimit()) {
                toSysAck = currentEvents.sublist(controller.getLiveEventLimit());
            }
        }
        if (toSysAck != null) {
            systemAck(toSysAck);
        }
        fireRuntimePropertySubscriptions();
        return ret;
    }

    /**
     * Applies an externally supplied event. With removed set, a known event is detached. Otherwise
     * a known event gets its content replaced and an unknown one is added. The displaced head is
     * returned only when an unknown active event arrives while the head is also active; in every
     * other case the result is null.
     */
    public AlarmEvent[] forceUpdateEvent(AlarmEvent event, boolean removed) {
        AlarmEvent[] ret = null;
        synchronized (currentEvents) {
            log().debugf("(%s : %s) Force updating alarm event. Removed? %s Event: %s/%s", getPath(), System.identityHashCode(this), removed, event.getId(), event.getState());
            StateNode n = currentEvents.find(event.getId());
            if (removed) {
                if (n != null) {
                    n.detach();
                }
            } else {
                if (n == null) {
                    // Keeps at most one active event: the old active head is taken out before the
                    // newcomer is added, and the caller receives it.
                    if (!event.isCleared() && currentEvents.size() > 0 && !currentEvents.getFirstEvent().isCleared()) {
                        // an unknown active event replaces the active event we already had
                        AlarmEvent e = currentEvents.getFirstEvent();
                        currentEvents.remove(e);
                        ret = new AlarmEvent[]{e};
                        log().debugf("(%s : %s) Received an previously-unknown active event (%s), when we already had an active event (%s). Will replace the previous event.", getPath(), System.identityHashCode(this), event.getId(), e.getId());
                    }
                    // not previously known, so add it
                    n = new StateNode(event);
                    currentEvents.add(n);
                } else {
                    n.setEvent(event);
                }
            }
            updateFlagsFromCurrentEvent();
            validateCurrentEvents();
        }
        fireRuntimePropertySubscriptions();
        return ret;
    }

    /**
     * Treats the head event as authoritative. lastState becomes Clear or Active, and lastEval
     * becomes its inverse-of-cleared. A later evaluation with the same result is then seen as
     * unchanged and starts no transition. An empty list leaves both values as they were.
     */
    protected void updateFlagsFromCurrentEvent() {
        if (currentEvents.size() > 0) {
            boolean firstIsClear = currentEvents.getFirstEvent().isCleared();
            lastState.set(firstIsClear ? AlarmStateTransition.Clear : AlarmStateTransition.Active);
            lastEval.set(!firstIsClear);
        }
    }

    /**
     * Tests bit 1 only. The Enabled property bit does not affect the result.
     */
    public boolean isEvaluationEnabled() {
        return (evalEnabledFlags & EVAL_ENABLED) > 0;
    }

    /**
     * Changes bit 1 and runs a handler only when the combined state flips. Example: with flags 1,
     * meaning Enabled is false, disabling evaluation gives 0; the combined state was false and
     * stays false, so neither handler runs. With flags 2, enabling evaluation gives 3 and
     * onExecutionEnabled runs.
     */
    @Override
    public void setEvaluationEnabled(boolean value) {
        boolean prev = isEvalAndExecEnabled();
        if (value != isEvaluationEnabled()) {
            evalEnabledFlags = value ? evalEnabledFlags | EVAL_ENABLED : evalEnabledFlags & ~EVAL_ENABLED;
            if (prev != isEvalAndExecEnabled()) {
                if (prev) {
                    onExecutionDisabled();
                } else {
                    onExecutionEnabled();
                }
            }
        }
    }

    /**
     * True only for the flag value 3. Either bit alone gives false.
     */
    protected boolean isEvalAndExecEnabled() {
        return evalEnabledFlags == (EVAL_ENABLED | ALARM_ENABLED);
    }

    public boolean isExecEnabled() {
        return (evalEnabledFlags & ALARM_ENABLED) > 0;
    }

    /**
     * A null value counts as false and clears bit 2. evaluate calls this on every pass with the
     * current Enabled property, so a change to that property takes effect on the next evaluation.
     */
    public void setExecEnabled(@Nullable Boolean value) {
        boolean prev = isExecEnabled();
        boolean prevOverall = isEvalAndExecEnabled();
        boolean v = value == null ? false : value;
        if (prev != v) {
            evalEnabledFlags = v ? evalEnabledFlags | ALARM_ENABLED : evalEnabledFlags & ~ALARM_ENABLED;
            if (prevOverall != isEvalAndExecEnabled()) {
                if (prevOverall) {
                    onExecutionDisabled();
                } else {
                    onExecutionEnabled();
                }
            }
        }
    }

    /**
     * Empties the live list and finishes each former event, flagged canceled, released and
     * disabled, so no event stays live while disabled. The head is saved first for reuse on
     * re-enable. becomingEnabled is dropped, and deadbandId is bumped so pending deadband checks
     * lapse. An observer exception stops the remaining observers for that one event only.
     */
    protected void onExecutionDisabled() {
        synchronized (evalLock) {
            StateList newList = new ActiveAtHeadStateList();

            lastEventWhenDisabled = getCurrentEvent();

            becomingEnabled.set(false);
            deadbandId.incrementAndGet();
            AlarmEvent[] prev = replaceState(newList);

            log().debugf("(%s) Alarm evaluator has been disabled. %d events will be unregistered.", getPath(), prev.length);
            for (AlarmEvent e : prev) {
                e.set(CommonAlarmProperties.EventCanceled, true);
                e.set(CommonAlarmProperties.IsReleased, true);
                e.set(CommonAlarmProperties.IsDisabledEvent, true);
                controller.transitionAlarm(e, AlarmStateTransition.Finished);
                if (!observers.isEmpty()) {
                    try {
                        observers.forEach(obs -> obs.alarmTransitioned(e, AlarmStateTransition.Finished));
                    } catch (Exception ex) {
                        log().error("Error notifying alarm observer of transition event.", ex);
                    }
                }
            }
        }
    }

    /**
     * Marks the re-enable so the next finished transition builds a fresh event. If a head event
     * exists, it is re-sent to the controller in its last state and tagged IsEnabledEvent.
     */
    protected void onExecutionEnabled() {
        synchronized (evalLock) {
            becomingEnabled.set(true);
            AlarmEvent evt = getCurrentEvent();
            if (evt != null) {
                evt.set(CommonAlarmProperties.IsEnabledEvent, true);
                controller.transitionAlarm(evt, evt.getLastEventState());
            }
        }
    }

    /**
     * Active uses TimeOnDelaySeconds, and every other transition uses TimeOffDelaySeconds. The
     * value is in seconds and may be null, which means no delay.
     */
    protected @Nullable Double getTimeDeadbandFor(AlarmStateTransition transition) {
        return transition == AlarmStateTransition.Active ? propModel.getOrDefault(CommonAlarmProperties.TimeOnDelaySeconds) : propModel.getOrDefault(CommonAlarmProperties.TimeOffDelaySeconds);
    }

    /**
     * Manual when the property resolves to null.
     */
    protected @NonNull AlertAckMode getAckMode() {
        return propModel.getNonNull(CommonAlarmProperties.AckMode, AlertAckMode.Manual);
    }

    /**
     * Entry point for each new source value. When the controller refuses execution, nothing
     * changes. When evaluation is disabled, the last result is forgotten, so the first result
     * after re-enabling counts as a change.
     */
    @Override
    public void evaluate(QualifiedValue value) {
        if (controller == null || !controller.checkExecution()) {
            return;
        }

        if (!isEvaluationEnabled()) {
            log().tracef("(%s) Alarm will not be evaluated, evaluation has been disabled for this alarm (note: this is not related to the alarm's 'enabled' property)", getPath());
            lastEval.set(null);
            isInitial = defaultInitialState();
            return;
        }

        synchronized (evalLock) {
            // When the first non-null value arrives after none was stored, every bound property is
            // reset, evaluated again and has its subscription fired.
            boolean previousWasNull = propModel.getLastValue() == null;
            propModel.setLastValue(value);
            if (previousWasNull && value != null && value.getValue() != null) {
                resetBoundValues();
            }

            // Re-reading Enabled here can run onExecutionDisabled or onExecutionEnabled within
            // evalLock, before the condition is looked at.
            setExecEnabled(propModel.getOrDefault(CommonAlarmProperties.Enabled));
            boolean execEnabled = isExecEnabled();
            // Example: lastEval is null and the condition returns true, which is a change, so an
            // Active transition starts. A second true is unchanged and only clears isInitial. For
            // an auto-clear condition, lastEval is set back to false after a true result, so the
            // next true again counts as a change and raises a new event.
            if (execEnabled && condition.isValid(value)) {
                Boolean thisState = condition.evaluate(value);
                AlarmStateTransition trans = Boolean.TRUE.equals(thisState) ? AlarmStateTransition.Active : AlarmStateTransition.Clear;
                if (!thisState.equals(lastEval.getAndSet(thisState))) {
                    if (Boolean.TRUE.equals(thisState) && condition.isAutoClear()) {
                        lastEval.set(false);
                    }
                    initTransitionEvent(trans, value);
                } else {
                    isInitial = false;
                }
            } else {
                // A disabled alarm forgets its last result. An invalid value keeps it, so a later
                // valid value equal to the old result starts no transition.
                if (!execEnabled) {
                    lastEval.set(null);
                }
                isInitial = defaultInitialState();
                log().tracef("(%s) Alarm will not be evaluated - enabled is set to false, the bound value for 'enabled' has bad quality, or the value is invalid for the alarm condition. Value: %s", getPath(), value);
            }
        }
    }

    /**
     * Resets every binding's evaluated state, evaluates all of them, then fires the node
     * subscription of each bound property.
     */
    private void resetBoundValues() {
        propModel.getLocal().values.forEach((prop, value) -> value.resetEvaluated());
        propModel.getLocal().evalAll();
        propModel.getLocal().values.forEach((property, boundValue) -> nodeSubManager.fireSubscription(property));
    }

    /**
     * Starts the bound properties with this alarm as the listener. Binding updates therefore
     * return through childInteractionUpdated.
     */
    protected void startup() throws Exception {
        propModel.startup(controller.getContext(), this);
    }

    /**
     * Once released is set, late transitions are ignored. The loop re-reads the head after each
     * detach, so every live event is flagged released, sent as Finished and removed until the list
     * is empty. Bindings, node subscriptions and observers are then dropped.
     */
    public void release() {
        log().debugf("(%s : %s) Alarm released.", getPath(), System.identityHashCode(this));
        synchronized (this) {
            released = true;
        }
        synchronized (currentEvents) {
            for (StateNode n = currentEvents.getFirst(); n != null; n = currentEvents.getFirst()) {
                AlarmEvent e = n.getEvent();
                e.set(CommonAlarmProperties.IsReleased, true);
                controller.transitionAlarm(n.getEvent(), AlarmStateTransition.Finished);
                n.detach();
            }
        }
        propModel.shutdown();
        nodeSubManager.clearSubscriptions();
        observers.clear();
    }

    /**
     * Clears the released flag and evaluation state, then starts the bindings again. Any events
     * still in currentEvents are kept. A startup failure is rethrown as a RuntimeException.
     */
    public void reattach() {
        try {
            log().debugf("(%s : %s) Reattaching alarm.", getPath(), System.identityHashCode(this));
            resetState();
            startup();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Copies AckUser unconditionally, so a null user overwrites the target, but copies AckNotes
     * only when present. Does nothing if either set is null.
     */
    protected static void mergeData(PropertySet intoSet, PropertySet ackData) {
        if (intoSet == null || ackData == null) { return; }

        intoSet.set(CommonAlarmProperties.AckUser, ackData.get(CommonAlarmProperties.AckUser));
        String notes = ackData.get(CommonAlarmProperties.AckNotes);
        if (notes != null) {
            intoSet.set(CommonAlarmProperties.AckNotes, notes);
        }
    }

    /**
     * Acknowledges a live event by id. The event time comes from the caller's data or is the
     * current time, and it is used as the ack time too. A cleared event keeps its clear time; an
     * active one is flagged active and not clear. processTransition may finish the event if it is
     * now cleared and acknowledged and is not the head.
     */
    public void acknowledge(UUID eventId, EventData data) {
        StateNode node = currentEvents.find(eventId);
        if (node != null) {
            AlarmEvent evt = node.getEvent();

            Date eventTime = data.getNonNull(CommonAlarmProperties.EventTime, new Date());
            BasicPropertySet.Builder propBuilder = new BasicPropertySet.Builder().set(CommonAlarmProperties.EventTime, eventTime).set(CommonAlarmProperties.AckTime, eventTime).set(CommonAlarmProperties.ActiveTime, evt.get(CommonAlarmProperties.ActiveTime));
            if (evt.isCleared()) {
                propBuilder.set(CommonAlarmProperties.ClearTime, evt.get(CommonAlarmProperties.ClearTime));
            } else {
                propBuilder.set(CommonAlarmProperties.IsClear, false).set(CommonAlarmProperties.IsActive, true);
            }
            PropertySet context = propBuilder.build();
            // The caller's user and notes go into the runtime context, where property lookups
            // during the capture can read them, and into the captured snapshot as well.
            mergeData(context, data);

            EventData ackData = captureEventData(AlarmStateTransition.Ack, null, context);
            mergeData(ackData, data);

            evt.acknowledge(ackData);
            processTransition(node.getEvent(), AlarmStateTransition.Ack);
        } else {
            // An unknown id is reported. If the alarm manager still holds exactly one event with
            // that id, it is sent as Finished, so it no longer remains in the state model.
            log().warnf("(%s) Received acknowledgement for event that is no longer available. Event details: %s / {%s}", getPath(), eventId, data);

            List<AlarmEvent> events = controller.getContext().getAlarmManager().getEvents(List.of(eventId));
            if (events.size() == 1) {
                log().debug("Unavailable event still exists within alarm state model. Transitioning event to finished state.");
                controller.transitionAlarm(events.get(0), AlarmStateTransition.Finished);
            }
        }
    }

    /**
     * A Clear result with no live events is a base event. Example: the first evaluation after
     * startup returns false while the list is empty. finishTransitionEvent then creates an event
     * that is activated, immediately cleared and system-acknowledged, so the alarm gets a cleared
     * head without a real activation.
     */
    protected boolean isBaseEvent(AlarmStateTransition transition) {
        return currentEvents.size() == 0 && transition == AlarmStateTransition.Clear;
    }

    /**
     * Snapshots the alarm properties for one event. Under the model's monitor it exposes the
     * runtime source and the state to property lookups and resets the bound-evaluation error flag.
     * The event time comes from the runtime source's EventTime when present. Finished returns null
     * without touching the model.
     */
    protected EventData captureEventData(AlarmStateTransition state, QualifiedValue evtValue, PropertyValueSource runtimeSource) {
        if (state != AlarmStateTransition.Finished) {
            EventData ret;
            synchronized (propModel) { // the runtime data source is shared model state, so guard it while snapshotting
                try {
                    propModel.setRuntimeDataSource(runtimeSource);
                    propModel.setLastState(state);
                    propModel.clearEvalErrorFlag();
                    if (runtimeSource != null && runtimeSource.contains(CommonAlarmProperties.EventTime)) {
                        ret = new EventData(runtimeSource.get(CommonAlarmProperties.EventTime).getTime(), propModel.snapshotData());
                    } else {
                        ret = new EventData(propModel.snapshotData());
                    }
                    if (evtValue != null) {
                        ret.set(CommonAlarmProperties.EventValue, (Serializable) evtValue.getValue());
                    }
                    // A binding that failed during this snapshot sets the ALARM_ENABLED position
                    // in evalState. A clean snapshot clears that position.
                    updateAlarmEvalState(ALARM_ENABLED, propModel.getEvalErrorFlag());
                } finally {
                    // Always reset, even if the snapshot throws, so later lookups never see
                    // another event's runtime values.
                    propModel.setRuntimeDataSource(null);
                }
            }
            return ret;
        } else {
            return null;
        }
    }

    /**
     * Every call bumps deadbandId, which cancels any pending check. With a positive delay and no
     * base event, a DeadbandCheck is registered. Otherwise the transition finishes now. Example:
     * the on-delay is 5 s, the value goes active and then clear 2 s later with no off-delay. The
     * Active check sees a stale id and stops. The Clear finishes immediately and, with lastState
     * still Clear, is dropped, or becomes a base event if no events exist.
     */
    protected void initTransitionEvent(AlarmStateTransition transition, QualifiedValue eventValue) {
        log().tracef("(%s : %s) Begin transition event to '%s'", thisPath, System.identityHashCode(this), transition);

        long curDBId = deadbandId.incrementAndGet();
        Double timeDeadbandSec = getTimeDeadbandFor(transition);
        if (timeDeadbandSec != null && timeDeadbandSec > 0.0 && !isBaseEvent(transition)) {
            controller.registerDeadbandCheck(new DeadbandCheck(curDBId, transition, eventValue), 500);
        } else {
            finishTransitionEvent(transition, eventValue);
        }
    }

    /**
     * Turns a confirmed transition into event changes. Active and base transitions create a new
     * event, Clear clears each uncleared live event, and Ack acknowledges the head. A transition
     * to the current lastState is dropped unless it is a base event or the list is empty.
     */
    protected void finishTransitionEvent(AlarmStateTransition transition, QualifiedValue eventValue) {
        synchronized (this) {
            if (released) {
                log().debugf("(%s : %s) Transition event occurred after alarm had been shut down.", thisPath, System.identityHashCode(this));
                return;
            }
        }

        // Both values are read before isInitial is cleared and before any event is pushed, because
        // pushing changes the list size that isBaseEvent tests.
        boolean thisIsInitial = this.isInitial;
        boolean thisIsBaseEvent = isBaseEvent(transition);

        isInitial = false;

        // Example: lastState is Active and Active arrives again with events live, so it is
        // dropped. lastState is Clear, Clear arrives and the list is empty, so it is a base event
        // and continues.
        if (lastState.getAndSet(transition) == transition && !thisIsBaseEvent && currentEvents.size() > 0) {
            log().debugf("(%s) Transition to state '%s' canceled, already at state.", thisPath, transition);
            return;
        }

        log().tracef("(%s) Continuing transition to state '%s', generating event data.", thisPath, transition);
        // Uses the value's own timestamp when TimestampSourceProperty is Value and a value exists.
        // Otherwise it uses the current system time.
        Date evtTime = (eventValue != null && propModel.getOrDefault(CommonAlarmProperties.TimestampSourceProperty) == TimestampSource.Value) ? (eventValue.getTimestamp()) : new Date();
        BasicPropertySet.Builder runtimePropBuilder = new BasicPropertySet.Builder().set(CommonAlarmProperties.EventTime, evtTime);
        // Held so the previous head can be detached after the new event is pushed, if it is
        // cleared and acknowledged.
        AlarmEvent prevEvent = getCurrentEvent(); // get a handle of the last event
        AlarmEvent evt = null;
        boolean pushClearEvent = false;
        boolean forceSystemAck = false;
        // getAndSet consumes the flag, so only the first transition after re-enabling takes this
        // path. The fresh event is not journaled and is never treated as a base event.
        if (becomingEnabled.getAndSet(false)) {
            // we are becoming enabled. force this to have a new current event. this cleared event we will mark 'enabled'. the next block will create a active event if required.
            evt = createNewAlarmEvent();
            evt.set(CommonAlarmProperties.IsEnabledEvent, true);
            evt.set(CommonAlarmProperties.IsJournaled, false);
            thisIsBaseEvent = false;
            if (transition == AlarmStateTransition.Clear) { //grab the last disabled event data for this clear event and force it to ack, it's not interesting (the event is clear because it did not match because it was disabled)
                pushClearEvent = true;
                forceSystemAck = true;
                // Active data comes from the event saved at disable time when it has any.
                // Otherwise this transition's own capture is used.
                EventData activeData = lastEventWhenDisabled != null && lastEventWhenDisabled.getActiveData() != null ? lastEventWhenDisabled.getActiveData() : captureEventData(transition, eventValue, runtimePropBuilder.build());
                evt.active(activeData);
            }
        }

        // Here the transition is Clear or Ack and not a base event. Active and base transitions go
        // to the final branch.
        if (transition != AlarmStateTransition.Active && !thisIsBaseEvent) {
            if (transition == AlarmStateTransition.Clear) {
                if (evt == null) {
                    evt = createNewAlarmEvent();
                }

                // Only the re-enable path pushes its event. That event is still active, so the
                // loop below clears it and system-acknowledges it along with any other active
                // event.
                if (pushClearEvent) {
                    pushCurrentEvent(evt);
                }

                for (AlarmEvent e : currentEvents) { // clear all active events
                    if (!e.isCleared()) {
                        // The clear data carries the clear time, the event's own active time, and
                        // either its earlier ack time or IsAcked false.
                        runtimePropBuilder.set(CommonAlarmProperties.ClearTime, evtTime).set(CommonAlarmProperties.ActiveTime, e.get(CommonAlarmProperties.ActiveTime));
                        if (e.isAcked()) {    // this one should be marked as acked (perhaps manually acked long ago or an active ack happened at the same time as the clear)
                            runtimePropBuilder.set(CommonAlarmProperties.AckTime, e.get(CommonAlarmProperties.AckTime));
                        } else {    // otherwise not, will be setup for auto ack later maybe
                            runtimePropBuilder.set(CommonAlarmProperties.IsAcked, false);
                        }
                        EventData data = captureEventData(transition, eventValue, runtimePropBuilder.build());
                        e.clear(data);
                        e.remove(CommonAlarmProperties.IsInitialEvent);
                        if ((getAckMode() == AlertAckMode.Auto && !e.isAcked()) || forceSystemAck) {    // auto ack mode, or forced ack after becoming enabled
                            // SystemAck is marked on the clear data that the event already holds.
                            // The acknowledgement itself is made with empty data.
                            data.set(CommonAlarmProperties.SystemAck, true);
                            e.acknowledge(new EventData());
                        }
                        // Reports Clear. If the event is now also acknowledged and is not the
                        // head, processTransition detaches it as Finished.
                        processTransition(e, transition);
                    }
                }
            } else if (transition == AlarmStateTransition.Ack) {
                // Ack touches only the head event. An empty list does nothing.
                AlarmEvent ackEvent = getCurrentEvent();
                if (ackEvent != null) {
                    runtimePropBuilder.set(CommonAlarmProperties.AckTime, evtTime).set(CommonAlarmProperties.ActiveTime, ackEvent.get(CommonAlarmProperties.ActiveTime));
                    if (ackEvent.isCleared()) {
                        runtimePropBuilder.set(CommonAlarmProperties.ClearTime, ackEvent.get(CommonAlarmProperties.ClearTime));
                    } else {
                        runtimePropBuilder.set(CommonAlarmProperties.IsClear, false).set(CommonAlarmProperties.IsActive, true);
                    }
                    EventData data = captureEventData(transition, eventValue, runtimePropBuilder.build());
                    ackEvent.acknowledge(data);
                    ackEvent.remove(CommonAlarmProperties.IsInitialEvent);    // an acknowledged event is no longer an initial event
                    processTransition(ackEvent, transition);
                }
            }
        } else {
            // Active path, also used for base events. The new event starts active, not clear and
            // not acknowledged, with ActiveTime set to the event time.
            runtimePropBuilder.set(CommonAlarmProperties.ActiveTime, evtTime).set(CommonAlarmProperties.IsActive, true).set(CommonAlarmProperties.IsClear, false).set(CommonAlarmProperties.IsAcked, false);
            EventData data = captureEventData(transition, eventValue, runtimePropBuilder.build());
            if (evt == null) {
                evt = createNewAlarmEvent();
            }
            evt.active(data);
            if (condition.isAutoClear() || thisIsBaseEvent) {    // immediately clear this event if it is a base event or the condition requires it
                evt.clear(new EventData());
                lastState.set(AlarmStateTransition.Clear);
            }
            if (thisIsInitial) {
                log().debugf("(%s) The transition to %s will be marked as an 'initial event'.", thisPath, transition);
                evt.set(CommonAlarmProperties.IsInitialEvent, true);
            }
            if (thisIsBaseEvent) {
                log().debugf("(%s) The transition to %s will be marked an an 'initial base event'. The event will not be stored to the journal system.", thisPath, transition);
                evt.set(CommonAlarmProperties.IsJournaled, true);
            }
            // Pushed before prevEvent is examined, so prevEvent is no longer the head and can be
            // detached if it is cleared and acknowledged.
            pushCurrentEvent(evt);
            maybeRemoveEvent(prevEvent);
            // system ack if acknowledgement is unused, if it was immediately cleared in auto ack mode, or if it is a base event
            if (getAckMode() == AlertAckMode.Unused || (evt.isCleared() && getAckMode() == AlertAckMode.Auto && !evt.isAcked()) || thisIsBaseEvent) {
                data.set(CommonAlarmProperties.SystemAck, true);
                evt.acknowledge(new EventData());
            }
            processTransition(evt, transition);
        }
    }

    /**
     * Sends one transition to the controller, then to the observers, then tries to drop the event,
     * and finally refreshes node subscriptions. An observer exception stops the remaining
     * observers for this transition and is logged instead of propagated.
     */
    protected void processTransition(AlarmEvent event, AlarmStateTransition transition) {
        controller.transitionAlarm(event, transition);
        if (!observers.isEmpty()) {
            try {
                observers.forEach(obs -> obs.alarmTransitioned(event, transition));
            } catch (Exception e) {
                log().error("Error notifying alarm observer of transition event.", e);
            }
        }
        maybeRemoveEvent(event);
        fireRuntimePropertySubscriptions();
    }

    /**
     * Adds the event under the list lock. Whatever sublist returns past the controller's live
     * event limit is handed to systemAck after the lock is released.
     */
    protected void pushCurrentEvent(AlarmEvent evt) {
        List<AlarmEvent> toSysAck = null;
        synchronized (currentEvents) {
            currentEvents.add(new StateNode(evt));
            if (currentEvents.size() > controller.getLiveEventLimit()) {
                toSysAck = currentEvents.sublist(controller.getLiveEventLimit());
            }
        }
        if (log().isDebugEnabled()) {
            log().debugf("(%s : %s) Registered live event '%s', state: %s. Outstanding events: %d", getPath(), System.identityHashCode(this), evt.getId(), evt.getState(), currentEvents.size());
        }
        if (toSysAck != null) {
            systemAck(toSysAck);
        }
    }

    /**
     * For each overflow event, clears it if still active, using the current time as the clear
     * time. If it is not yet acknowledged, it then captures Ack data marked SystemAck,
     * acknowledges it and processes Ack, which detaches it unless it is the head. An event that
     * was already acknowledged gets no transition here.
     */
    protected void systemAck(List<AlarmEvent> events) {
        for (AlarmEvent e : events) {
            Date eventTime = new Date();
            EventData data;
            BasicPropertySet.Builder propBuilder = new BasicPropertySet.Builder().set(CommonAlarmProperties.EventTime, eventTime);
            if (!e.isCleared()) {
                e.clear(new EventData());
                propBuilder.set(CommonAlarmProperties.ClearTime, eventTime);
            } else {
                propBuilder.set(CommonAlarmProperties.ClearTime, e.get(CommonAlarmProperties.ClearTime));
            }
            if (!e.isAcked()) {
                log().debugf("(%s) Event queue overflow. Event '%s' will be force-acknowledged by the system.", getPath(), e.getId());
                propBuilder.set(CommonAlarmProperties.AckTime, eventTime).set(CommonAlarmProperties.ActiveTime, e.get(CommonAlarmProperties.ActiveTime));
                data = captureEventData(AlarmStateTransition.Ack, null, propBuilder.build());
                data.set(CommonAlarmProperties.SystemAck, true);
                e.acknowledge(data);
                processTransition(e, AlarmStateTransition.Ack);
            }
        }
    }

    /**
     * Detaches an event only when it is cleared, acknowledged, still present and not the head. The
     * Finished transition goes to the controller after the lock is released; observers and node
     * subscriptions are not notified here.
     */
    protected void maybeRemoveEvent(AlarmEvent evt) {
        if (evt == null) {
            return;
        }
        boolean isDead = false;
        synchronized (currentEvents) {
            if (evt.isCleared() && evt.isAcked() && evt != currentEvents.getFirstEvent()) {    // most recent event is never dead
                StateNode n = currentEvents.find(evt.getId());
                if (n != null) {
                    n.detach();
                    isDead = true;
                }
            }
        }
        if (isDead) {
            log().debugf("(%s : %s) Finished event '%s'. Remaining live events: %d", getPath(), System.identityHashCode(this), evt.getId(), currentEvents.size());

            controller.transitionAlarm(evt, AlarmStateTransition.Finished);
        }
    }

    /**
     * Gathers the live events into a new list and combines them with the evalState flags into a
     * summary.
     */
    public AlarmStateSummary getState() {
        List<AlarmEvent> evts = new ArrayList<>();
        currentEvents.query(evts, null); // we want the state for an actual alarm, and allow the state model to
        // resolve the actual state and summarize that.
        return (BasicAlarmStateSummary.fromEvents(evts, evalState));
    }

    /**
     * Display path, priority and notes are read from the property model at the moment the event is
     * created.
     */
    protected AlarmEvent createNewAlarmEvent() {
        return new BasicAlarmEvent(thisPath, propModel.getOrDefault(CommonAlarmProperties.DisplayPath), propModel.getOrDefault(CommonAlarmProperties.Priority), propModel.getOrDefault(CommonAlarmProperties.Notes));
    }

    /**
     * Runs evaluate again with the last stored value when a bound property changes, so a new
     * setpoint or Enabled value takes effect without a new source value. Before any value has
     * arrived, nothing happens.
     */
    @Override
    public void childInteractionUpdated() {
        log().tracef("(%s) Bound property value updated. ", thisPath);
        if (propModel.getLastValue() != null) {
            evaluate(propModel.getLastValue());
        }
    }

    /**
     * Reports the last state and the live event count. A Bound Properties sub-sample is added only
     * when bindings or compile errors exist; it lists each bound value with its quality and each
     * error message.
     */
    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Last State", lastState.get());
        sample.addInfo("Live Event Count", currentEvents.size());
        if (propModel.getLocal() != null && (propModel.getLocal().getCount() > 0 || !propModel.getErroredProperties().isEmpty())) {
            DiagnosticsSample props = sample.getSubSample("Bound Properties");
            Collection<Property<?>> bp = propModel.getLocal().getProperties();
            for (Property<?> p : bp) {
                props.addValue(p.getName(), propModel.getLocal().getQualifiedValue(p));
            }

            for (Map.Entry<Property<?>, String> e : propModel.getErroredProperties().entrySet()) {
                props.addError(e.getKey().getName(), e.getValue());
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // Runtime sanity check
    //------------------------------------------------------------------------------------------------------------------------------
    protected void validateCurrentEvents() {
        // Runs only with debug logging on. It warns, with a stack trace, when the list exceeds the
        // live event limit or holds more than one uncleared event. It never changes the list.
        if (log().isDebugEnabled()) {
            synchronized (currentEvents) {
                Iterator<AlarmEvent> itr = currentEvents.iterator();
                boolean hasActive = false;
                if (currentEvents.size() > controller.getLiveEventLimit()) {
                    log().warnf("Current live events exceed limit for alarm '%s'. Location: %s", getPath(), Arrays.toString(Thread.currentThread().getStackTrace()));
                }
                while (itr.hasNext()) {
                    AlarmEvent e = itr.next();
                    if (!e.isCleared()) {
                        if (hasActive) {
                            log().warnf("Multiple active state events found for alarm '%s'. Location: %s", getPath(), Arrays.toString(Thread.currentThread().getStackTrace()));
                        }
                        hasActive = true;
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // Classes
    //------------------------------------------------------------------------------------------------------------------------------
    protected class ActiveAtHeadStateList extends TimeSortedStateList {
        /**
         * An uncleared event gets a null insertion point instead of a time-sorted one. Cleared
         * events use the inherited time ordering.
         */
        protected StateNode findInsertionPoint(StateNode newNode) {
            if (!newNode.getEvent().isCleared()) {
                return null;
            } else {
                return super.findInsertionPoint(newNode);
            }
        }
    }

    /**
     * Deferred completion of a delayed transition. It keeps the deadbandId generation from its
     * creation. Each run either finishes the transition, cancels it, or registers itself again.
     */
    protected class DeadbandCheck implements Runnable {
        AlarmStateTransition transition;
        QualifiedValue evtValue;
        long checkId;
        long startTime;

        public DeadbandCheck(long id, AlarmStateTransition transition, QualifiedValue evtValue) {
            this.checkId = id;
            this.transition = transition;
            // nanoTime measures elapsed time independently of wall-clock changes, so adjusting the
            // system clock neither shortens nor lengthens the delay.
            this.startTime = System.nanoTime();
            this.evtValue = evtValue;

            AlarmLoggers.AlarmExecDeadbands.tracef("(%s) Init time deadband to transition to '%s'. Id: %s", Alarm.this.getPath(), transition, id);
        }

        /**
         * A stale id means a newer transition or a disable happened, so the check ends quietly.
         * Once the delay has passed, the condition re-checks the latest stored value, not the
         * value that started the delay, and the original value is still used as the event value.
         */
        public void run() {
            long curId = deadbandId.get();
            if (checkId == curId) {
                // The delay is re-read on every run, so a changed delay property applies to checks
                // already pending. Example: with a 2 s delay, a run after 1.2 s registers itself
                // again, and a run after 2.1 s goes on to re-check the value.
                if (System.nanoTime() - startTime > getDelayNanos()) {
                    QualifiedValue curVal = propModel.getLastValue();
                    if (condition.isValidAfterTimeDeadband(curVal, transition)) {
                        AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband passed for transition to '%s', and value is still valid", Alarm.this.getPath(), transition);
                        finishTransitionEvent(transition, evtValue);
                    } else {
                        if (transition == AlarmStateTransition.Active) {
                            lastEval.set(false);   // set this to false so the alarm has an opportunity to fire again if the value returns to active evaluation.
                        }
                        AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband passed for transition to '%s', but the value '%s' is no longer valid. Transition will be canceled.",Alarm.this.getPath(), transition, curVal);
                    }
                } else {
                    controller.registerDeadbandCheck(this, 500);
                }
            } else {
                AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband failed for transition to '%s'. This id was %s, current id is %s", Alarm.this.getPath(), transition, checkId, curId);
            }
        }

        /**
         * A null or zero delay gives 0, so the next run proceeds at once. Otherwise the seconds
         * are converted to milliseconds and multiplied by 1,000,000 to get nanoseconds.
         */
        protected long getDelayNanos() {
            Double delaySecs = getTimeDeadbandFor(transition);
            if (delaySecs == null || delaySecs == 0.0) {
                return 0L;
            } else {
                return TimeUnits.toMillis(delaySecs, TimeUnits.SEC) * 1000000L;
            }
        }
    }

    /**
     * Single lookup point for alarm property values. getQualifiedValue checks runtime and computed
     * properties, then tag parameters, bindings, static config and defaults. getOrElse checks
     * evaluation-time values, computed properties and runtime data, then the combined bound and
     * static set, and finally the caller's fallback.
     */
    public static class AlarmPropertyModel implements QualifiedValuePropertySource, ObservablePropertySource {

        /**
         * Alarm mode properties plus Enabled. The set is handed to the bound property set when it
         * starts.
         */
        protected static Set<Property<?>> MONITORED_PROPERTIES = new HashSet<>();

        static {
            MONITORED_PROPERTIES.addAll(Arrays.asList(AlarmModeProperties.values()));
            MONITORED_PROPERTIES.add(CommonAlarmProperties.Enabled);
        }

        private Map<Property<?>, String> erroredProps; // holds an entry for properties that had bad bindings that have been replaced with static default values
        /**
         * Inherited values such as tag parameters. getQualifiedValue checks them before bindings,
         * and they are the only source that subscribe and unsubscribe forward to.
         */
        private PropertyValueSource tagParameters;
        private AlarmExtendedPropertySet alarmPropModel;
        /**
         * captureEventData sets this for the length of one snapshot and clears it afterwards. It
         * lets event-specific values such as EventTime, ClearTime or AckTime be read as properties
         * and counted as runtime properties.
         */
        private PropertyValueSource runtimeData;
        /**
         * Latest value passed to evaluate. It serves the Value, Quality and Timestamp properties
         * and is the value re-checked by deadband checks and re-evaluated by
         * childInteractionUpdated.
         */
        protected QualifiedValue lastValue;
        /**
         * Transition being captured, returned for the State property. When it is null, the
         * caller's fallback is returned instead.
         */
        protected AlarmStateTransition state;

        private final QualifiedPath thisPath;

        public AlarmPropertyModel(QualifiedPath thisPath) {
            this.thisPath = thisPath;
        }

        public AlarmPropertyModel(QualifiedPath sourcePath, PropertySet staticProps, BoundPropEvalPropertySet boundProps, PropertyValueSource tagParameters) {
            this(sourcePath);
            this.tagParameters = tagParameters;
            this.alarmPropModel = new AlarmExtendedPropertySet(boundProps, staticProps);
        }

        public void setRuntimeDataSource(PropertyValueSource data) {
            this.runtimeData = data;
        }

        public void clearEvalErrorFlag() {
            getLocal().clearEvalErrorFlag();
        }

        public boolean getEvalErrorFlag() {
            return getLocal().getEvalErrorFlag();
        }

        public boolean isBound(Property<?> prop) {
            return getLocal().contains(prop);
        }

        public void addErroredProperty(Property<?> prop, String error) {
            if (erroredProps == null) {
                erroredProps = new HashMap<>();
            }
            erroredProps.put(prop, error);
        }

        public Map<Property<?>, String> getErroredProperties() {
            return Objects.requireNonNullElse(erroredProps, Collections.emptyMap());
        }

        // needed to expose for sampleDiagnostics
        public BoundPropEvalPropertySet getLocal() {
            return alarmPropModel.getLocal();
        }

        public PropertySet getParent() {
            return alarmPropModel.getParent();
        }

        /**
         * Resets every binding's evaluated state, then builds a BasicPropertySet from the combined
         * bound and static set.
         */
        public PropertySet snapshotData() {
            getLocal().values.forEach((prop, value) -> value.resetEvaluated());
            return new BasicPropertySet(alarmPropModel);
        }

        /**
         * Example: a setpoint bound in the definition and also supplied as a tag parameter reads
         * the parameter. A bound value keeps its own quality, while other sources are wrapped as
         * fresh values. With no source and no default, NOT_FOUND is returned.
         */
        public <T> QualifiedValue getQualifiedValue(Property<T> prop) {
            if (isRuntimeProp(prop) || CommonAlarmProperties.Source.equals(prop) || CommonAlarmProperties.DisplayPathOrSource.equals(prop) || prop instanceof CalculatedProperty) {
                return new BasicQualifiedValue(getOrElse(prop, prop.getDefaultValue())); // run time props (active, state, value, displayorsource) get generated on demand
            } else if (tagParameters != null && tagParameters.contains(prop)) { // tag params are the first potential overrides
                return BasicQualifiedValue.fromObject(tagParameters.getOrDefault(prop));
            } else if (getLocal().contains(prop)) { // bindings are next potential overrides
                return getLocal().getQualifiedValue(prop);
            } else if (getParent().contains(prop)) { // props set from the alarm model
                return BasicQualifiedValue.fromObject(getParent().getOrDefault(prop));
            } else if (prop.getDefaultValue() != null) { // default value will suffice
                return BasicQualifiedValue.fromObject(prop.getDefaultValue());
            } else {
                return QualifiedValue.NOT_FOUND.derive();
            }
        }

        /**
         * Starts bindings with the monitored properties and evaluates all of them once, so values
         * exist before the first evaluate.
         */
        public void startup(CommonContext context, InteractionListener listener) throws Exception {
            getLocal().startup(context, listener, MONITORED_PROPERTIES);
            getLocal().evalAll();
        }

        public void shutdown() {
            getLocal().shutdown();
        }

        /**
         * Builds a new set on each call from config properties, the combined set's properties and
         * evaluation-time properties.
         */
        public Collection<Property<?>> getProperties() {
            Set<Property<?>> ret = new HashSet<>();
            ret.addAll(CommonAlarmProperties.CONFIG_PROPS);
            ret.addAll(alarmPropModel.getProperties());
            ret.addAll(EvaluationTimeProperties.getProperties());
            return ret;
        }

        public <T> T get(Property<T> prop) {
            return alarmPropModel.get(prop);
        }

        /**
         * Evaluation-time properties, and any property present in the current runtime data, count
         * as contained even though they are not stored in the model.
         */
        public boolean contains(Property<?> prop) {
            if (isRuntimeProp(prop)) {
                return true;
            }
            return alarmPropModel.contains(prop);
        }

        public <T> T getOrDefault(Property<T> prop) {
            return getOrElse(prop, prop.getDefaultValue());
        }

        /**
         * Same lookup as getOrElse, except that a bound property returns its cached value instead
         * of executing its expression.
         */
        public <T> T getCachedOrElse(Property<T> property, T value) {
            return getOrElse(property, value, false);
        }

        public <T> T getOrElse(Property<T> property, T value) {
            return getOrElse(property, value, true);
        }

        /**
         * Checked in order: Value, Quality and Timestamp from lastValue, then State,
         * DisplayPathOrSource, Source, calculated properties, runtime data and the combined set.
         * The fallback is returned only when none match. Example: with a blank DisplayPath,
         * DisplayPathOrSource returns thisPath as a string. Before any value arrives, Quality is
         * UNKNOWN.
         */
        protected <T> T getOrElse(Property<T> property, T value, boolean allowExec) {
            if (property.equals(EvaluationTimeProperties.Value)) {
                return lastValue == null ? null : (T) lastValue.getValue();
            } else if (property.equals(EvaluationTimeProperties.Quality)) {
                return lastValue == null ? ((T) DataQuality.UNKNOWN) : ((T) lastValue.getQuality());
            } else if (property.equals(EvaluationTimeProperties.Timestamp)) {
                return lastValue == null ? null : ((T) lastValue.getTimestamp());
            } else if (EvaluationTimeProperties.State.equals(property)) {
                return state == null ? value : (T) state;
            } else if (CommonAlarmProperties.DisplayPathOrSource.equals(property)) {
                String r = getOrDefault(CommonAlarmProperties.DisplayPath);
                return (T) (StringUtils.isBlank(r) ? thisPath.toString() : r);
            } else if (CommonAlarmProperties.Source.equals(property)) {
                return (T) thisPath;
            } else if (property instanceof CalculatedProperty) {
                return (T) ((CalculatedProperty) property).calculateValue(this);
            } else if (runtimeData != null && runtimeData.contains(property)) { // temp event based props
                return runtimeData.get(property);
            } else if (alarmPropModel.contains(property)) {
                return alarmPropModel.get(property, allowExec);
            }
            return value;
        }

        public QualifiedValue getLastValue() {
            return lastValue;
        }

        public void setLastValue(QualifiedValue lastValue) {
            this.lastValue = lastValue;
        }

        public void setLastState(AlarmStateTransition state) {
            this.state = state;
        }

        /**
         * A property present in runtime data counts as runtime only while a snapshot is in
         * progress.
         */
        protected boolean isRuntimeProp(Property<?> prop) {
            return (EvaluationTimeProperties.contains(prop) || (runtimeData != null && runtimeData.contains(prop)));
        }

        /**
         * Note that the subscription model of the alarm is currently limited to tag parameters only.
         * This method does not support adding subscriptions other properties.
         */
        @Override
        public void subscribe(Property<?> prop, PropertyInteractionListener listener) {
            if (tagParameters instanceof ObservablePropertySource observablePropertySource) {
                observablePropertySource.subscribe(prop, listener);
            }
        }

        /**
         * Note that the subscription model of the alarm is currently limited to tag parameters only.
         * This method does not support removing subscriptions other properties.
         */
        @Override
        public void unsubscribe(Property<?> prop, PropertyInteractionListener listener) {
            if (tagParameters instanceof ObservablePropertySource observablePropertySource) {
                observablePropertySource.unsubscribe(prop, listener);
            }
        }
    }

    /**
     * Parse context for string properties with embedded references. A bracketed path becomes a
     * constant holding the path with its braces put back, so the text is kept literally; for
     * example "[src]A/B" yields the constant "{[src]A/B}". Any other path returns null from this
     * method.
     */
    protected static class LegacyDeferringParseContext extends AbstractMultiLevelExpressionParseContext {
        public LegacyDeferringParseContext(ExpressionParseContext parent) {
            super(parent);
        }

        protected Expression tryCreateBoundExpression(String path) {
            if (path.startsWith("[") && path.endsWith("]")) {
                return new ConstantExpression("{" + path + "}");
            } else {
                return null;
            }
        }
    }

    protected static class AlarmPropertyResolver implements PropertyResolver {
        AlarmDefinition alarmDef;
        PropertyValueSource inherited;

        public AlarmPropertyResolver(AlarmDefinition def, PropertyValueSource inherited) {
            this.alarmDef = def;
            this.inherited = inherited;
        }

        /**
         * Resolves an expression identifier to a Property. The order is: inherited properties
         * (case-insensitive, with Parameter entries mapped to their RuntimeParameter), well-known
         * alarm properties, evaluation-time properties, properties named in the definition
         * (case-insensitive), then tag properties. It returns null when nothing matches.
         */
        public Property<?> resolve(String id) {
            Property<?> ret = null;
            if (inherited != null) {
                for (Property<?> p : inherited.getProperties()) { // parameters resolve to their runtime counterparts
                    if (p.getName().equalsIgnoreCase(id)) {
                        ret = p instanceof Parameter ? RuntimeParameter.get(p) : p;
                        break;
                    }
                }
            }
            if (ret == null) {
                ret = WellKnownAlarmPropertyDirectory.get(id);
            }
            if (ret == null) {
                ret = EvaluationTimeProperties.get(id);
            }
            if (ret == null) {
                for (Property<?> p : alarmDef.getProperties()) {
                    if (p.getName().equalsIgnoreCase(id)) {
                        ret = p;
                        break;
                    }
                }
            }
            if (ret == null) {
                ret = TagPropertyDirectory.getInstance().locate(id);
            }
            return ret;
        }
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    /**
     * Children are not looked up by name. Property nodes are reached through getPropertyNode.
     */
    @Override
    public Node getChildNode(String name) {
        return null;
    }

    /**
     * A null property means the alarm node itself. Any other property is first coalesced, so a
     * property without a default reaches the same node as the well-known entry of that name.
     */
    @Override
    public Node getPropertyNode(Property<?> property) {
        if (property == null) {
            return this;
        }
        Property<?> coalesced = coalesceToWellKnownProperty(property);
        return nodeSubManager.getPropertyNode(coalesced);
    }

    @Override
    public NodeDescription getBrowseInfo() {
        return NodeDescription.newBuilder()
                .objectType(TagObjectType.Node)
                .subTypeId("alarm")
                .hasChildren(true)
                .name(getPath().getLastPathComponent()).build();
    }

    /**
     * Delegates to the node manager. The security context is not passed on.
     */
    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {
        return nodeSubManager.browse(results, filter, startingOffset, currentOffset);
    }

    /**
     * A null subscription removes the alarm-level subscription. Any other subscription is
     * registered under the null property key, which stands for the alarm node itself.
     */
    @Override
    public void setSubscription(NodeSubscription subscription) {
        if (subscription == null) {
            nodeSubManager.unsubscribe(null);
        } else {
            nodeSubManager.subscribe(null, subscription);
        }
    }

    @Override
    public void setLeased(boolean value) {
    }

    /**
     * Failures are logged, so a failing subscriber does not break the state change that triggered
     * the refresh.
     */
    private void fireRuntimePropertySubscriptions() {
        try {
            nodeSubManager.fireAllSubscriptions();
        } catch (Exception e) {
            log().error("Error firing alarm node subscriptions", e);
        }
    }

    /**
     * Node manager over the current-event view, passing IsActive and a dedicated sub-logger to the
     * base manager.
     */
    protected class AlarmPropertyNodeManager extends PropertySetNodeManager {
        public AlarmPropertyNodeManager(PropertyValueSource source) {
            super(source, CommonAlarmProperties.IsActive, null, AlarmLoggers.AlarmExec.createSubLogger("subscriptions"));
        }

        /**
         * Always publishes the basic bindable properties and Enabled. Setpoint A or B is added
         * only when the current alarm mode lists it; for example, a mode listing only SetpointA
         * publishes A but not B.
         */
        protected Collection<? extends Property<?>> getPublishedProperties() {
            Collection<AlarmProperty<?>> alarmModeProps = getPropertyValue(AlarmModeProperties.Mode).getProperties();
            List<Property<?>> ret = new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            ret.add(CommonAlarmProperties.Enabled);
            if (alarmModeProps.contains(AlarmModeProperties.SetpointA)) {
                ret.add((Property) AlarmModeProperties.SetpointA);
            }
            if (alarmModeProps.contains(AlarmModeProperties.SetpointB)) {
                ret.add((Property) AlarmModeProperties.SetpointB);
            }
            return ret;
        }

        /**
         * Only SetpointA, SetpointB and Enabled are handled here, and a bound one is refused as
         * read-only. A write coerces the value to the property type, stores it in the static
         * config, notifies observers and subscribers, and re-evaluates with the last value. The
         * base writeProperty is then called for each property as well.
         */
        @Override
        public <T> void writeProperty(Property<T> prop, CompletableFuture<QualityCode> cf, SecurityContext security, Object value) {
            if (prop.equals(AlarmModeProperties.SetpointA) || prop.equals(AlarmModeProperties.SetpointB) || prop.equals(CommonAlarmProperties.Enabled)) {
                if (propModel.getLocal().contains(prop)) {
                    cf.complete(QualityCode.Bad_ReadOnly.derive("Property is bound to dynamic value."));   // cannot overwrite bound values
                } else {
                    Object v = TypeUtilities.coerce(BasicQualifiedValue.valueOf(value), prop.getType());
                    PropertyValue pv = new PropertyValue((Property) prop, v);
                    propModel.getParent().set(pv);
                    cf.complete(QualityCode.Good);
                    alarmConfigurationChanged(Alarm.this.getName(), pv);
                    fireSubscription(prop);
                    Alarm.this.childInteractionUpdated();
                }
            }
            super.writeProperty(prop, cf, security, value);
        }
    }

    /**
     * Combined set with bindings as the local layer and static config as the parent.
     */
    protected static class AlarmExtendedPropertySet extends ExtendedPropertySet {
        public AlarmExtendedPropertySet(BoundPropEvalPropertySet boundProps, PropertySet staticProps) {
            super(boundProps, staticProps);
        }

        public BoundPropEvalPropertySet getLocal() {
            return (BoundPropEvalPropertySet) super.getLocal();
        }

        /**
         * With allowExec false, a bound property returns its cached value without running the
         * expression. Every other case goes to the normal lookup.
         */
        public <T> T get(Property<T> prop, boolean allowExec) {
            if (!allowExec && getLocal().contains(prop)) {
                return getLocal().getCached(prop);
            }
            return super.get(prop);
        }
    }

    /**
     * Replaces the event whose active data is reused by the clear event built on the next
     * re-enable.
     */
    public void setLastEventWhenDisabled(AlarmEvent disabledEvent) {
        this.lastEventWhenDisabled = disabledEvent;
    }

    public AlarmEvent getLastEventWhenDisabled() {
        return lastEventWhenDisabled;
    }

    /**
     * View used by node subscriptions, combining the properties of the head event with those of
     * the property model.
     */
    protected class CurrentEventPropertySource implements PropertyValueSource {
        public Collection<Property<?>> getProperties() {
            Set<Property<?>> ret = new HashSet<>();
            ret.addAll(propModel.getProperties());
            AlarmEvent c = getCurrentEvent();
            if (c != null) {
                ret.addAll(c.getProperties());
            }
            return ret;
        }

        public <T> T get(Property<T> prop) {
            return getOrElse(prop, null);
        }

        /**
         * A property counts as present if the head event holds it or the model contains it.
         */
        public boolean contains(Property<?> prop) {
            AlarmEvent c = getCurrentEvent();
            return (c != null && c.contains(prop)) || propModel.contains(prop);
        }

        public <T> T getOrDefault(Property<T> prop) {
            return getOrElse(prop, prop.getDefaultValue());
        }

        /**
         * Calculated properties are computed against this view. Otherwise the head event answers
         * evaluation-time properties and any property the model lacks, and the rest comes from the
         * model's cached values, so reading a node never runs a binding. Without a head event, all
         * reads go to the model.
         */
        public <T> T getOrElse(Property<T> prop, T value) {
            AlarmEvent c = getCurrentEvent();
            Property<T> coalesced = coalesceToWellKnownProperty(prop);
            if (coalesced instanceof CalculatedProperty) {
                return (T) ((CalculatedProperty) coalesced).calculateValue(this);
            } else {
                return ((c != null && (EvaluationTimeProperties.contains(coalesced) || !propModel.contains(coalesced))) ?
                        c.getOrElse(coalesced, value) :
                        propModel.getCachedOrElse(coalesced, value));
            }
        }
    }

    /**
     * Only a property without a default, and found in the well-known directory, is replaced by the
     * directory entry of the same name. Any other property is returned unchanged.
     */
    @SuppressWarnings("unchecked")
    protected <T> Property<T> coalesceToWellKnownProperty(Property<T> prop) {
        Property<T> coalesced = prop;
        if (prop.getDefaultValue() == null && WellKnownAlarmPropertyDirectory.contains(prop)) {
            coalesced = (Property<T>) WellKnownAlarmPropertyDirectory.get(prop.getName());
        }
        return coalesced;
    }
}
