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
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Tag actor that owns one alarm evaluator for a tag, or none when the tag has no alarm
 * configuration. Every method checks alarmEval for null because initializeEval leaves it unset in
 * that case.
 */
public class AlarmingActor implements TagActor, AlarmObserver, Node, BrowsableNode, Diagnosable {

    private static LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.alarming");

    private AlarmEvaluator alarmEval;
    private NodeContext context;
    private AlarmRuntimeProps almPropMgr;


    /**
     * The config is not read here. The evaluator is built later by initialize, so a new actor has
     * only runtime properties until then.
     */
    public AlarmingActor(NodeContext context, PropertySet config) {
        this.context = context;

        this.almPropMgr = new AlarmRuntimeProps();
    }

    protected NodeContext getContext() { return this.context; }


    @Override
    public ActorClassification actorClassification() { return ActorClassification.ALARMING; }


    // adjust the alarm definitions for proper handling out-of-eng-range alarms
    // this modified configuration should not be persisted.
    protected AlarmConfiguration modifyAlarmConfigurationForExecution(AlarmConfiguration configuration) {

        // A null configuration yields null, which makes initializeEval return without creating an
        // evaluator.
        if (configuration == null)
            return null;

        // A fresh configuration is built so the stored definitions are never changed. Out-of-range
        // definitions are copied before their setpoints are rebound.
        BasicAlarmConfiguration executionConfiguration = new BasicAlarmConfiguration();

        for (AlarmDefinition d : configuration.getDefinitions()) {
            if (AlarmMode.OutOfEngRange.equals(d.getOrDefault(AlarmModeProperties.Mode))) {
                // if the alarm is an out-of-range type, then we will replace the SetpointA and
                // SetpointB properties with expression bindings referencing the this.engLow/engHigh
                // values
                AlarmDefinition copy = new BasicAlarmDefinition(d);
                // SetpointA becomes the lower bound and SetpointB the upper, each bound by
                // expression to the tag's current engineering limits, so a range change reaches
                // the alarm without editing the definition.
                copy.setBoundProperty(AlarmModeProperties.SetpointA, new BoundAlarmProperty("{this.engLow}", BoundAlarmProperty.BindType.Expression));
                copy.setBoundProperty(AlarmModeProperties.SetpointB, new BoundAlarmProperty("{this.engHigh}", BoundAlarmProperty.BindType.Expression));
                executionConfiguration.add(copy);

            } else {
                // All other definitions are added as the same instance, not copied.
                executionConfiguration.add(d);
            }
        }

        return executionConfiguration;
    }


    protected void initializeEval(PropertySet config) {

        // Parameters are only available when the config is a TagPropertyModel; otherwise the
        // evaluator gets null parameters.
        PropertyValueSource parameters = (config instanceof TagPropertyModel) ? ((TagPropertyModel) config).getParameters() : null;

        // A missing data type is treated as Int4, so a tag without one is alarmed as a scalar.
        DataType dt = (DataType) config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        AlarmConfiguration alarmConfig = modifyAlarmConfigurationForExecution((AlarmConfiguration) config.getOrDefault(WellKnownTagProps.Alarms));

        QualifiedPath path = QualifiedPath.of("prov", context.getProviderContext().getName(), "tag", context.getPath().toStringPartial());

        // With no alarm configuration, alarmEval stays null and the actor acts as an empty node.
        if (alarmConfig == null)
            return;

        // Array tags get one registered alarm per element through ArrayAlarmEvaluator; scalar tags
        // register a single alarm with the gateway alarm manager under the tag path.
        if (dt.isArray())
            alarmEval = new ArrayAlarmEvaluator(parameters, alarmConfig, path);
        else
            alarmEval = context.getProviderContext().getGatewayContext().getAlarmManager().registerAlarm(path, parameters, alarmConfig, context.getExpressionParseContext());

        // The observer must be set before updateRuntimeProperties and before evaluation, so
        // transitions reach alarmTransitioned.
        alarmEval.setAlarmObserver(this);
        alarmEval.setEvaluationEnabled((Boolean) config.getOrDefault(WellKnownTagProps.AlarmEvalEnabled));

        // push the current alarm state to the runtime properties
        updateRuntimeProperties();

        logger.debugf("Created alarm for path '%s': %s", path, alarmEval);
    }


