/*
 * Decides whether a tag gets an alarming actor and builds it. Construction calls
 * AlarmRuntimeProps.registerLegacyRemappers; configureTagModel makes the alarm configuration and
 * evaluation-enabled flag dependant properties of atomic tags. The tag system can ask which
 * properties are monitored, whether the factory applies (only when at least one alarm definition
 * exists), and then create an AlarmingActor for the node context.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.alarming;

import com.google.common.collect.Sets;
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

    // Specific properties that can be used to identify if alarms need instantiated or not.
    public static final ConfigurationProperty<AlarmConfiguration> AlarmConfigProp = new BasicConfigurationProperty<>(WellKnownTagProps.Alarms);




    /**
     * These match the properties AlarmingActor.attemptConfiguration inspects to decide whether a
     * change can be applied in place or the alarm must be released and rebuilt.
     */
    private static final Set<Property<?>> KEY_PROPS = Sets.newHashSet(
            WellKnownTagProps.DataType,
            AlarmConfigProp,
            WellKnownTagProps.EngLow,
            WellKnownTagProps.EngHigh,
            WellKnownTagProps.AlarmEvalEnabled,
            WellKnownTagProps.Path
    );

    public static final ActorClassification CLASSIFICATION = ActorClassification.ALARMING;


    public AlarmingActorFactory() {
        // Runs each time a factory is constructed, before any actor is created by it.
        AlarmRuntimeProps.registerLegacyRemappers();
    }


    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {

        // atomic tags carry the alarm configuration and the alarm evaluation flag
        model.addDependantProperties(WellKnownTagProps.TagType,
                TagObjectType.AtomicTag,
                AlarmConfigProp,
                WellKnownTagProps.AlarmEvalEnabled
        );
    }


    @Override
    public ActorClassification getActorClassification() {
        return CLASSIFICATION;
    }


    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }


    public boolean isApplicable(PropertySet config) {
        // a sql alarm is instantiated if the definitions exist.
        AlarmConfiguration cfg = (AlarmConfiguration) config.getOrDefault(WellKnownTagProps.Alarms);
        // A null configuration or one with zero definitions returns false, so such a tag gets no
        // actor; this mirrors attemptConfiguration releasing the evaluator when the count drops to
        // zero.
        return cfg != null && cfg.getCount() > 0;
    }


    public TagActor create(NodeContext context, PropertySet config) {
        // The actor does not build its evaluators here; that happens when initialize is later
        // called with the tag config.
        return new AlarmingActor(context, config);
    }


    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {
    }

    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {

        // Same attribute AlarmingActor.addBrowseTraits adds, so browse traits can be given from
        // config without a live actor.
        desc.attributes(CommonTagAttributes.Alarms);
    }

}
