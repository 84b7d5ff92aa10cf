/*
 * Turns incoming qualified values into alarm events and publishes their state as browsable,
 * subscribable property nodes. The static factory create sorts the definition's properties into
 * static values and compiled bound expressions inside an AlarmPropertyModel, builds the condition
 * from that model and starts it. Each value passes through evaluate, then initTransitionEvent,
 * then an optional polled DeadbandCheck, then finishTransitionEvent, which captures event data and
 * pushes or updates events in the live list. Each change then goes through processTransition to
 * the controller, the observer and the node subscriptions. Two enable bits, the deadbandId
 * counter, lastState/lastEval and the currentEvents list are shared state touched by these paths,
 * partly under locks on currentEvents, propModel and the alarm itself.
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
import com.garvozo.ignition.common.alarming.config.AlarmMode;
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
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.alarming.evaluation.conditions.AlarmConditionFactory;
import com.garvozo.ignition.gateway.alarming.status.StateList;
import com.garvozo.ignition.gateway.alarming.status.StateNode;
import com.garvozo.ignition.gateway.alarming.status.TimeSortedStateList;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.PropertyBasedExpressionParseContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.PropertySetNodeManager;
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
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts both as the evaluator for one alarm and as the listener that bound property expressions
 * notify. Such a notification re-runs evaluation with the last value, through
 * childInteractionUpdated.
 */
public class Alarm implements AlarmEvaluator, ExpressionUpdateListener {

    /**
     * Bit flags combined in evalEnabledFlags. EVAL_ENABLED is bit value 1 and ALARM_ENABLED is bit
     * value 2, so a flags value of 3 means fully enabled.
     */
    private static int EVAL_ENABLED = 1;
    private static int ALARM_ENABLED = 2;
    AlarmController controller;
    AlarmCondition condition;
    private AlarmObserver observer;
    /**
     * Incremented at every transition start and whenever execution is disabled. A pending
     * DeadbandCheck only proceeds while its captured id still equals this counter, so any newer
     * transition cancels older pending ones.
     */
    AtomicLong deadbandId = new AtomicLong();
    /**
     * The last transition accepted by finishTransitionEvent. A repeat of the same transition is
     * dropped while the list is non-empty.
     */
    AtomicReference<AlarmStateTransition> lastState;
    /**
     * The last boolean result of the condition. Null means unknown, so the next valid evaluation
     * always counts as a change.
     */
    AtomicReference<Boolean> lastEval;
    /**
     * Holds the flags reported in getState and getEvaluationStatus: flag 1 for compile errors and
     * flag 2 for the property model's evaluation error flag.
     */
    AlarmEvalState evalState = new AlarmEvalState();
    /**
     * While true, the next active event is tagged IsInitialEvent. defaultInitialState sets it
     * again whenever evaluation is skipped or reset.
     */
    boolean isInitial = true;
    /**
     * Written and read under synchronized(this). Once it is true, finishTransitionEvent produces
     * no more events.
     */
    boolean released = false;

    // keeps track of the event when we are disabled so that when we get enabled we can detect entering an alarm
    AlarmEvent lastEventWhenDisabled;
    /**
     * Set by onExecutionEnabled and consumed by the first finishTransitionEvent afterwards, which
     * compares the new transition with lastEventWhenDisabled.
     */
    private AtomicBoolean becomingEnabled = new AtomicBoolean(false);

    // all non-finished alarm events
    protected volatile StateList currentEvents;

    /**
     * The full alarm path, ending in the "alm" component added by create. getName returns its last
     * component.
     */
    QualifiedPath thisPath;

    /**
     * Holds static, bound, inherited and runtime properties. It is also locked during
     * captureEventData so the runtime source and last state are not mixed between callers.
     */
    AlarmPropertyModel propModel;
    /**
     * Serves property nodes for browsing and subscriptions, reading values through
     * CurrentEventPropertySource.
     */
    AlarmPropertyNodeManager nodeSubManager;

    // flags about whether we're enabled or not
    int evalEnabledFlags = EVAL_ENABLED | ALARM_ENABLED;

    /**
     * Leaves controller, condition, propModel and nodeSubManager null. evaluate returns at once
     * while controller is null.
     */
    protected Alarm(QualifiedPath path) {
        lastState = new AtomicReference<>(AlarmStateTransition.Clear);
        lastEval = new AtomicReference<>();
        currentEvents = new ActiveAtHeadStateList();
        thisPath = path;
    }

    protected Alarm(AlarmController controller, QualifiedPath alarmPath, AlarmCondition condition, AlarmPropertyModel propModel) {
        this(alarmPath);
        this.controller = controller;
        this.condition = condition;
        this.propModel = propModel;

        // The node manager reads through CurrentEventPropertySource, so subscribers see values
        // from the head event before falling back to the model.
        this.nodeSubManager = new AlarmPropertyNodeManager(new CurrentEventPropertySource());
        // Must follow the propModel assignment, because defaultInitialState reads
        // NotifyInitialEvent from the model.
        resetState();
    }

    /**
     * Inverts NotifyInitialEvent, whose default is false. With NotifyInitialEvent false, isInitial
     * becomes true and the first active event is tagged IsInitialEvent. With it true, the first
     * event is not tagged.
     */
    protected boolean defaultInitialState() {
        return !(Boolean) propModel.getNonNull(CommonAlarmProperties.NotifyInitialEvent, false);
    }

    /**
     * Restores a fresh evaluation state: Clear, an unknown last result and not released. It does
     * not touch the live event list.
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

    // the tag path of the owning tag, if this alarm sits under a tag
    @Override
    public TagPath getExpressionTagPath() {
        // Only paths that contain a "tag" component are converted. Any other path, or a null path,
        // yields null.
        if (thisPath != null && thisPath.hasPathComponent("tag")) {
            return QualifiedPathUtils.toTagPathNew(thisPath);
        } else {
            return null;
        }
    }

    public String getName() {
        return getPath().getLastPathComponent();
    }

    /**
     * Returns the head of the list. ActiveAtHeadStateList places uncleared events outside the
     * time-sorted search, and this head drives updateFlagsFromCurrentEvent and maybeRemoveEvent.
     */
    public @Nullable AlarmEvent getCurrentEvent() {
        return currentEvents.getFirstEvent();
    }

    public StateList getEvents() {
        return currentEvents;
    }

    /**
     * Swaps in a new empty list and returns the old one. After this call the alarm holds no events
     * and keeps no reference to the returned list.
     */
    public StateList getEventsForTransfer() {
        StateList ret = currentEvents;
        currentEvents = new ActiveAtHeadStateList();
        return ret;
    }

