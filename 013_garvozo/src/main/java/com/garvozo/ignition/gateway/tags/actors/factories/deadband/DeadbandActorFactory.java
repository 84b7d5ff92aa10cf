/*
 * Filters a tag's value stream so that values staying within a deadband of the last value passed
 * on are held back. isApplicable decides from the deadband mode and limit whether a tag needs this
 * at all, and create wraps the Deadband built by createDeadband in a DeadbandActor. The actor
 * keeps the last value it let through and a flag for repeated timestamps, both used by
 * processValue. KEY_PROPS serves both as the monitored property set and as the test for whether a
 * new configuration forces the Deadband to be rebuilt.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.deadband;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import java.util.Objects;
import java.util.Set;

public class DeadbandActorFactory implements TagActorFactory {

    /**
     * Any change to one of these properties can alter the deadband, so attemptConfiguration
     * rebuilds it only when one of them is modified.
     */
    private static final Set<Property<?>> KEY_PROPS =
        Sets.newHashSet(
            WellKnownTagProps.DataType, WellKnownTagProps.Deadband, WellKnownTagProps.DeadbandMode,
            WellKnownTagProps.EngLow, WellKnownTagProps.EngHigh, WellKnownTagProps.EngLimitMode
        );

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.DEADBAND;
    }

    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {

    }

    public boolean isApplicable(PropertySet config) {
        DeadbandMode mode = config.getOrDefault(WellKnownTagProps.DeadbandMode);
        if (DeadbandMode.Off == mode) {
            return false;
        }

        // A missing limit falls back to 0.0001, so a tag with no deadband set still counts as
        // applicable unless the mode is Off. Only an explicit limit of zero or below disables it.
        Double db = config.getNonNull(WellKnownTagProps.Deadband, 0.0001);
        return db > 0d;
    }

    public TagActor create(NodeContext context, PropertySet config) {
        return new DeadbandActor(createDeadband(config));
    }

    /**
     * Non-numeric types get NO_DEADBAND; a missing data type defaults to Int4, which is numeric.
     * Percent mode measures the limit against the EngLow..EngHigh range, and every other mode uses
     * it as an absolute difference, marked as integer when the type is not floating point.
     */
    protected Deadband createDeadband(PropertySet config) {
        DataType dt = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        double dbLimit = config.getNonNull(WellKnownTagProps.Deadband, 0.0001d);
        DeadbandMode mode = config.getOrDefault(WellKnownTagProps.DeadbandMode);

        if (!dt.isNumeric())
            return Deadband.NO_DEADBAND;

        Deadband deadband;
        if (DeadbandMode.Percent == mode) {
            deadband = Deadband.createPercent(
                config.getOrDefault(WellKnownTagProps.EngLow),
                config.getOrDefault(WellKnownTagProps.EngHigh),
                dbLimit
            );
        }
        else {
            deadband = Deadband.createAbsolute(
                dbLimit,
                !dt.isFloatingPoint()
            );
        }
        return deadband;
    }

    protected class DeadbandActor implements TagActor, Diagnosable {

        Deadband db;
        /**
         * Reference value for the deadband comparison. initialize seeds it with an
         * Uncertain_InitialValue placeholder, and each accepted configuration resets it to null.
         */
        QualifiedValue lastValue = null;
        /**
         * True when the last value processed carried the same timestamp as the last value let
         * through.
         */
        boolean duplicateTimestamps = false;

        public DeadbandActor(Deadband db) {
            this.db = db;
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            DiagnosticsSample s = sample.getSubSample("Deadband");
            s.addInfo("Last value", lastValue);
            db.sampleDiagnostics(s);
        }

        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.DEADBAND;
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet config) {
            lastValue = QualityCode.Uncertain_InitialValue.toValue();
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) { }

        @Override
        public void noActionConfiguration() {
            lastValue = null;
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // If the modified settings make the deadband no longer applicable, the configuration
            // is declined. Otherwise the deadband is rebuilt from the new settings.
            if (PropertyUtils.anyModified(config, KEY_PROPS)) {
                if (!isApplicable(config))
                    return false;

                db = createDeadband(config);
            }
            // Reset on every accepted configuration, even when no key property changed.
            lastValue = null;
            return true;
        }


        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            Deadband.DeadbandResult r = db.hasChanged(lastValue, value);

            boolean prevDupTS = duplicateTimestamps;
            // Example: the last value passed is stamped t=10. A value at t=10 inside the band is
            // dropped and sets the flag. A following value at t=11 inside the band sees prevDupTS
            // true and duplicateTimestamps false, so it is passed anyway and becomes lastValue.
            duplicateTimestamps = (lastValue != null && value != null) && Objects.equals(lastValue.getTimestamp(), value.getTimestamp());

            // pass the value if it left the deadband, or if a run of equal timestamps just ended
            if (r.isChanged() || (prevDupTS && !duplicateTimestamps)) {
                lastValue = value;
                return value;
            }

            // lastValue is left unchanged here, so the band is always measured from the last value
            // passed on, not from the last value seen.
            return null;
        }

        @Override
        public String toString() {
            return String.format(
                "Deadband[db=%s, lastValue=%s]", db, lastValue
            );
        }
    }
}