    @Override
    public void initialize(NodeContext context, PropertySet config) {

        // if the node is being reinitialized, we don't want to recreate the alarms, that would be bad
        if (this.alarmEval != null) {

            // we do want to double-check things, though, and protect against scenarios where the model
            // was created but this actor was not correctly hooked to the tag data.
            alarmEval.setAlarmObserver(this);
            ((AlarmEvaluator) alarmEval).setEvaluationEnabled((Boolean) config.getOrDefault(WellKnownTagProps.AlarmEvalEnabled));
            // Reusing the existing evaluator keeps alarm state (active, acked, shelved) across
            // reinitialization. Creating a new one would register the same path again.
            alarmEval.reattach();
            logger.debugf("Alarm reattached");

        } else {

            // Only the first initialize, or one after a release that returned false from
            // attemptConfiguration, builds the evaluator.
            this.initializeEval(config);
        }


    }



    @Override
    public void destroy(NodeContext context, ShutdownReason reason) {

        if (this.alarmEval != null) {
            // The observer is detached in every case so a retained evaluator no longer calls back
            // into this actor.
            this.alarmEval.setAlarmObserver(null);

            // if this was just a config shuffle, don't release the alarm
            if (reason != ShutdownReason.AttemptConfiguration) {
                // On AttemptConfiguration the evaluator is kept so a following initialize on this
                // actor can reattach it. Any other reason frees the registered alarms.
                this.alarmEval.release();

                logger.debugf("Alarm released");
            }
        }
    }



    @Override
    public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {

        // shouldn't happen, but... want to be safe
        if (this.alarmEval == null) return false;

        // if the alarm is being renamed, things get complicated
        if (config.isModified(WellKnownTagProps.Path)) {
            // Each false return below follows a release, so the actor is rebuilt and a new alarm
            // is registered under the new path or configuration.
            alarmEval.release();
            return false;
        }

        // if all the alarms are removed, we need to get the heck out of here
        if (config.isModified(WellKnownTagProps.Alarms)) {

            // Any change to the alarm list forces a rebuild. The release here only covers the case
            // where no alarms remain; otherwise the evaluator is left for destroy to handle.
            AlarmConfiguration alarmConfig = (AlarmConfiguration) config.get(WellKnownTagProps.Alarms);
            if (alarmConfig == null || alarmConfig.getCount() == 0)
                alarmEval.release();

            return false;
        }

        // if the data type went from/to array to/from not-array, we have some things to update
        if (config.isModified(WellKnownTagProps.DataType)) {

            DataType cur = (DataType) config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            // Rebuild only when array-ness flipped. For example, Int4 to Int8 keeps the evaluator,
            // while Int4 to Int4Array does not.
            if (cur.isArray() != (alarmEval instanceof AlarmingActor.ArrayAlarmEvaluator)) {
                alarmEval.release();
                return false;
            }
        }

        // if the eng range changed AND the alarms care about that, we need to reinitialize them
        if ((config.isModified(WellKnownTagProps.EngLow) || config.isModified(WellKnownTagProps.EngHigh))) {

            // A range change only matters when some definition uses percent deadband. Out-of-range
            // setpoints follow through their expression bindings instead.
            if (needsEngUnits((AlarmConfiguration) config.getOrDefault(WellKnownTagProps.Alarms))) {
                alarmEval.release();
                return false;
            }

        }

        // if the eval enabled flag changed, update it
        if (config.isModified(WellKnownTagProps.AlarmEvalEnabled)) {
            // Only the enabled flag changed, so the same evaluator is kept and true is returned.
            alarmEval.setEvaluationEnabled((Boolean) config.getOrDefault(WellKnownTagProps.AlarmEvalEnabled));

            // reset the properties, for safety
            updateRuntimeProperties();
        }


        return true;
    }


    protected boolean needsEngUnits(@Nullable AlarmConfiguration cfg) {

        // check for ranges first...
        if (cfg != null && cfg.getCount() != 0)
            return cfg.getDefinitions().stream().anyMatch(this::needsEngUnits);

        // Null or empty configurations never need engineering units.
        return false;
    }

    /*
        test if the given alarm needs to evaluate engineering units
     */
    protected boolean needsEngUnits(AlarmDefinition alm) {

        return alm.getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Percent;
    }



    @Override
    public QualifiedValue processValue(QualifiedValue value) {

        if (this.alarmEval == null)
            return value;

        // Backfilled values are passed through but never evaluated, so historical data cannot
        // trigger alarms.
        if (!value.getQuality().is(QualityCode.Good_Backfill))
            this.alarmEval.evaluate(value);

        return value;
    }



    // synthesize the browsing traits
    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {

        desc.attributes(CommonTagAttributes.Alarms);
    }