    /**
     * Throws on a null definition or a null name. Errors during startup are only logged, so a
     * returned alarm may have a partly started model.
     */
    public static Alarm create(QualifiedPath parentPath,
                               AlarmController controller, AlarmDefinition definition,
                               ExpressionParseContext parentExprContext, PropertyValueSource inheritedProps) {
        if (definition == null || definition.getName() == null) {
            throw new IllegalArgumentException(String.format("Invalid alarm definition. Parent path: %s", parentPath));
        }

        String name = definition.getName();
        // A name written as a property reference is evaluated as an expression against the parent
        // context. Any failure, a blank reference or a blank result keeps the name exactly as
        // written.
        if(PropertyUtils.isReference(name)) {
            String newName = null;
            try {
                String prop = PropertyUtils.getReferenceAsString(name);
                StringParser parser = StringParser.newStandardParser_Localized();
                Expression e = StringUtils.isBlank(prop) ? null : parser.parse(name, parentExprContext);
                if(e != null) newName = TypeUtilities.toString(e.execute().getValue());
            }
            catch(Exception e) {
                // the name is kept as written if it can't be resolved
            }

            if(!StringUtils.isBlank(newName)) {
                name = newName;
            }
        }

        // For example, parent path P and name "High" give P extended with an "alm" component named
        // "High". Bound properties, events and node browsing all use this path.
        QualifiedPath alarmPath = parentPath.extend("alm", name);

        // Static values form the parent layer and bound expressions the local layer of the model.
        // Inherited properties are consulted beside them as tag parameters.
        PropertySet staticProps = new BasicPropertySet();
        BoundPropEvalPropertySet boundProps = new BoundPropEvalPropertySet();

        AlarmPropertyModel propModel = new AlarmPropertyModel(alarmPath, staticProps, boundProps, inheritedProps);

        // Identifiers in bound expressions are resolved by AlarmPropertyResolver, and the
        // resulting property values are read from propModel, so expressions can refer to sibling
        // alarm properties.
        PropertyBasedExpressionParseContext context =
                new PropertyBasedExpressionParseContext(parentExprContext, new AlarmPropertyResolver(definition, inheritedProps), propModel, true);

        ExpressionParseContext strParserContext = null;
        boolean propParseErrors = false;
        // Only used for String values that contain "{". Reference escaping is enabled for them.
        StringParser strParser = new StringParser();
        strParser.setAllowsReferenceEscape(true);

        // Each definition property takes exactly one of three routes: a BoundAlarmProperty is
        // compiled, a String containing "{" is parsed as a legacy string expression, and anything
        // else is stored as a static value. isConfigProp is passed to the EventProperty wrapper in
        // every route.
        for (PropertyValue pv : definition) {
            boolean isConfigProp = WellKnownAlarmPropertyDirectory.contains(pv.getProperty());
            if (pv.getValue() instanceof BoundAlarmProperty) {
                Expression expr = null;
                try {
                    expr = ((BoundAlarmProperty) pv.getValue()).compile(context);
                    // A null compile result is not an error. The property is stored as a static
                    // value holding its declared default.
                    if (expr != null) {
                        boundProps.add(EventProperty.createDynamic(pv.getProperty(), isConfigProp), expr);
                    } else {
                        staticProps.set(new PropertyValue(
                            EventProperty.createStatic(pv.getProperty(), isConfigProp),
                            pv.getProperty().getDefaultValue()));
                    }
                } catch (Exception e) {
                    AlarmLoggers.AlarmExec.debug(String.format("(%s) Error compiling bound property '%s', with value '%s'.",
                        alarmPath, pv.getProperty().getName(), pv.getValue()), e);
                    // Recorded for diagnostics under the original property. propParseErrors later
                    // sets evaluation flag 1 and triggers the warning.
                    propModel.addErroredProperty(pv.getProperty(), e.getMessage());
                    propParseErrors = true;
                    // we still need a default value set
                    staticProps.set(new PropertyValue(
                        EventProperty.createStatic(pv.getProperty(), isConfigProp),
                        pv.getProperty().getDefaultValue()));
                }
            } else if (pv.getProperty().getType() == String.class && pv.getValue() != null && ((String) pv.getValue()).contains("{")) {
                try {
                    // Created lazily, at most once per create call, and shared by every legacy
                    // string property.
                    if (strParserContext == null) {
                        strParserContext = new LegacyDeferringParseContext(context);
                    }
                    boundProps.add(EventProperty.createDynamic(pv.getProperty(), isConfigProp), strParser.parse((String) pv.getValue(), strParserContext));
                } catch (Exception e) {
                    AlarmLoggers.AlarmExec.debug(String.format("(%s) Error compiling bound property '%s', with value '%s'.",
                        alarmPath, pv.getProperty().getName(), pv.getValue()), e);
                    // A failed legacy parse keeps the raw string as a static value. Unlike a
                    // failed bound property, it is not added to the errored properties and does
                    // not set propParseErrors.
                    staticProps.set(new PropertyValue(
                        EventProperty.createStatic(pv.getProperty(), isConfigProp),
                        pv.getValue()));
                }
            } else {
                staticProps.set(new PropertyValue(
                    EventProperty.createStatic(pv.getProperty(), isConfigProp),
                    pv.getValue()));
            }
        }

        if (propParseErrors) {
            AlarmLoggers.AlarmExec.warnf("(%s) Some bound alarm properties failed to compile. They will be replaced with static default values. For more information, turn logger 'Alarming.Execution' to 'Debug', and reinitialize the alarm.", alarmPath);
        }

        // Built only after every property has been placed, since the condition reads its settings
        // from the finished model.
        AlarmCondition condition = AlarmConditionFactory.create(propModel);

        Alarm ret = new Alarm(controller, alarmPath, condition, propModel);
        // The compile-error flag is set before startup so it already shows in the state summary.
        // Exceptions here are logged and the alarm is still returned.
        try {
            ret.updateAlarmEvalState(1, propParseErrors); // flag stays set while any property failed to compile
            ret.startup();
            AlarmLoggers.AlarmExec.debugf("(%s : %s) Alarm property model initialized.", alarmPath, System.identityHashCode(ret));
        } catch (Exception e) {
            AlarmLoggers.AlarmExec.errorf("Error initializing alarm '" + alarmPath.toString() + "'.", e);
        }
        return ret;
    }

    /**
     * Writes the flag only when its value differs, leaving evalState untouched on repeated calls
     * with the same value.
     */
    protected void updateAlarmEvalState(int flag, boolean on) {
        if (evalState.hasFlag(flag) != on) {
            evalState.setFlag(flag, on);
        }
    }

    public AlarmEvalState getEvaluationStatus() {
        return evalState;
    }

    @Override
    public void setAlarmObserver(AlarmObserver value) {
        this.observer = value;
    }

    /**
     * Notifies the observer first and then re-fires every node subscription, so subscribers
     * re-read values that depend on the shelved state.
     */
    public void shelvedStateChanged() {
        if (observer != null) {
            observer.shelvedStateChanged();
        }
        nodeSubManager.fireAllSubscriptions();
    }

    protected void alarmConfigurationChanged(String name, PropertyValue value) {
        if (observer != null) {
            observer.alarmConfigurationChanged(name, value);
        }
    }

