/*
 * Runs alarm evaluation for one tag and exposes the result as a browsable, readable node. On
 * initialize it builds an alarm evaluator from the tag's alarm configuration: a single evaluator
 * registered with the gateway alarm manager for scalar data types, or an ArrayAlarmEvaluator
 * holding one registered evaluator per element for array types. Each incoming value other than
 * backfill is passed to that evaluator, which calls back as an observer on transitions, shelving
 * and alarm property writes; those callbacks dispatch tag script events, save changes to the
 * property model and refresh runtimeProps. attemptConfiguration decides whether a property change
 * can be applied to the live evaluator (true) or not (false). The node methods delegate to the
 * evaluator and fall back to a configuration-error value or quality while none exists.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.alarming;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.scripts.CommonTagScripts;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.aggregation.AlarmMetricsNode;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmObserver;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmStateSummary;
import com.garvozo.ignition.gateway.alarming.evaluation.BasicAlarmStateSummary;
import com.garvozo.ignition.gateway.tags.actors.ArrayEvaluator;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderLifecycleEvent;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.Nullable;

/**
 * Serves as actor, evaluator observer and node at once, so the evaluator reports back to the same
 * object that forwards reads, browses and subscriptions to it.
 */
public class AlarmingActor implements TagActor, AlarmObserver, Node, BrowsableNode, Diagnosable {

    /**
     * Handed to reads and new subscriptions while no evaluator exists, so callers get a
     * configuration error instead of no answer.
     */
    private static final QualifiedValue CONFIG_ERROR_VALUE = QualifiedValue.CONFIG_ERROR.derive("Alarm evaluator is not correctly instantiated on the tag actor.");

    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.execution.alarming");

    private final NodeContext context;

    /**
     * Stays null until ensureEvaluatorCreated finds an alarms property; every method that uses it
     * checks for null first.
     */
    @Nullable
    private AlarmEvaluator evaluator;

    /**
     * Holds the runtime alarm properties derived from the evaluator's state summary; only
     * updateRuntimeProperties writes it.
     */
    private final AlarmRuntimeProps runtimeProps;

    public AlarmingActor(NodeContext context) {
        this.context = context;
        runtimeProps = new AlarmRuntimeProps();
    }

    @Override
    public ActorClassification actorClassification() {
        return ActorClassification.ALARMING;
    }

    @Override
    public void initialize(final NodeContext context, final BoundPropertySet config) {
        // A CREATED evaluator is already observed and enabled by ensureEvaluatorCreated; an
        // EXISTING one was kept from an earlier initialize of this actor and must be reattached;
        // NO_CONFIG leaves the actor without an evaluator.
        final EvaluatorState evaluatorState = ensureEvaluatorCreated(config);
        if (evaluatorState == EvaluatorState.EXISTING) {
            //noinspection DataFlowIssue evaluator will not be null if returning CREATED or EXISTING
            evaluator.reattach();
            LOGGER.debug("Alarm reattached");
        }
    }

    @Override
    public void destroy(final NodeContext context, final ShutdownReason reason) {
        // Nothing was registered if initialize never produced an evaluator.
        if (evaluator == null) {
            return;
        }

        evaluator.removeAlarmObserver(this);
        // For AttemptConfiguration only the observer is removed and the evaluator stays allocated,
        // so a later initialize on this actor takes the EXISTING path and reattaches it.
        if (reason != ShutdownReason.AttemptConfiguration) {
            evaluator.release();
            LOGGER.debug("Alarm released");
        }
    }

    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
        // If there's no existing evaluator, then nothing to configure!
        if (evaluator == null) {
            return false;
        }

        // The evaluator was registered under a qualified path built from the old tag path, so a
        // path change cannot be applied in place.
        if (config.isModified(WellKnownTagProps.Path)) {
            evaluator.release();
            return false;
        }

        // Any change to the alarm list returns false; the evaluator is released here only when the
        // new list is null or empty.
        if (config.isModified(WellKnownTagProps.Alarms)) {
            AlarmConfiguration alarmConfig = config.get(WellKnownTagProps.Alarms);
            // If the alarm config is now empty we have to destroy and take it away.
            if (alarmConfig == null || alarmConfig.getCount() == 0) {
                evaluator.release();
            }
            return false;
        }

