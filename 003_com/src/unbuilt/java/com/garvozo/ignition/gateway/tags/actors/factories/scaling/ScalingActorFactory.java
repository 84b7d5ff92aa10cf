/*
 * Supplies the tag actor that scales values. It declares which tag properties it watches and
 * decides from data type and scale mode whether a tag needs scaling. For such a tag it creates a
 * ScalingActor holding a ValueScaler built from the tag's config. The actor scales each value
 * passing through processValue and de-scales each write in processWrite, so clients see scaled
 * units while the source gets raw ones. A change to a watched property makes the actor refuse
 * in-place reconfiguration.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scaling;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ScaleMode;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

public class ScalingActorFactory implements TagActorFactory {

    /**
     * The seven scaling properties whose changes this factory watches and the actor checks on
     * reconfiguration.
     */
    private static final Set<Property<?>> KEY_PROPS = Sets.newHashSet(
        WellKnownTagProps.ScaleMode,
        WellKnownTagProps.ScaledLow,
        WellKnownTagProps.ScaledHigh,
        WellKnownTagProps.RawHigh,
        WellKnownTagProps.RawLow,
        WellKnownTagProps.ScaleFactor,
        WellKnownTagProps.ClampMode
    );

    @Override
    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.SCALE;
    }

    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {

    }

    @Override
    public boolean isApplicable(PropertySet config) {
        // A tag without a data type is judged as Int4.
        DataType dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        ScaleMode scaleMode = config.getOrDefault(WellKnownTagProps.ScaleMode);

        // Numeric types qualify for any mode but Off; Boolean qualifies only with BitInversion.
        return (dataType.isNumeric() && scaleMode != ScaleMode.Off)
            || (dataType == DataType.Boolean && scaleMode == ScaleMode.BitInversion);
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        desc.attributes(CommonTagAttributes.Scaling);
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        // Each call builds a new scaler chain, so a tag's exponential filter state is never shared
        // with another tag.
        return new ScalingActor(ValueScaler.configure(config));
    }

    protected class ScalingActor implements TagActor, WriteProcessor, Diagnosable {

        /**
         * Set once in the constructor and never rebuilt while the actor lives.
         */
        ValueScaler scalar;

        public ScalingActor(ValueScaler vs) {
            this.scalar = vs;
        }

        @Override
        public ActorClassification actorClassification() {
            return ScalingActorFactory.this.getActorClassification();
        }

        @Override
        public void initialize(NodeContext context, PropertySet config) {
            // no setup needed.
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            // nothing to clean up.
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Returning false when a scaling property changed means this actor can't take the new
            // config, since its scaler was built from the old values.
            if (PropertyUtils.anyModified(config, KEY_PROPS)) {
                return false; // our relevant props have changed.
            }

            return true;
        }

        @Override
        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
            desc.attributes(CommonTagAttributes.Scaling);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            return scalar.scale(value);
        }

        @Override
        public Object processWrite(NodeContext context,
                                   CompletableFuture<QualityCode> cf,
                                   SecurityContext securityContext,
                                   Object value,
                                   Optional<SubIndex> subIndex) {

            // A raw object or qualified value is wrapped and converted back to raw units. It is
            // then returned in the shape the caller passed: a qualified value stays one, and a
            // plain object comes back plain.
            QualifiedValue scaled = scalar.deScale(BasicQualifiedValue.fromObject(value));
            return value instanceof QualifiedValue ? scaled : scaled.getValue();
        }

        public void sampleDiagnostics(DiagnosticsSample sample) {
            // Reports whether the scaler is anything other than the pass-through singleton.
            sample.addInfo("Is Scaled", Boolean.toString(scalar.isEnabled()));
        }
    }

}