    /**
     * Returns the previous events and installs the given ones. A null list returns an empty array
     * and leaves the current events untouched. lastState and lastEval are re-derived from the new
     * head, and events past the controller's live-event limit are force-acknowledged outside the
     * lock.
     */
    @Nonnull
    public AlarmEvent[] replaceState(StateList events) {
        if(events == null){
            return new AlarmEvent[0];
        }

        log().debugf("(%s : %s) Replacing alarm events. Previous events: %s, New events: %s",
            getPath(), System.identityHashCode(this), currentEvents.toStringShort(), events.toStringShort());
        AlarmEvent[] ret;
        synchronized (currentEvents) {
            ret = currentEvents.toEventArray();
            currentEvents.clear();
            currentEvents.addAll(events);
            updateFlagsFromCurrentEvent();
            validateCurrentEvents();
        }

        List<AlarmEvent> toSysAck = null;
        synchronized (currentEvents) {
            // For example, with a limit of 5 and 7 events, sublist(5) takes the events past the
            // first five, and systemAck clears and acknowledges them.
            if (currentEvents.size() > controller.getLiveEventLimit()) {
                toSysAck = currentEvents.sublist(controller.getLiveEventLimit());
            }
        }
        if (toSysAck != null) {
            systemAck(toSysAck);
        }
        return ret;
    }

    /**
     * Applies an externally supplied event state. Null is returned unless an unknown active event
     * displaced an active head; in that case the displaced head is returned, so at most one
     * uncleared event is added this way.
     */
    public AlarmEvent[] forceUpdateEvent(AlarmEvent event, boolean removed) {
        synchronized (currentEvents) {
            log().debugf("(%s : %s) Force updating alarm event. Removed? %s Event: %s/%s",
                getPath(), System.identityHashCode(this), removed, event.getId(), event.getState());
            StateNode n = currentEvents.find(event.getId());
            AlarmEvent[] ret = null;
            // A removed event is detached if it is present. An unknown removed event is ignored.
            if (removed) {
                if (n != null) {
                    n.detach();
                }
            } else {
                if (n == null) {
                    if (!event.isCleared() && currentEvents.size() > 0 && !currentEvents.getFirstEvent().isCleared()) {
                        AlarmEvent e = currentEvents.getFirstEvent();
                        currentEvents.remove(e);
                        ret = new AlarmEvent[]{e};
                        log().debugf("(%s : %s) Received an previously-unknown active event (%s), when we already had an active event (%s). Will replace the previous event.",
                            getPath(), System.identityHashCode(this), event.getId(), e.getId());
                    }
                    n = new StateNode(event);
                    currentEvents.add(n);
                } else {
                    // A known id keeps its node and only swaps the event object, leaving the
                    // node's position in the list as it was.
                    n.setEvent(event);
                }
            }
            updateFlagsFromCurrentEvent();
            validateCurrentEvents();
            return ret;
        }
    }

    /**
     * Derives lastState and lastEval from the head: a cleared head gives Clear/false and an active
     * head gives Active/true. An empty list leaves both unchanged.
     */
    protected void updateFlagsFromCurrentEvent() {
        if (currentEvents.size() > 0) {
            boolean firstIsClear = currentEvents.getFirstEvent().isCleared();
            lastState.set(firstIsClear ? AlarmStateTransition.Clear : AlarmStateTransition.Active);
            lastEval.set(!firstIsClear);
        }
    }

    public boolean isEvaluationEnabled() {
        return (evalEnabledFlags & EVAL_ENABLED) > 0;
    }

    /**
     * Only a change of the combined eval-and-exec state runs a hook. For example, toggling
     * evaluation while the exec bit is clear changes the flags but calls neither
     * onExecutionDisabled nor onExecutionEnabled.
     */
    @Override
    public void setEvaluationEnabled(boolean value) {
        boolean prev = isEvalAndExecEnabled();
        if (value != isEvaluationEnabled()) {
            evalEnabledFlags = value ? (evalEnabledFlags | EVAL_ENABLED) : (evalEnabledFlags & ~EVAL_ENABLED);
            if (prev != isEvalAndExecEnabled()) {
                if (prev) {
                    onExecutionDisabled();
                } else {
                    onExecutionEnabled();
                }
            }
        }
    }

    protected boolean isEvalAndExecEnabled() {
        // True only when the flags equal exactly 3, that is, both bits are set.
        return evalEnabledFlags == (EVAL_ENABLED | ALARM_ENABLED);
    }

    protected boolean isExecEnabled() {
        return (evalEnabledFlags & ALARM_ENABLED) > 0;
    }