        // If the data types are different, we have to force re-instantiation so the
        // correct evaluator (single or array) is created.
        if (config.isModified(WellKnownTagProps.DataType)) {
            // A missing data type counts as Int4, a scalar; for example changing Int4 to an array
            // type while a single evaluator is in place makes the two sides of the comparison
            // differ and forces a release.
            DataType cur = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            if (cur.isArray() != (evaluator instanceof ArrayAlarmEvaluator)) {
                evaluator.release();
                return false;
            }
        }

        // If an alarm has changed, we have to see if it's one of the ones that uses EngHigh/Low.
        if (config.isModified(WellKnownTagProps.EngLow) || config.isModified(WellKnownTagProps.EngHigh)) {
            // Eng range changes matter here only when some alarm uses a percent deadband, as
            // needsEngUnits checks.
            AlarmConfiguration cfg = config.getOrDefault(WellKnownTagProps.Alarms);
            // If this change affects eng units in an alarm, we need to force a re-creation.
            if (needsEngUnits(cfg)) {
                evaluator.release();
                return false;
            }
        }

        // Checks if disabling/enabling alarm evaluations.
        if (config.isModified(WellKnownTagProps.AlarmEvalEnabled)) {
            // Enabling or disabling is pushed to the live evaluator, and runtime properties are
            // refreshed so they show the new state.
            evaluator.setEvaluationEnabled(isAlarmEvalEnabled(config));
            updateRuntimeProperties();
        }

