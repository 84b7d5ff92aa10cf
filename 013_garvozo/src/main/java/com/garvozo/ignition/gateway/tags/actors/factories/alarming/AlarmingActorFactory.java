package com.garvozo.ignition.gateway.tags.actors.factories.alarming;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Set;

public class AlarmingActorFactory implements TagActorFactory {

    /**
     * Wraps the Alarms property so it can be registered as a dependant configuration property of
     * atomic tags.
     */
    private static final ConfigurationProperty<AlarmConfiguration> ALARM_CONFIG_PROP = new BasicConfigurationProperty(WellKnownTagProps.Alarms);

    /**
     * Changes to these properties are passed to the actor. Path, Alarms, DataType and, with
     * percent deadbands, EngLow/EngHigh lead it to rebuild. AlarmEvalEnabled is applied in place.
     */
    private static final Set<Property<?>> KEY_PROPS = Set.of(
        // The big one: config. Handles both alarm config and eval enabled
        ALARM_CONFIG_PROP,
        WellKnownTagProps.AlarmEvalEnabled,

        // Alarm updates are triggered by data type change.
        // The reason for this is that for a data tag, changing from atomic to array will change
        // which concrete alarm evaluator class gets used.
        WellKnownTagProps.DataType,
        //Properties that influence out of eng range alarms. These should trigger the actor and evaluator rebuild
        WellKnownTagProps.EngLow,
        WellKnownTagProps.EngHigh,

        // A path change forces the alarm evaluator to be rebuilt.
        WellKnownTagProps.Path
    );

    static {
        // Ensures that deserialization of runtime properties will map old data as expected
        AlarmRuntimeProps.registerLegacyRemappers();
    }

    public AlarmingActorFactory() {

    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel mutableConfigurationPropertyModel) {
        // The alarm configuration and eval flag are offered only on tags whose type is AtomicTag.
        mutableConfigurationPropertyModel.addDependantProperties(
            WellKnownTagProps.TagType,
            TagObjectType.AtomicTag,
            ALARM_CONFIG_PROP,
            WellKnownTagProps.AlarmEvalEnabled
        );
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.ALARMING;
    }

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    public boolean isApplicable(PropertySet propertySet) {
        AlarmConfiguration alarmConfiguration = propertySet.getOrDefault(WellKnownTagProps.Alarms);
        // An actor is created only when at least one alarm is configured, matching the release in
        // attemptConfiguration when the alarm count drops to zero.
        return alarmConfiguration != null && alarmConfiguration.getCount() > 0;
    }

    public TagActor create(NodeContext context, PropertySet propertySet) {
        return new AlarmingActor(context);
    }

    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet props) {
        desc.attributes(CommonTagAttributes.Alarms);
    }

    @Override
    public void startup(GatewayContext gatewayContext) {

    }

    @Override
    public void shutdown() {

    }
}