    /**
     * Null counts as disabled. The caller passes the Enabled property value, and null here yields
     * false.
     */
    protected void setExecEnabled(@Nullable Boolean value) {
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
     * Remembers the head event for the next enable, cancels any pending time deadband by bumping
     * deadbandId, and empties the live list. Each former event is then marked canceled and
     * released and sent to the controller and observer as Finished; an observer failure is logged
     * and does not stop the loop.
     */
    protected void onExecutionDisabled() {
        StateList newList = new ActiveAtHeadStateList();
        lastEventWhenDisabled = getCurrentEvent();
        becomingEnabled.set(false);
        deadbandId.incrementAndGet();
        AlarmEvent[] prev = replaceState(newList);

        log().debugf("(%s) Alarm evaluator has been disabled. %d events will be unregistered.", getPath(), prev.length);
        for (AlarmEvent e : prev) {
            e.set(CommonAlarmProperties.EventCanceled, true);
            e.set(CommonAlarmProperties.IsReleased, true);
            controller.transitionAlarm(e, AlarmStateTransition.Finished);
            if (observer != null) {
                try {
                    observer.alarmTransitioned(e, AlarmStateTransition.Finished);
                } catch (Exception ex) {
                    log().error("Error notifying alarm observer of transition event.", ex);
                }
            }
        }
    }

    /**
     * Flags the next finishTransitionEvent to compare against lastEventWhenDisabled. If the list
     * has a head event at this point, its last state is re-sent to the controller.
     */
    protected void onExecutionEnabled() {
        becomingEnabled.set(true);
        AlarmEvent evt = getCurrentEvent();
        if (evt != null) {
            controller.transitionAlarm(evt, evt.getLastEventState());
        }
    }

    /**
     * Active uses the on-delay, and every other transition uses the off-delay. Either value may be
     * null.
     */
    protected @Nullable Double getTimeDeadbandFor(AlarmStateTransition transition) {
        return transition == AlarmStateTransition.Active
            ? propModel.getOrDefault(CommonAlarmProperties.TimeOnDelaySeconds) :
            propModel.getOrDefault(CommonAlarmProperties.TimeOffDelaySeconds);
    }

    /**
     * Falls back to Manual when AckMode is unset.
     */
    protected @Nonnull AlertAckMode getAckMode() {
        return (AlertAckMode) propModel.getNonNull(CommonAlarmProperties.AckMode, AlertAckMode.Manual);
    }

    /**
     * Runs the condition and starts a transition only when its result changes. An invalid value, a
     * disabled alarm or a stopped controller generate nothing.
     */
    @Override
    public void evaluate(QualifiedValue value) {
        if (controller == null || !controller.checkExecution()) {
            return;
        }

        // Clearing lastEval makes the first evaluation after re-enabling count as a change.
        // isInitial is also restored.
        if (!isEvaluationEnabled()) {
            log().tracef("(%s) Alarm will not be evaluated, evaluation has been disabled for this alarm (note: this is not related to the alarm's 'enabled' property)",
                getPath());
            lastEval.set(null);
            isInitial = defaultInitialState();
            return;
        }

        // The Enabled property is re-read on each evaluation, so a bound Enabled can switch
        // execution on or off and run the enable or disable hooks.
        setExecEnabled(propModel.getOrDefault(CommonAlarmProperties.Enabled));
        // Stored even when the alarm is disabled, so childInteractionUpdated and DeadbandCheck see
        // the latest value.
        propModel.setLastValue(value);
        boolean execEnabled = isExecEnabled();
        if (execEnabled && condition.isValid(value)) {
            Boolean thisState = condition.evaluate(value);
            AlarmStateTransition trans = thisState ? AlarmStateTransition.Active : AlarmStateTransition.Clear;
            // getAndSet returns the previous result, and a null previous counts as a change. For
            // example: previous null and now true starts an Active transition; a second true is
            // equal and only ends the initial phase.
            if (!thisState.equals(lastEval.getAndSet(thisState))) {
                // For an auto-clear condition, lastEval is reset to false so the next true result
                // starts a new Active transition.
                if (thisState && condition.isAutoClear()) {
                    lastEval.set(false);
                }
                initTransitionEvent(trans, value);
            } else {
                isInitial = false;
            }
        } else {
            // A value the condition rejects while execution is enabled keeps lastEval. Only
            // disabled execution forgets it.
            if (!execEnabled) {
                lastEval.set(null);
            }
            isInitial = defaultInitialState();
            log().tracef("(%s) Alarm will not be evaluated - enabled is set to false, the bound value for 'enabled' has bad quality, or the value is invalid for the alarm condition. Value: %s",
                getPath(), value);
        }
    }

    /**
     * Starts bound-property evaluation with this alarm as the listener, so changes in the
     * monitored properties call childInteractionUpdated.
     */
    protected void startup() throws Exception {
        propModel.startup(controller.getContext(), this);
    }

    @Override
    public void release() {
        log().debugf("(%s : %s) Alarm released.", getPath(), System.identityHashCode(this));
        // Set under the same lock that finishTransitionEvent checks, so a transition racing with
        // release either completes first or generates nothing.
        synchronized (this) {
            released = true;
        }
        StateNode n;
        // Always re-reads the head because detach removes it. The loop ends when the list is
        // empty, after each event has been marked released and sent as Finished.
        for (n = currentEvents.getFirst(); n != null; n = currentEvents.getFirst()) {
            AlarmEvent e = n.getEvent();
            e.set(CommonAlarmProperties.IsReleased, true);
            controller.transitionAlarm(n.getEvent(), AlarmStateTransition.Finished);
            n.detach();
        }
        propModel.shutdown();
        nodeSubManager.clearSubscriptions();
        observer = null;
    }

    /**
     * Restores the initial evaluation state and restarts the property model. Checked exceptions
     * are wrapped in RuntimeException. Live events are not restored.
     */
    @Override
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
     * AckUser is always copied, even when it is null. AckNotes is copied only when non-null, so
     * existing notes are kept otherwise. Either null set makes this a no-op.
     */
    protected static void mergeData(PropertySet intoSet, PropertySet ackData) {
        if (intoSet != null && ackData != null) {
            intoSet.set(CommonAlarmProperties.AckUser, ackData.get(CommonAlarmProperties.AckUser));
            String notes = ackData.get(CommonAlarmProperties.AckNotes);
            if (notes != null) {
                intoSet.set(CommonAlarmProperties.AckNotes, notes);
            }
        }
    }

    /**
     * An id not found in the live list is logged and ignored. The event is acknowledged with a
     * snapshot taken under the Ack state; processTransition may then finish and remove it if it is
     * already cleared and is not the head.
     */
    public void acknowledge(UUID eventId, EventData data) {
        StateNode node = currentEvents.find(eventId);
        if (node != null) {
            AlarmEvent evt = node.getEvent();

            // Runtime context for the snapshot, so expressions evaluated during capture can read
            // the event's ActiveTime, its ClearTime if cleared, and the acknowledging user and
            // notes.
            PropertySet context = new BasicPropertySet();
            context.set(CommonAlarmProperties.ActiveTime, (Date) evt.get(CommonAlarmProperties.ActiveTime));
            if (evt.isCleared()) {
                context.set(CommonAlarmProperties.ClearTime, (Date) evt.get(CommonAlarmProperties.ClearTime));
            }
            mergeData(context, data); // merge the user-provided ack user and notes into the runtime context

            EventData ackData = captureEventData(AlarmStateTransition.Ack, null, context);
            mergeData(ackData, data); // merge the user-provided ack user and notes into the ack data
            evt.acknowledge(ackData);
            processTransition(node.getEvent(), AlarmStateTransition.Ack);
        } else {
            log().warnf("(%s) Received acknowledgement for event that is no longer available. Event details: %s / {%s}",
                getPath(), eventId, data);
        }
    }

    /**
     * A Clear transition with no live events creates a baseline event. That event skips time
     * deadbands and is cleared and acknowledged at once.
     */
    protected boolean isBaseEvent(AlarmStateTransition transition) {
        return currentEvents.size() == 0 && transition == AlarmStateTransition.Clear;
    }

    /**
     * Returns null for Finished. Otherwise it snapshots every model property together with the
     * event time and the triggering value; the runtime source is visible only for the duration of
     * the snapshot.
     */
    protected EventData captureEventData(AlarmStateTransition state, QualifiedValue evtValue, PropertyValueSource runtimeSource) {
        if (state != AlarmStateTransition.Finished) {
            EventData ret = null;
            long evtTime;

            synchronized (propModel) {
                try {
                    propModel.setRuntimeDataSource(runtimeSource);
                    propModel.setLastState(state);
                    propModel.clearEvalErrorFlag();
                    // The event time comes from the first available source: an EventTime in the
                    // runtime source, then the value's timestamp when TimestampSource is Value,
                    // then the current clock.
                    if (runtimeSource != null && runtimeSource.contains(CommonAlarmProperties.EventTime)) {
                        evtTime = ((Date) runtimeSource.get(CommonAlarmProperties.EventTime)).getTime();
                    } else if(evtValue != null && propModel.getOrDefault(CommonAlarmProperties.TimestampSource) == TimestampSource.Value) {
                        evtTime = evtValue.getTimestamp().getTime();
                    }
                    else {
                        evtTime = System.currentTimeMillis();
                    }
                    ret = new EventData(evtTime, propModel.snapshotData());
                    if (evtValue != null) {
                        ret.set(CommonAlarmProperties.EventValue, (Serializable) evtValue.getValue());
                    }
                    // The error flag was cleared before the snapshot, so flag 2 reflects only
                    // errors raised while this snapshot was taken.
                    updateAlarmEvalState(2, propModel.getEvalErrorFlag());
                } finally {
                    propModel.setRuntimeDataSource(null);
                }
            }

            return ret;
        } else {
            return null;
        }
    }

    /**
     * Every call advances deadbandId, which cancels any pending check for an earlier transition
     * even when this one then finishes at once.
     */
    protected void initTransitionEvent(AlarmStateTransition transition, QualifiedValue eventValue) {
        log().tracef("(%s : %s) Begin transition event to '%s'", thisPath, System.identityHashCode(this), transition);
        long curDBId = deadbandId.incrementAndGet();
        Double timeDeadbandSec = getTimeDeadbandFor(transition);
        // Finishes at once when the delay is null, zero, negative or NaN, since !(NaN > 0) is
        // true, or for a base event. For example, an on-delay of 5 seconds schedules a check that
        // is re-polled every 500 ms until 5 seconds have elapsed.
        if (timeDeadbandSec == null || !(timeDeadbandSec > 0) || isBaseEvent(transition)) {
            finishTransitionEvent(transition, eventValue); // no dead-banding, just go
        } else {
            controller.registerDeadbandCheck(new DeadbandCheck(curDBId, transition, eventValue), 500L);
        }
    }

    /**
     * Applies a transition to the live events, once any deadband has passed. Callers are
     * initTransitionEvent and DeadbandCheck.
     */
    protected void finishTransitionEvent(AlarmStateTransition transition, QualifiedValue eventValue) {
        // if we've been released (via a call to release()), do not generate an event.
        synchronized (this) {
            if (released) {
                log().debugf("(%s : %s) Transition event occurred after alarm had been shut down.", thisPath, System.identityHashCode(this));
                return;
            }
        }

        // isInitial is read before it is cleared, so only the first accepted transition after a
        // reset can be tagged initial.
        boolean thisIsInitial = isInitial;
        boolean thisIsBaseEvent = isBaseEvent(transition);
        isInitial = false;

        // lastState is updated even when the transition continues. The same state is dropped
        // unless it is a base event or the list is empty.
        if (lastState.getAndSet(transition) == transition && !thisIsBaseEvent && currentEvents.size() > 0) {
            log().debugf("(%s) Transition to state '%s' canceled, already at state.", thisPath, transition);
            return;
        } else {
            log().tracef("(%s) Continuing transition to state '%s', generating event data.", thisPath, transition);
        }

        // The snapshot is taken before the new event exists. prevEvent is kept so that a
        // superseded head can be finished after the push.
        EventData data = captureEventData(transition, eventValue, null);
        AlarmEvent prevEvent = getCurrentEvent();
        AlarmEvent evt = createNewAlarmEvent();

        // when becoming enabled again and the state matches the one from before disabling (or is clear with no
        // previous event), the new event is marked as journaled and not treated as a base event.
        boolean pushClearEvent = false;
        if (becomingEnabled.getAndSet(false)) {
            if ((lastEventWhenDisabled == null && transition == AlarmStateTransition.Clear) ||
                (lastEventWhenDisabled != null && lastEventWhenDisabled.getLastEventState() == transition)) {
                evt.set(CommonAlarmProperties.IsJournaled, true);
                thisIsBaseEvent = false;
            }

            // the state changed to clear while disabled: push the clear event out, carrying over the previous active data.
            if (lastEventWhenDisabled != null && transition == AlarmStateTransition.Clear && lastEventWhenDisabled.getLastEventState() != transition) {
                thisIsBaseEvent = false;
                pushClearEvent = true;
                EventData activeData = lastEventWhenDisabled.getActiveData();
                if (activeData != null && evt.getActiveData() == null) {
                    evt.active(activeData);
                }
            }
        }

        // Clear and Ack transitions that are not base events change existing events. Active
        // transitions and base events create a new event.
        if (transition != AlarmStateTransition.Active && !thisIsBaseEvent) {
            if (transition == AlarmStateTransition.Clear) {
                if (pushClearEvent) {
                    pushCurrentEvent(evt);
                }

                // Every uncleared event receives the same clear data. In Auto ack mode,
                // unacknowledged events are also acknowledged, and the shared data is flagged
                // SystemAck.
                for (AlarmEvent e : currentEvents) {
                    if (!e.isCleared()) {
                        e.clear(data);
                        e.remove(CommonAlarmProperties.IsInitialEvent);
                        if (getAckMode() == AlertAckMode.Auto && !e.isAcked()) {
                            data.set(CommonAlarmProperties.SystemAck, true);
                            e.acknowledge(new EventData());
                        }
                        e.set(CommonAlarmProperties.IsJournaled, false);
                        processTransition(e, transition);
                    }
                }
            } else if (transition == AlarmStateTransition.Ack) {
                // Only the head event is acknowledged. With an empty list, nothing happens.
                AlarmEvent ackEvent = getCurrentEvent();
                if (ackEvent != null) {
                    ackEvent.acknowledge(data);
                    ackEvent.set(CommonAlarmProperties.IsJournaled, false);
                    ackEvent.remove(CommonAlarmProperties.IsInitialEvent);
                    processTransition(ackEvent, transition);
                }
            }
        } else {
            evt.active(data);
            // Auto-clear and base events are cleared at once. lastState is put back to Clear so
            // that the next Active is not taken for a repeat.
            if (condition.isAutoClear() || thisIsBaseEvent) {
                evt.clear(new EventData());
                lastState.set(AlarmStateTransition.Clear);
            }

            if (thisIsInitial) {
                log().debugf("(%s) The transition to %s will be marked as an 'initial event'.", thisPath, transition);
                evt.set(CommonAlarmProperties.IsInitialEvent, true);
            }

            pushCurrentEvent(evt);
            // After the push, the old head may be finished if it is cleared and acknowledged and
            // is no longer the head.
            maybeRemoveEvent(prevEvent);

            // System acknowledgement applies when acks are Unused, when an Auto-mode event is
            // already cleared and unacknowledged, or for any base event. A base event therefore
            // ends cleared and acknowledged but stays while it is the head.
            if (getAckMode() == AlertAckMode.Unused ||
                (evt.isCleared() && (getAckMode() == AlertAckMode.Auto && !evt.isAcked())) ||
                thisIsBaseEvent) {
                data.set(CommonAlarmProperties.SystemAck, true);
                evt.acknowledge(new EventData());
            }

            processTransition(evt, transition);
        }
    }

    /**
     * Order: controller, then observer (whose errors are logged and swallowed), then removal of a
     * finished non-head event, then node subscriptions. The subscriptions run last, so they see
     * the list after removal.
     */
    protected void processTransition(AlarmEvent event, AlarmStateTransition transition) {
        controller.transitionAlarm(event, transition);
        if (observer != null) {
            try {
                observer.alarmTransitioned(event, transition);
            } catch (Exception e) {
                log().error("Error notifying alarm observer of transition event.", e);
            }
        }
        maybeRemoveEvent(event);
        try {
            nodeSubManager.fireAllSubscriptions();
        } catch (Exception e) {
            log().error("Error firing alarm node subscriptions", e);
        }
    }

    /**
     * Overflow events are collected under the lock but acknowledged after it is released, because
     * systemAck calls out to the controller and observer.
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
            log().debugf("(%s : %s) Registered live event '%s', state: %s. Outstanding events: %d",
                getPath(), System.identityHashCode(this), evt.getId(), evt.getState(), currentEvents.size());
        }

        if (toSysAck != null) {
            systemAck(toSysAck);
        }
    }

    /**
     * Uncleared events are cleared. Only events not yet acknowledged get a SystemAck
     * acknowledgement and an Ack transition. An event already acknowledged is cleared without any
     * transition being sent.
     */
    protected void systemAck(List<AlarmEvent> events) {
        for (AlarmEvent e : events) {
            if (!e.isCleared()) {
                e.clear(new EventData());
            }
            if (!e.isAcked()) {
                log().debug(String.format("(%s) Event queue overflow. Event '%s' will be force-acknowledged by the system.", getPath(), e.getId()));
                EventData data = new EventData(new BasicPropertySet());
                data.set(CommonAlarmProperties.SystemAck, true);
                e.acknowledge(data);
                processTransition(e, AlarmStateTransition.Ack);
            }
        }
    }

    /**
     * Finishes an event only if it is cleared, acknowledged and not the head. The head is always
     * retained, so getCurrentEvent and updateFlagsFromCurrentEvent keep the latest state. Null is
     * ignored.
     */
    protected void maybeRemoveEvent(AlarmEvent evt) {
        if (evt == null) {
            return;
        }

        boolean isDead = false;
        // only remove the event if it is cleared, acknowledged, and not the head event
        synchronized (currentEvents) {
            if (evt.isCleared() && evt.isAcked() && evt != currentEvents.getFirstEvent()) {
                StateNode n = currentEvents.find(evt.getId());
                if (n != null) {
                    n.detach();
                    isDead = true;
                }
            }
        }
        if (isDead) {
            log().debugf("(%s : %s) Finished event '%s'. Remaining live events: %d",
                getPath(), System.identityHashCode(this), evt.getId(), currentEvents.size());
            controller.transitionAlarm(evt, AlarmStateTransition.Finished);
        }
    }

    @Override
    public AlarmStateSummary getState() {
        List<AlarmEvent> evts = new ArrayList<>();
        // Collects every live event with a null filter and summarizes them together with the
        // evaluation flags.
        currentEvents.query(evts, null);
        return BasicAlarmStateSummary.fromEvents(evts, evalState);
    }

    /**
     * Display path, priority and notes are read from the model at creation time, so later changes
     * do not alter existing events.
     */
    protected AlarmEvent createNewAlarmEvent() {
        return new BasicAlarmEvent(thisPath, propModel.getOrDefault(CommonAlarmProperties.DisplayPath),
            propModel.getOrDefault(CommonAlarmProperties.Priority), propModel.getOrDefault(CommonAlarmProperties.Notes));
    }

    /**
     * Re-runs evaluation with the last value so that a changed bound property, such as a setpoint,
     * takes effect without a new input value. Before the first value arrives, nothing happens.
     */
    @Override
    public void childInteractionUpdated() {
        log().tracef("(%s) Bound property value updated. ", thisPath);
        if (propModel.getLastValue() != null) {
            evaluate(propModel.getLastValue());
        }
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Last State", lastState.get());
        sample.addInfo("Live Event Count", currentEvents.size());

        // The bound-property sub-sample is added only when the model has bound properties or
        // recorded compile errors. It lists each bound value and each error message.
        if (propModel.getLocal() != null && (propModel.getLocal().getCount() > 0 || propModel.getErroredProperties().size() > 0)) {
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

    /**
     * Runs only with debug logging enabled. It warns when the list exceeds the live-event limit or
     * holds more than one uncleared event, and changes nothing.
     */
    protected void validateCurrentEvents() {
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

    /**
     * A property with no default that is listed as a well-known alarm property is replaced by the
     * directory's property of the same name. Lookups then use the directory's type and default.
     */
    protected <T> Property<T> coalesceToWellKnownProperty(Property<T> prop) {
        Property<T> coalesced = prop;
        if (prop.getDefaultValue() == null && WellKnownAlarmPropertyDirectory.contains(prop)) {
            coalesced = WellKnownAlarmPropertyDirectory.get(prop.getName());
        }
        return coalesced;
    }

    /**
     * Uncleared events get a null insertion point instead of the time-sorted search used for
     * cleared events.
     */
    protected class ActiveAtHeadStateList extends TimeSortedStateList {

        @Override
        protected StateNode findInsertionPoint(StateNode newNode) {
            if (!newNode.getEvent().isCleared()) {
                return null;
            } else {
                return super.findInsertionPoint(newNode);
            }
        }
    }

    /**
     * Answers property reads from the head event first and from the alarm's model otherwise, for
     * the node subscription manager.
     */
    protected class CurrentEventPropertySource implements PropertyValueSource {
        @Override
        public Collection<Property<?>> getProperties() {
            Set<Property<?>> ret = new HashSet<>();
            ret.addAll(propModel.getProperties());
            AlarmEvent c = getCurrentEvent();
            if (c != null) {
                ret.addAll(c.getProperties());
            }
            return ret;
        }

        @Override
        public <T> T get(Property<T> prop) {
            return getOrElse(prop, null);
        }

        @Override
        public boolean contains(Property<?> prop) {
            AlarmEvent c = getCurrentEvent();
            return (c != null && c.contains(prop)) || propModel.contains(prop);
        }

        @Override
        public <T> T getOrDefault(Property<T> prop) {
            return getOrElse(prop, prop.getDefaultValue());
        }


        /**
         * Calculated properties are computed against this combined source. Other properties come
         * from the head event when the model does not contain them, and otherwise from the model's
         * cached value, without executing bound expressions.
         */
        public <T> T getOrElse(Property<T> prop, T value) {
            AlarmEvent c = getCurrentEvent();
            Property<T> coalesced = coalesceToWellKnownProperty(prop);

            if (coalesced instanceof CalculatedProperty) {
                return (T) ((CalculatedProperty) coalesced).calculateValue(this);
            } else {
                return (c != null && !propModel.contains(coalesced))
                        ? c.getOrElse(coalesced, value)
                        : propModel.getCachedOrElse(coalesced, value);
            }
        }
    }

    /**
     * A polled timer for one pending transition. It is re-registered with the controller every 500
     * ms until its delay elapses or a newer transition supersedes it.
     */
    protected class DeadbandCheck implements Runnable {
        AlarmStateTransition transition;
        QualifiedValue evtValue;
        long checkId;
        long startTime;

        public DeadbandCheck(long id, AlarmStateTransition transition, QualifiedValue evtValue) {
            this.checkId = id;
            this.transition = transition;
            this.startTime = System.nanoTime();
            this.evtValue = evtValue;
            AlarmLoggers.AlarmExecDeadbands.tracef("(%s) Init time deadband to transition to '%s'. Id: %s", getPath(), transition, id);
        }

        @Override
        public void run() {
            long curId = deadbandId.get();
            // A different id means a later transition or a disable has replaced this check, so it
            // stops without acting.
            if (checkId == curId) {
                // The delay is re-read on each run, so changing the on-delay or off-delay also
                // affects checks that are already pending.
                if ((System.nanoTime() - startTime) > getDelayNanos()) {
                    QualifiedValue curVal = propModel.getLastValue();
                    // Validity is rechecked against the latest value, but the event is still
                    // generated with the value that started the check.
                    if (condition.isValidAfterTimeDeadband(curVal, transition)) {
                        AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband passed for transition to '%s', and value is still valid", getPath(), transition);
                        finishTransitionEvent(transition, evtValue);
                    } else {
                        if (transition == AlarmStateTransition.Active) {
                            // A cancelled activation resets lastEval to false, so a later true
                            // result starts a new Active transition.
                            lastEval.set(false);
                        }
                        AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband passed for transition to '%s', but the value '%s' is no longer valid. Transition will be canceled.", getPath(), transition, curVal);
                    }
                } else {
                    controller.registerDeadbandCheck(this, 500);
                }
            } else {
                AlarmLoggers.AlarmExecDeadbands.debugf("(%s) Time deadband failed for transition to '%s'. This id was %s, current id is %s", getPath(), transition, checkId, curId);
            }
        }

        /**
         * Converts the delay for this check's transition. Null or zero gives 0. Otherwise the
         * millisecond figure is multiplied by 1,000,000; for example, 2500 ms gives 2,500,000,000
         * ns.
         */
        protected long getDelayNanos() {
            Double delaySecs = getTimeDeadbandFor(transition);
            if (delaySecs == null || delaySecs == 0) {
                return 0;
            } else {
                return TimeUnits.toMillis(delaySecs, TimeUnits.SEC) * 1000000L;
            }
        }
    }

    /**
     * Places bound expressions in the local layer and static values in the parent layer. get with
     * allowExec false returns a bound property's cached value instead of executing its expression.
     */
    protected static class AlarmExtendedPropertySet extends ExtendedPropertySet {

        public AlarmExtendedPropertySet(BoundPropEvalPropertySet boundProps, PropertySet staticProps) {
            super(boundProps, staticProps);
        }

        @Override
        public BoundPropEvalPropertySet getLocal() {
            return (BoundPropEvalPropertySet) super.getLocal();
        }

        @SuppressWarnings("unchecked")
        public <T> T get(Property<T> prop, boolean allowExec) {
            if (!allowExec && getLocal().contains(prop)) {
                return getLocal().getCached(prop);
            } else {
                return super.get(prop);
            }
        }
    }

    protected class AlarmPropertyNodeManager extends PropertySetNodeManager {
        public AlarmPropertyNodeManager(PropertyValueSource source) {
            super(source, CommonAlarmProperties.IsActive, null, AlarmLoggers.AlarmExec.createSubLogger("subscriptions"));
        }

        /**
         * Publishes the basic bindable properties and Enabled, plus SetpointA and SetpointB only
         * when the current alarm mode uses them.
         */
        protected Collection<? extends Property<?>> getPublishedProperties() {
            Collection<AlarmProperty<?>> alarmModeProps = ((AlarmMode) getPropertyValue(AlarmModeProperties.Mode)).getProperties();
            List<Property<?>> ret = new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            ret.add(CommonAlarmProperties.Enabled);
            if (alarmModeProps.contains(AlarmModeProperties.SetpointA)) {
                ret.add(AlarmModeProperties.SetpointA);
            }
            if (alarmModeProps.contains(AlarmModeProperties.SetpointB)) {
                ret.add(AlarmModeProperties.SetpointB);
            }
            return ret;
        }

        /**
         * Only SetpointA, SetpointB and Enabled are handled here. A bound one completes as
         * Bad_ReadOnly. An unbound one is coerced, stored in the static layer, reported as a
         * configuration change and subscription update, and followed by a re-evaluation. Every
         * write, handled here or not, is also passed on to the base manager.
         */
        @Override
        public <T> void writeProperty(Property<T> prop, CompletableFuture<QualityCode> cf, SecurityContext security, Object value) {
            if (prop.equals(AlarmModeProperties.SetpointA) || prop.equals(AlarmModeProperties.SetpointB) ||
                prop.equals(CommonAlarmProperties.Enabled)) {
                if (propModel.getLocal().contains(prop)) {
                    cf.complete(QualityCode.Bad_ReadOnly.derive("Property is bound to dynamic value."));
                } else {
                    Object v = TypeUtilities.coerce(BasicQualifiedValue.valueOf(value), prop.getType());
                    PropertyValue pv = new PropertyValue(prop, v);
                    propModel.getParent().set(pv);
                    cf.complete(QualityCode.Good);
                    Alarm.this.alarmConfigurationChanged(Alarm.this.getName(), pv);
                    fireSubscription(prop);
                    Alarm.this.childInteractionUpdated();
                }
            }
            super.writeProperty(prop, cf, security, value);
        }
    }

    /**
     * Resolves names case-insensitively. The first match wins, in this order: inherited properties
     * (Parameters are wrapped as RuntimeParameter), well-known alarm properties, evaluation-time
     * properties, the definition's own properties, then the tag property directory. It returns
     * null when nothing matches.
     */
    protected static class AlarmPropertyResolver implements PropertyResolver {
        AlarmDefinition alarmDef;
        PropertyValueSource inherited;

        public AlarmPropertyResolver(AlarmDefinition def, PropertyValueSource inherited) {
            this.alarmDef = def;
            this.inherited = inherited;
        }

        public Property<?> resolve(String id) {
            Property<?> ret = null;
            if (inherited != null) {
                for (Property<?> p : inherited.getProperties()) {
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

    /**
     * Layers the property sources: computed evaluation-time and source values, a temporary runtime
     * source, tag parameters, bound expressions, static values and declared defaults. Both
     * evaluation and event snapshots read alarm properties through it.
     */
    public static class AlarmPropertyModel implements QualifiedValuePropertySource {

        /**
         * Every alarm mode property plus Enabled. It is handed to the bound set's startup as the
         * properties whose changes are monitored.
         */
        protected static Set<Property<?>> MONITORED_PROPERTIES;

        static {
            MONITORED_PROPERTIES = new HashSet<>();
            MONITORED_PROPERTIES.addAll(Arrays.asList(AlarmModeProperties.values()));
            MONITORED_PROPERTIES.add(CommonAlarmProperties.Enabled);
        }

        /**
         * Created on the first error. Until then, getErroredProperties returns an empty immutable
         * map.
         */
        private Map<Property<?>, String> erroredProps;
        private PropertyValueSource tagParameters;
        private AlarmExtendedPropertySet alarmPropModel;
        /**
         * Non-null only during captureEventData, which sets it under the model lock and clears it
         * in a finally block.
         */
        private PropertyValueSource runtimeData;
        protected QualifiedValue lastValue;
        protected AlarmStateTransition state;
        private QualifiedPath thisPath;

        public AlarmPropertyModel(QualifiedPath thisPath) {
            this.thisPath = thisPath;
        }

        public AlarmPropertyModel(QualifiedPath sourcePath, PropertySet staticProps, BoundPropEvalPropertySet boundProps,
                                  PropertyValueSource tagParameters) {
            this(sourcePath);
            this.tagParameters = tagParameters;
            alarmPropModel = new AlarmExtendedPropertySet(boundProps, staticProps);
        }

        public void setRuntimeDataSource(PropertyValueSource data) {
            runtimeData = data; // reset to null once the data has been captured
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
            if (erroredProps == null) {
                return Collections.emptyMap();
            } else {
                return erroredProps;
            }
        }

        // we expose these so that we can do more complex interactions / mutations, such as for property subscription handling
        public BoundPropEvalPropertySet getLocal() {
            return alarmPropModel.getLocal();
        }

        public PropertySet getParent() {
            return alarmPropModel.getParent();
        }

        /**
         * Copies the combined bound and static sets into a new set, so a captured event's data
         * does not follow later property changes.
         */
        public PropertySet snapshotData() {
            return new BasicPropertySet(alarmPropModel);
        }

        @Override
        public <T> QualifiedValue getQualifiedValue(Property<T> prop) {
            // Runtime, source, display-path-or-source and calculated properties are computed
            // through getOrElse. The remaining checks go in order: tag parameters, bound values
            // with their own quality, static values, the declared default, and finally NOT_FOUND.
            if (isRuntimeProp(prop) || CommonAlarmProperties.Source.equals(prop)  ||
                CommonAlarmProperties.DisplayPathOrSource.equals(prop) || prop instanceof CalculatedProperty) {
                // these properties are stateful / dynamic and need to get passed along as they are
                return new BasicQualifiedValue(getOrElse(prop, prop.getDefaultValue()));
            } else if (tagParameters != null && tagParameters.contains(prop)) {
                return BasicQualifiedValue.fromObject(tagParameters.getOrDefault(prop));
            } else {
                if (getLocal().contains(prop)) {
                    return getLocal().getQualifiedValue(prop);
                } else {
                    if (getParent().contains(prop)) {
                        return BasicQualifiedValue.fromObject(getParent().getOrDefault(prop));
                    } else if (prop.getDefaultValue() != null) {
                        return BasicQualifiedValue.fromObject(prop.getDefaultValue());
                    } else {
                        return QualifiedValue.NOT_FOUND.derive();
                    }
                }
            }
        }

        public void startup(CommonContext context, InteractionListener listener) throws Exception {
            getLocal().startup(context, listener, MONITORED_PROPERTIES);
        }

        public void shutdown() {
            getLocal().shutdown();
        }

        /**
         * The union of config properties, the model's own properties and the evaluation-time
         * properties. It does not include runtime-source or tag-parameter properties.
         */
        @Override
        public Collection<Property<?>> getProperties() {
            Set<Property<?>> ret = new HashSet<>();
            ret.addAll(CommonAlarmProperties.CONFIG_PROPS);
            ret.addAll(alarmPropModel.getProperties());
            ret.addAll(EvaluationTimeProperties.getProperties());
            return ret;
        }

        @Override
        public <T> T get(Property<T> prop) {
            return alarmPropModel.get(prop);
        }

        @Override
        public boolean contains(Property<?> prop) {
            // Evaluation-time properties, and anything in the current runtime source, always count
            // as present.
            if (isRuntimeProp(prop)) {
                return true;
            } else {
                return alarmPropModel.contains(prop);
            }
        }

        @Override
        public <T> T getOrDefault(Property<T> prop) {
            return getOrElse(prop, prop.getDefaultValue());
        }

        /**
         * The cached variant never runs bound expressions. CurrentEventPropertySource reads the
         * model through it.
         */
        public <T> T getCachedOrElse(Property<T> property, T value) {
            return getOrElse(property, value, false);
        }

        public <T> T getOrElse(Property<T> property, T value) {
            return getOrElse(property, value, true);
        }

        /**
         * Checked in order: the last value's value, quality and timestamp; the last state; the
         * display path or source; the source path; calculated properties; the runtime source; then
         * the bound and static sets. For example, before any value arrives, Quality gives UNKNOWN,
         * and a blank DisplayPath makes DisplayPathOrSource return the alarm path string.
         */
        @SuppressWarnings("unchecked")
        protected <T> T getOrElse(Property<T> property, T value, boolean allowExec) {
            if (property.equals(EvaluationTimeProperties.Value)) {
                return lastValue == null ? null : (T) lastValue.getValue();
            } else if (property.equals(EvaluationTimeProperties.Quality)) {
                return lastValue == null ? (T) DataQuality.UNKNOWN : (T) lastValue.getQuality();
            } else if (property.equals(EvaluationTimeProperties.Timestamp)) {
                return lastValue == null ? null : (T) lastValue.getTimestamp();
            } else if (EvaluationTimeProperties.State.equals(property)) {
                // An unset state returns the caller's fallback instead of the property default.
                return state == null ? value : (T) state;
            } else if (CommonAlarmProperties.DisplayPathOrSource.equals(property)) {
                String r = (String) getOrDefault(CommonAlarmProperties.DisplayPath);
                return StringUtils.isBlank(r) ? (T) thisPath.toString() : (T) r;
            } else if (CommonAlarmProperties.Source.equals(property)) {
                return (T) thisPath;
            } else if (property instanceof CalculatedProperty) {
                return (T) ((CalculatedProperty) property).calculateValue(this);
            } else if (runtimeData != null && runtimeData.contains(property)) {
                return (T) runtimeData.get(property);
            } else if (alarmPropModel.contains(property)) {
                return (T) alarmPropModel.get(property, allowExec);
            } else {
                return value;
            }
        }

        public QualifiedValue getLastValue() {
            return lastValue;
        }

        public void setLastValue(QualifiedValue lastValue) {
            this.lastValue = lastValue;
        }

        public AlarmStateTransition getLastState() {
            return state;
        }

        public void setLastState(AlarmStateTransition state) {
            this.state = state;
        }

        protected boolean isRuntimeProp(Property<?> prop) {
            // The && binds tighter than the ||, so the runtime source is consulted only when it is
            // set.
            return EvaluationTimeProperties.contains(prop) || runtimeData != null && runtimeData.contains(prop);
        }
    }

    /**
     * Used only while parsing legacy string values. A bracketed path is turned back into literal
     * text instead of a bound reference; for example, "[a]b" becomes the constant "{[a]b}". Any
     * other path returns null.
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

    @Override
    public boolean hasChildren() {
        // Always reports children, since the alarm's properties are browsed as child nodes.
        return true;
    }

    @Override
    public Node getChildNode(String name) {
        // No node is returned by name. Properties are reached through getPropertyNode instead.
        return null;
    }

    @Override
    public Node getPropertyNode(Property<?> property) {
        // A null property refers to the alarm node itself. Any other property is coalesced to its
        // well-known form first, so lookups by name share one node.
        if (property == null) {
            return this;
        }

        Property<?> coalesced = coalesceToWellKnownProperty(property);
        return nodeSubManager.getPropertyNode(coalesced);
    }

    @Override
    public NodeDescription getBrowseInfo() {
        return NodeDescription.newBuilder().objectType(TagObjectType.Node).subTypeId("alarm").hasChildren(true)
            .name(getPath().getLastPathComponent()).build();
    }

    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {
        return nodeSubManager.browse(results, filter, startingOffset, currentOffset);
    }

    @Override
    public void setSubscription(NodeSubscription subscription) {
        // A null subscription removes the alarm-level subscription. Any other replaces it, both
        // under the null property key.
        if (subscription == null) {
            nodeSubManager.unsubscribe(null);
        } else {
            nodeSubManager.subscribe(null, subscription);
        }
    }

    /**
     * Leasing has no effect on this node.
     */
    @Override
    public void setLeased(boolean value) {
    }
}