        // Reached only when no change above required a release.
        return true;
    }

    @Override
    public QualifiedValue processValue(QualifiedValue value) {
        // Backfill values are never evaluated; the value is returned unchanged whether or not it
        // was evaluated.
        if (evaluator != null && !value.getQuality().is(QualityCode.Good_Backfill)) {
            evaluator.evaluate(value);
        }
        return value;
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
        desc.attributes(CommonTagAttributes.Alarms);
    }

    @Override
    public void alarmConfigurationChanged(String alarmName, PropertyValue propertyValue) {
        // A null property value is ignored without logging.
        if (propertyValue == null) {
            return;
        }

        LOGGER.infof("Alarm config changed, name=%s, property=%s, value=%s", alarmName,
            propertyValue.getProperty(), propertyValue.getValue());

        BoundPropertySet propertyModel = context.getPropertyModel();

        // The definition is looked up in the current property model, not in the execution copy the
        // evaluator was built from.
        AlarmConfiguration alarmConfiguration = propertyModel.get(WellKnownTagProps.Alarms);
        AlarmDefinition alarmDefinition = alarmConfiguration == null ? null : alarmConfiguration.get(alarmName);
        if (alarmDefinition == null) {
            LOGGER.errorf("Attempted to write property '%s' for alarm '%s': alarm config could not be found.",
                propertyValue.getProperty(), alarmName);
            return;
        }

        //Create a copy of the alarm config and add it to the property model if it's not already overridden
        if (alarmConfiguration.isInherited(alarmDefinition) && !alarmConfiguration.isOverridden(alarmDefinition)) {
            AlarmDefinition copy = new BasicAlarmDefinition(alarmDefinition);
            alarmConfiguration.add(copy);
            propertyModel.set(WellKnownTagProps.Alarms, alarmConfiguration);
            alarmDefinition = copy;
        }

        alarmDefinition.set(propertyValue);
        // Persists the changed definition through the node context.
        context.save();
    }

    @Override
    public void alarmTransitioned(AlarmEvent evt, AlarmStateTransition st) {
        // Only Active, Ack and Clear have a script event; any other transition dispatches nothing
        // but still refreshes runtime properties below.
        @SuppressWarnings("DataFlowIssue") CommonTagScripts.EventDescriptor ed = switch (st) {
            case Active -> CommonTagScripts.ALARM_ACTIVE;
            case Ack -> CommonTagScripts.ALARM_ACKED;
            case Clear -> CommonTagScripts.ALARM_CLEAR;
            default -> null;
        };

        if (ed != null) {
            context.dispatchScriptEvent(ed.getId(), new PyAlarmEventImpl(evt));
        }
        updateRuntimeProperties();
    }

    @Override
    public void shelvedStateChanged() {
        // Refreshes the runtime properties when the shelved state changes.
        updateRuntimeProperties();
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        if (evaluator != null) {
            evaluator.sampleDiagnostics(sample);
        }
    }

    /**
     * Copies the evaluator's current state summary into runtimeProps; does nothing while no
     * evaluator exists.
     */
    public void updateRuntimeProperties() {
        if (evaluator != null) {
            runtimeProps.updateState(evaluator.getState());
        }
    }

    @Override
    public void onProviderLifecycleChanged(final ProviderLifecycleEvent event) {
        // Only a redundancy change that made this node active triggers a refresh; every other
        // lifecycle event is ignored.
        if (
            event instanceof ProviderLifecycleEvent.RedundancyStateChanged rsc && rsc.becameActive()
        ) {
            updateRuntimeProperties();
        }
    }

    /**
     * Result of ensureEvaluatorCreated, which initialize uses to decide whether to reattach.
     */
    private enum EvaluatorState {
        EXISTING,
        CREATED,
        NO_CONFIG
    }

    /**
     * Synchronized so concurrent calls cannot both see a null evaluator and register two. The
     * observer and enabled flag are applied on every call, new or existing, and runtime properties
     * are refreshed only for a new evaluator.
     */
    private synchronized EvaluatorState ensureEvaluatorCreated(final PropertySet config) {
        boolean isNewEvaluator = evaluator == null;

        if (isNewEvaluator) {

            // Returns null only when the alarms property is absent; an empty configuration still
            // produces an evaluator.
            AlarmConfiguration alarmConfiguration = buildExecutionAlarmConfiguration(
                config.getOrDefault(WellKnownTagProps.Alarms)
            );
            if (alarmConfiguration == null) {
                return EvaluatorState.NO_CONFIG;
            }

            // Parameters are only available when the config is a TagPropertyModel; otherwise the
            // evaluator gets null.
            ObservablePropertySource parameters = config instanceof TagPropertyModel tagPropertyModel
                ? tagPropertyModel.getParameters()
                : null;

            // Identifies the alarm source by provider name plus the partial tag path.
            QualifiedPath qualifiedPath = QualifiedPath.newBuilder()
                .setProvider(context.getProviderContext().getName())
                .setTag(context.getPath().toStringPartial())
                .build();
            DataType dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);

            // The data type chosen here is what attemptConfiguration later compares against with
            // instanceof ArrayAlarmEvaluator.
            if (dataType.isArray()) {
                evaluator = new ArrayAlarmEvaluator(parameters, alarmConfiguration, qualifiedPath);
            } else {
                evaluator = getAlarmManager().registerAlarm(
                    qualifiedPath,
                    parameters,
                    alarmConfiguration,
                    context.getExpressionParseContext()
                );
            }

            LOGGER.debugf("Created alarm for path '%s': %s", qualifiedPath, evaluator);
        }

        // For an ArrayAlarmEvaluator this replaces any observer it held before, so calling it
        // again on reattach does not add a second one.
        evaluator.addAlarmObserver(this);

        // Re-read from config on every call, so an existing evaluator picks up the flag current at
        // initialize time.
        evaluator.setEvaluationEnabled(isAlarmEvalEnabled(config));

        if (isNewEvaluator) {
            updateRuntimeProperties();
        }

        return isNewEvaluator ? EvaluatorState.CREATED : EvaluatorState.EXISTING;
    }

    /**
     * Walks an alarm configuration and determines whether any alarm definitions contained within use engineering
     * units. This can be used to determine if a configuration property change relates to an alarm's engineering
     * units, if any.
     *
     * @param cfg the alarm configuration to walk.
     * @return true if there is any alarm in this configuration that uses engineering units.
     */
    private boolean needsEngUnits(@Nullable AlarmConfiguration cfg) {
        // False for a null or empty configuration; otherwise true as soon as one definition
        // matches.
        return cfg != null &&
            cfg.getCount() != 0 &&
            cfg.getDefinitions().stream().anyMatch(this::needsEngUnits);
    }

    private boolean needsEngUnits(AlarmDefinition alm) {
        // A percent deadband is the only case counted here as depending on the engineering range.
        return alm.getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Percent;
    }

    private AlarmManager getAlarmManager() {
        return context.getProviderContext().getGatewayContext().getAlarmManager();
    }

    /**
     * Produces a new configuration for execution: out-of-eng-range definitions are replaced by
     * copies with bound setpoints, every other definition is added unchanged. Null input gives
     * null output.
     */
    static private @Nullable AlarmConfiguration buildExecutionAlarmConfiguration(
        @Nullable AlarmConfiguration configuration
    ) {
        if (configuration == null) {
            return null;
        }

        BasicAlarmConfiguration updatedConfiguration = new BasicAlarmConfiguration();

        for (AlarmDefinition alarmDefinition : configuration.getDefinitions()) {

            if (AlarmMode.OutOfEngRange.equals(alarmDefinition.getOrDefault(AlarmModeProperties.Mode))) {
                updatedConfiguration.add(createOutOfEngRangeDefinition(alarmDefinition));
            } else {
                updatedConfiguration.add(alarmDefinition);
            }
        }

        return updatedConfiguration;
    }

    private static boolean isAlarmEvalEnabled(PropertySet configuration) {
        // A missing or null flag reads as disabled, since only Boolean.TRUE matches.
        return Boolean.TRUE.equals(configuration.getOrDefault(WellKnownTagProps.AlarmEvalEnabled));
    }

    private static AlarmDefinition createOutOfEngRangeDefinition(AlarmDefinition definition) {
        // Works on a copy, so the definition in the tag's stored configuration keeps its own
        // setpoints; SetpointA is bound to the tag's engLow and SetpointB to its engHigh by
        // expression.
        BasicAlarmDefinition copy = new BasicAlarmDefinition(definition);
        copy.setBoundProperty(
            AlarmModeProperties.SetpointA,
            new BoundAlarmProperty("{this.engLow}", BoundAlarmProperty.BindType.Expression)
        );
        copy.setBoundProperty(
            AlarmModeProperties.SetpointB,
            new BoundAlarmProperty("{this.engHigh}", BoundAlarmProperty.BindType.Expression)
        );
        return copy;
    }

    //Util class for creating and responsible for an array of each element's Alarm Evaluator

    private
    class ArrayAlarmEvaluator extends ArrayEvaluator<AlarmEvaluator> implements AlarmEvaluator {

        /**
         * Starts enabled; read under lock in evaluate and written under lock in
         * setEvaluationEnabled, so a disable cannot interleave with the enabled check.
         */
        private final AtomicBoolean evalEnabled = new AtomicBoolean(true);
        private final PropertyValueSource parameters;
        private final AlarmConfiguration config;
        private final QualifiedPath basePath;
        /**
         * Holds at most one observer, the one given to every element evaluator, existing or
         * created later.
         */
        private @Nullable AlarmObserver alarmObserver;

        public ArrayAlarmEvaluator(
            PropertyValueSource parameters,
            AlarmConfiguration config,
            QualifiedPath basePath
        ) {
            this.config = config;
            this.basePath = basePath;
            this.parameters = parameters;
        }

        @Override
        protected LoggerEx getLogger() {
            return LOGGER;
        }

        @Override
        protected AlarmEvaluator createEvaluator(final int index) {
            // Builds each element's path from the base tag component; for example tag Pumps/Flow
            // with index 2 becomes Pumps/Flow[2].
            QualifiedPath indexedTagPath = basePath.replace(
                "tag",
                "%s[%d]".formatted(basePath.getPathComponent("tag"), index)
            );
            // Each element is registered separately with the alarm manager, sharing the same
            // configuration and parameters.
            AlarmEvaluator evaluator = getAlarmManager().registerAlarm(
                indexedTagPath,
                parameters,
                config,
                context.getExpressionParseContext()
            );
            // Elements created after an observer is set get it at creation. Elements that already
            // exist are updated when the observer is added or removed.
            if (alarmObserver != null) {
                evaluator.addAlarmObserver(alarmObserver);
            }
            return evaluator;
        }

        @Override
        protected void destroyEvaluator(final AlarmEvaluator evaluator, final int index) {
            // Releasing an element unregisters just that element's alarm evaluator.
            evaluator.release();
        }

        @Override
        public void evaluate(final QualifiedValue value) {
            //Don't evaluate individual array elements if we're disabled
            synchronized (lock) {
                // When disabled the whole array value is dropped before any element sees it.
                if (!evalEnabled.get()) {
                    return;
                }
            }

            // Called outside the lock, so element evaluation does not hold it.
            super.evaluate(value);
        }

        @Override
        protected void evaluate(final AlarmEvaluator evaluator, final int index, final QualifiedValue arrayValue) {
            evaluator.evaluate(arrayValue);
        }

        @Override
        public void release() {
            // Release, reattach and enable calls fan out to every element evaluator that currently
            // exists.
            forEachEvaluator(((evaluator, index) -> evaluator.release()));
        }

        @Override
        public void reattach() {
            forEachEvaluator(((evaluator, index) -> evaluator.reattach()));
        }

        @Override
        public void setEvaluationEnabled(boolean value) {
            synchronized (lock) {
                // The flag and the elements are updated together under the lock, so evaluate sees
                // either the old state or the new one.
                evalEnabled.set(value);
                forEachEvaluator((evaluator, index) -> evaluator.setEvaluationEnabled(value));
            }
        }

        public boolean isEvaluationEnabled() {
            return evalEnabled.get();
        }

        @Override
        public void addAlarmObserver(AlarmObserver alarmObserver) {
            // The previous observer is removed from each element before the new one is added, so
            // calling this again with the same observer leaves each element with a single
            // registration.
            AlarmObserver previous = this.alarmObserver;
            this.alarmObserver = alarmObserver;
            forEachEvaluator((evaluator, index) -> {
                if (previous != null) {
                    evaluator.removeAlarmObserver(previous);
                }
                evaluator.addAlarmObserver(alarmObserver);
            });
        }

        @Override
        public void removeAlarmObserver(AlarmObserver alarmObserver) {
            // Clears whatever observer is stored, regardless of the argument passed in.
            AlarmObserver previous = this.alarmObserver;
            this.alarmObserver = null;
            if (previous != null) {
                forEachEvaluator((evaluator, index) -> evaluator.removeAlarmObserver(previous));
            }
        }

        @Override
        public AlarmStateSummary getState() {
            // Combines the state summaries of all element evaluators into one summary for
            // runtimeProps.
            return BasicAlarmStateSummary.fromStates(mapEvaluators(AlarmEvaluator::getState));
        }

        @Override
        public void sampleDiagnostics(final DiagnosticsSample sample) {
            // Reports only that the tag is alarmed, not per-element diagnostics.
            sample.addInfo("Is Alarmed", Boolean.TRUE.toString());
        }

        // region Nodes
        @Override
        public boolean hasChildren() {
            return true;
        }

        @Override
        public @Nullable Node getChildNode(final String name) {
            try {
                // Parses the index between the last brackets; for example Flow[3] has '[' at 4 and
                // ']' at 6, giving substring 3 and element 3. A name with no '[' or starting with
                // '[' is rejected.
                int openBracketIndex = name.lastIndexOf('[');
                if (openBracketIndex <= 0) {
                    return null;
                }

                int closingBracketIndex = name.lastIndexOf(']');
                if (closingBracketIndex <= openBracketIndex) {
                    return null;
                }

                int childIndex = Integer.parseInt(name.substring(openBracketIndex + 1, closingBracketIndex));
                return getEvaluatorAt(childIndex);
            } catch (Exception e) {
                LOGGER.warnf("Invalid array subpath for subscription: %s", name);
                return null;
            }
        }

        @Override
        public @Nullable Node getPropertyNode(final Property<?> property) {
            return null;
        }

        @Override
        public NodeDescription getBrowseInfo() {
            // Presents the array evaluator as a folder whose children are the element alarms.
            return NodeDescription.newBuilder()
                .name("array eval")
                .objectType(TagObjectType.Folder)
                .hasChildren(true)
                .build();
        }

        @Override
        public QualityCode browse(
            final List<NodeDescription> results,
            final BrowseFilter filter,
            final int startingOffset,
            final AtomicInteger currentOffset,
            final SecurityContext securityContext
        ) {
            // Lists one folder per existing element named like the indexed alarm path; filter and
            // offsets are not applied.
            String baseTag = basePath.getPathComponent("tag");
            forEachEvaluator((evaluator, index) -> {
                NodeDescription nodeDescription = NodeDescription.newBuilder()
                    .name("%s[%d]".formatted(baseTag, index))
                    .objectType(TagObjectType.Folder)
                    .hasChildren(true)
                    .build();
                results.add(nodeDescription);
            });
            return QualityCode.Good;
        }

        @Override
        public void setSubscription(NodeSubscription subscription) {

        }

        @Override
        public void setLeased(boolean value) {

        }

        //endregion
    }

    //region Nodes

    @Override
    public boolean hasChildren() {
        // Children exist only once an evaluator has been created.
        return evaluator != null;
    }

    @Override
    public @Nullable Node getChildNode(final String name) {
        return evaluator == null ? null : evaluator.getChildNode(name);
    }

    @Override
    public @Nullable Node getPropertyNode(final Property<?> property) {
        // A null property resolves to this actor itself.
        if (property == null) {
            return this;
        }

        // Runtime properties are answered here first; only other properties reach the evaluator.
        if (runtimeProps.contains(property)) {
            return runtimeProps.getPropertyNode(property);
        }

        return evaluator == null ? null : evaluator.getPropertyNode(property);
    }

    @Override
    public @Nullable NodeDescription getBrowseInfo() {
        return evaluator == null ? null : evaluator.getBrowseInfo();
    }

    @Override
    public void addBrowseInfo(final List<NodeDescription> results, final BrowseFilter filter) {
        NodeDescription nodeDescription = getBrowseInfo();
        // Without an evaluator nothing is added, including the metrics node.
        if (nodeDescription == null) {
            return;
        }
        // The metrics node, when the filter asks for it, is added ahead of the alarm node.
        if (filter.includeAlarmMetrics()) {
            results.add(AlarmMetricsNode.getNodeDescription("Alarm Metrics"));
        }
        results.add(nodeDescription);
    }

    public QualityCode browse(
        final List<NodeDescription> results,
        final BrowseFilter filter,
        final int startingOffset,
        final AtomicInteger currentOffset,
        final SecurityContext securityContext
    ) {
        if (evaluator == null) {
            // Browsing without an evaluator reports a configuration error instead of an empty Good
            // result.
            return QualityCode.Error_Configuration;
        }

        // Runtime properties are appended before the evaluator's own entries.
        runtimeProps.browse(results, filter, startingOffset, currentOffset);

        return evaluator.browse(results, filter, startingOffset, currentOffset, securityContext);
    }

    @Override
    public void setSubscription(final NodeSubscription subscription) {
        if (evaluator != null) {
            evaluator.setSubscription(subscription);
        } else if (subscription != null) {
            // A subscription made without an evaluator is told at once that the alarm is
            // misconfigured; a null subscription is ignored.
            subscription.valueChanged(CONFIG_ERROR_VALUE);
        }
    }

    @Override
    public void setLeased(final boolean value) {
        if (evaluator != null) {
            evaluator.setLeased(value);
        }
    }

    @Override
    public void read(
        final CompletableFuture<QualifiedValue> cf,
        final SecurityContext security,
        final Optional<SubIndex> subIndex
    ) {
        if (evaluator != null) {
            evaluator.read(cf, security, subIndex);
        } else {
            // Without an evaluator the read completes right away with the configuration error
            // value, so the caller's future is still completed.
            cf.complete(CONFIG_ERROR_VALUE);
        }
    }
    //endregion

}
