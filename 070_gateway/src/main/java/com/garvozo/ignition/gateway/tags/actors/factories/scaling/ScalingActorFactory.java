/*
 * Supplies the tag actor that scales values read from a tag and de-scales values written to it.
 * The factory names the scale properties it watches, decides from data type and scale mode whether
 * a tag gets the actor, and builds each actor around a ValueScaler configured once from the tag's
 * properties. The actor keeps that scaler for its whole life, so any change to a watched property
 * makes it refuse reconfiguration and be rebuilt with a new scaler.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.scaling;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.BoundPropertySet;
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

/** Actor factory which handles all scale related logic on the tag */
public class ScalingActorFactory implements TagActorFactory {

    /**
     * The same set is returned as the monitored properties and checked in attemptConfiguration, so
     * a property added here both gets watched and forces a rebuild when it changes.
     */
    private static final Set<Property<?>> KEY_PROPS =
            Sets.newHashSet(
                    WellKnownTagProps.ScaleMode,
                    WellKnownTagProps.ScaledLow,
                    WellKnownTagProps.ScaledHigh,
                    WellKnownTagProps.RawHigh,
                    WellKnownTagProps.RawLow,
                    WellKnownTagProps.ScaleFactor,
                    WellKnownTagProps.ClampMode);

    @Override
    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.SCALE;
    }

    /**
     * The factory holds no state, so startup and shutdown have nothing to do.
     */
    @Override
    public void startup(GatewayContext gwContext) {}

    @Override
    public void shutdown() {}

    @Override
    public boolean isApplicable(PropertySet config) {
        // When the tag has no data type set, Int4 is used.
        DataType dataType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        ScaleMode scaleMode = config.getOrDefault(WellKnownTagProps.ScaleMode);
        // Numeric tags qualify under any scale mode except Off, while Boolean tags qualify only
        // under BitInversion; for example, a Boolean tag in any other mode gets no scaling actor.
        return (dataType.isNumeric() && scaleMode != ScaleMode.Off)
                || (dataType == DataType.Boolean && scaleMode == ScaleMode.BitInversion);
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        desc.attributes(CommonTagAttributes.Scaling);
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        // The scaler is built here once from the current config; later edits do not reach it
        // except through a rebuild.
        return new ScalingActor(ValueScaler.configure(config));
    }

    protected class ScalingActor implements TagActor, WriteProcessor, Diagnosable {
        ValueScaler scalar;

        public ScalingActor(ValueScaler valueScaler) {
            scalar = valueScaler;
        }

        @Override
        public ActorClassification actorClassification() {
            return ScalingActorFactory.this.getActorClassification();
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {}

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {}

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // The scaler was configured when the actor was created, so keeping this actor after a
            // scale property changed would keep scaling with the old limits.
            if (PropertyUtils.anyModified(config, KEY_PROPS)) {
                // full reset required -> destroy and recreate
                return false;
            }
            // was not changing any scale related props
            return true;
        }

        @Override
        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
            desc.attributes(CommonTagAttributes.Scaling);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            // Every value coming from the tag passes through the scaler before going on.
            return scalar.scale(value);
        }

        @Override
        public Object processWrite(
                NodeContext context,
                CompletableFuture<QualityCode> cf,
                SecurityContext security,
                Object value,
                Optional<SubIndex> subIndex) {
            // data de-scaled before write operation
            QualifiedValue scaled = scalar.deScale(BasicQualifiedValue.fromObject(value));
            // The result keeps the caller's form: a QualifiedValue comes back as the de-scaled
            // QualifiedValue, and any other object is wrapped by fromObject above and returned as
            // just the de-scaled value.
            return value instanceof QualifiedValue ? scaled : scaled.getValue();
        }

        public void sampleDiagnostics(DiagnosticsSample sample) {
            // Reports the scaler's enabled flag as the text true or false.
            sample.addInfo("Is Scaled", Boolean.toString(scalar.isEnabled()));
        }
    }
}