    @Override
    public void alarmConfigurationChanged(String alarmName, PropertyValue value) {

        if (value == null)
            return;

        logger.infof("Alarm config changed, name=%s, property=%s, value=%s", alarmName, value.getProperty(), value.getValue());

        // The write goes to the persisted model, not to the execution copy built by
        // modifyAlarmConfigurationForExecution.
        AlarmConfiguration ac = getContext().getPropertyModel().get(WellKnownTagProps.Alarms);

        boolean found = false;

        if (ac != null) {

            AlarmDefinition def = ac.get(alarmName);

            if (def != null) {
                def.set(value);
                found = true;

                // if we found one, force a save
                getContext().save();
            }
        }

        // A missing configuration and an unknown alarm name are both reported the same way.
        if (!found)
            logger.errorf("Attempted to write property '%s' for alarm '%s': alarm config could not be found.", value.getProperty(), alarmName);
    }


    @Override
    public void alarmTransitioned(AlarmEvent event, AlarmStateTransition transition) {

        // check if this transition has a scripting event associated with it
        CommonTagScripts.EventDescriptor eid = null;

        // Only Active, Clear and Ack have tag script events. Any other transition dispatches
        // nothing but still refreshes properties below.
        switch (transition) {
            case Active: eid = CommonTagScripts.ALARM_ACTIVE; break;
            case Clear: eid = CommonTagScripts.ALARM_CLEAR; break;
            case Ack : eid = CommonTagScripts.ALARM_ACKED; break;
        }

        if (eid != null)
            getContext().dispatchScriptEvent(eid.getId(), new PyAlarmEventImpl(event));

        // update the properties if the transition could modify the state of an alarm
        // note that NOT having a transition to notify means the notify state could
        // change, so we must always refresh the properties.
        updateRuntimeProperties();
    }


    @Override
    public void shelvedStateChanged() {

        // ensure the shelved properties update appropriately
        updateRuntimeProperties();
    }


    protected void updateRuntimeProperties() {
        // Runtime properties show the combined state of the evaluator. Before the evaluator exists
        // there is nothing to push.
        if (this.almPropMgr != null && this.alarmEval != null)
            this.almPropMgr.updateState(this.alarmEval.getState());
    }


    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        if (this.alarmEval != null)
            this.alarmEval.sampleDiagnostics(sample);
    }



    /*
        if the data type of this tag is an array, then various components of this
        alarm implementation need to handle things a little bit differently. This
        evaluator is used instead of the normal sqlAlarm evaluator in that case.
     */
    protected class ArrayAlarmEvaluator extends ArrayEvaluator<AlarmEvaluator> implements AlarmEvaluator {

        /**
         * One alarm per array element, all sharing the same configuration and parameters.
         */
        private PropertyValueSource parameters;
        private AlarmConfiguration config;
        private boolean evalEnabled = true;
        private QualifiedPath basePath;

        public ArrayAlarmEvaluator(PropertyValueSource parameters, AlarmConfiguration config, QualifiedPath basePath) {
            super();

            this.config = config;
            this.basePath = basePath;
            this.parameters = parameters;
        }


        @Override
        protected LoggerEx getLogger() {
            return logger;
        }

        @Override
        protected AlarmEvaluator createEvaluator(int index) {

            // Element alarms use the tag path with the index appended. For example, tag "Motors"
            // gives "Motors[2]" for index 2.
            QualifiedPath path = this.basePath.replace("tag", String.format("%s[%d]", basePath.getPathComponent("tag"), index));

            return getContext().getProviderContext()
                                    .getGatewayContext()
                                    .getAlarmManager()
                                    .registerAlarm(path, parameters, config, getContext().getExpressionParseContext());
        }

        @Override
        protected void destroyEvaluator(AlarmEvaluator evaluator, int index) {
            evaluator.release();
        }


        // these needs to synchronize to ensure that we can guarantee that evaluation will stop
        // once the evaluation enabled changes
        @Override
        public void evaluate(QualifiedValue value) {

            // Only the flag read is synchronized. The lock orders it against setEvaluationEnabled,
            // while element evaluation runs outside the lock.
            synchronized (this) {
                if (!evalEnabled) return;
            }

            super.evaluate(value);
        }


        @Override
        protected void evaluate(AlarmEvaluator evaluator, int index, QualifiedValue arrayValue) {
            evaluator.evaluate(arrayValue);
        }


        @Override
        public void release() {
            for (AlarmEvaluator e : getEvaluators())
                e.release();
        }

        @Override
        public void reattach() {
            for (AlarmEvaluator e : getEvaluators())
                e.reattach();
        }


        @Override
        public void setEvaluationEnabled(boolean value) {

            synchronized (this) {
                this.evalEnabled = value;

                for (AlarmEvaluator e : getEvaluators())
                    e.setEvaluationEnabled(value);
            }
        }

        public boolean isEvaluationEnabled() {
            return evalEnabled;
        }

        /**
         * Element alarms keep no actor observer, so element transitions do not dispatch tag
         * scripts here.
         */
        @Override
        public void setAlarmObserver(AlarmObserver value) {
            // just ignore this
        }


        /*
            Returns an amalgam of states, since this is representing a collection of 'real' alarms.
         */
        @Override
        public AlarmStateSummary getState() {

            // Element states are merged into one summary for the runtime properties.
            return BasicAlarmStateSummary.fromStates(
                    getEvaluators().stream().map(AlarmEvaluator::getState).collect(Collectors.toList()));
        }


        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Is Alarmed", Boolean.TRUE.toString());
        }


        //
        // Node Interface
        //

        @Override
        public boolean hasChildren() { return true; }

        @Override
        public Node getChildNode(String name) {

            try {
                // Names must contain "[n]" after at least one character. For example, "Motors[3]"
                // gives index 3, while "[3]" and "Motors]3[" give null.
                int openIndex = name.lastIndexOf('[');

                if (openIndex <= 0)
                    return null;

                int closeIndex = name.lastIndexOf(']');

                if (closeIndex <= openIndex)
                    return null;

                int index = Integer.parseInt(name.substring(openIndex + 1, closeIndex));

                // Indices outside the current number of element evaluators give null rather than
                // an exception.
                if (index < 0 || index >= getEvaluators().size())
                    return null;

                // Assumes the registered element evaluators are also Nodes; a failed cast falls
                // into the catch and is logged.
                return (Node) getEvaluators().get(index);
            }
            catch (Exception e) {

                logger.warnf("Invalid array subpath for subscription: %s", name);
                return null;
            }
        }


        @Override
        public Node getPropertyNode(Property<?> property) {
            return null;
        }

        @Override
        public NodeDescription getBrowseInfo() {
            return NodeDescription.newBuilder()
                    .name("array eval")
                    .objectType(TagObjectType.Folder)
                    .hasChildren(true)
                    .build();
        }

        @Override
        public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {

            // Only one description per element is added. startingOffset, currentOffset and filter
            // are not applied here.
            this.basePath.getPathComponent("tag");

            for (int i=0; i < getEvaluators().size(); i++)
                results.add(NodeDescription.newBuilder()
                                .name(String.format("%s[%d]", this.basePath.getPathComponent("tag"), i))
                                .objectType(TagObjectType.Folder)
                                .hasChildren(true)
                                .build());

            return QualityCode.Good;
        }

        @Override
        public void setSubscription(NodeSubscription subscription) {
            // this will never be relevant in the case of array elements
        }

        @Override
        public void setLeased(boolean value) {
            // again, doesn't even do anything for individual elements.
        }
    }


    //
    // NODE
    //

    @Override
    public boolean hasChildren() {
        return this.alarmEval != null;
    }

    @Override
    public Node getChildNode(String name) {
        return this.alarmEval == null ? null : this.alarmEval.getChildNode(name);
    }

    @Override
    public Node getPropertyNode(Property<?> property) {

        // A null property addresses the actor node itself.
        if (property == null)
            return this;

        // Runtime alarm properties take precedence over properties of the evaluator.
        if (this.almPropMgr.contains(property))
            return this.almPropMgr.getPropertyNode(property);


        return this.alarmEval == null ? null : this.alarmEval.getPropertyNode(property);
    }

    @Override
    public NodeDescription getBrowseInfo() {
        return this.alarmEval == null ? null : this.alarmEval.getBrowseInfo();
    }


    //
    // BROWSABLE NODE
    //

    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset, SecurityContext securityContext) {

        if (this.alarmEval == null)
            return QualityCode.Error_Configuration;

        // make sure that we include our runtime properties along side children.
        this.almPropMgr.browse(results, filter, startingOffset, currentOffset);

        return this.alarmEval.browse(results, filter, startingOffset, currentOffset, securityContext);
    }

    @Override
    public void setSubscription(NodeSubscription subscription) {

        if (this.alarmEval != null)
            alarmEval.setSubscription(subscription);

        // if the alarm eval is NOT defined, subscriptions are invalid.
        // we should tear these down.
        else if (subscription != null)
            subscription.valueChanged(QualifiedValue.CONFIG_ERROR.derive("Alarm evaluator is not correctly instantiated on the tag actor."));
    }


    //
    // ALARM EVALUATOR
    //

    @Override
    public void setLeased(boolean value) {

        if (this.alarmEval != null)
            this.alarmEval.setLeased(value);
    }


    @Override
    public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {

        if (this.alarmEval != null)
            this.alarmEval.read(cf, security, subIndex);
        else
            cf.complete(QualifiedValue.CONFIG_ERROR.derive("Alarm evaluator is not correctly instantiated on the tag actor."));
    }

}
