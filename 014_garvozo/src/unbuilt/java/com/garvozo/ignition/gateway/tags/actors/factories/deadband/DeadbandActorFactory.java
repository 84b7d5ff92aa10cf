/*
 * Builds and runs a per-tag filter that passes a new value on only when it differs enough from the
 * last value passed. The factory reads data type, deadband size and mode from the tag's
 * properties; createDeadband turns them into a Deadband, and create wraps that in a DeadbandActor.
 * The actor keeps the last passed value and asks its Deadband whether each incoming value has
 * changed. On reconfiguration it rebuilds the Deadband only when a monitored property changed, and
 * it forgets the last value either way.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.deadband;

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

import java.util.Set;

import org.python.google.common.collect.Sets;

/**
 * Deadband implementation.
 */
public class DeadbandActorFactory implements TagActorFactory {
    /**
     * Properties whose modification makes attemptConfiguration re-check applicability and rebuild
     * the Deadband.
     */
    private final static Set<Property<?>> KEY_PROPS;

    static {
        KEY_PROPS = Sets.newHashSet(
                WellKnownTagProps.DataType,
                WellKnownTagProps.Deadband,
                WellKnownTagProps.DeadbandMode,
                WellKnownTagProps.EngLow,
                WellKnownTagProps.EngHigh,
                WellKnownTagProps.EngLimitMode);
    }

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

    /**
     * Returns false when the mode is Off or the deadband size is not positive. An unset size
     * counts as 0.0001, so a tag with no size and a mode other than Off is applicable, while a
     * size of 0 or -1 is not.
     */
    public boolean isApplicable(PropertySet config) {
        DeadbandMode mode = config.getOrDefault(WellKnownTagProps.DeadbandMode);

        if (DeadbandMode.Off == mode)
            return false;

        Double db = config.getNonNull(WellKnownTagProps.Deadband, 0.0001);
        return db > 0.0;
    }

    public TagActor create(NodeContext context, PropertySet config) {
        return new DeadbandActor(createDeadband(config));
    }

    /**
     * Non-numeric types get NO_DEADBAND whatever the mode. Percent mode builds the band from the
     * engineering low/high range and the size; every other mode builds an absolute band, passing
     * true when the type is not floating point. An unset data type is treated as Int4, and an
     * unset size as 0.0001.
     */
    protected Deadband createDeadband(PropertySet config) {
        DataType dt = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        double dbLimit = config.getNonNull(WellKnownTagProps.Deadband, 0.0001);
        DeadbandMode mode = config.getOrDefault(WellKnownTagProps.DeadbandMode);

        if (!dt.isNumeric())
            return Deadband.NO_DEADBAND;

        Deadband deadband;
        if (DeadbandMode.Percent == mode) {
            deadband = Deadband.createPercent(config.getOrDefault(WellKnownTagProps.EngLow),
                    config.getOrDefault(WellKnownTagProps.EngHigh), dbLimit);
        } else {
            deadband = Deadband.createAbsolute(dbLimit, !dt.isFloatingPoint());
        }
        return deadband;
    }

    protected class DeadbandActor implements TagActor {
        Deadband db;
        /**
         * Last value this actor returned; null before initialize, after noActionConfiguration and
         * after each accepted reconfiguration.
         */
        QualifiedValue lastValue = null;
        /**
         * True when the previous incoming value had the same timestamp as the value last passed.
         */
        boolean duplicateTimestamps = false;

        public DeadbandActor(Deadband db) {
            this.db = db;
        }

        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.DEADBAND;
        }

        @Override
        public void initialize(NodeContext context, PropertySet config) {
            // Seeds the comparison with an Uncertain_InitialValue placeholder, so the first real
            // value is checked against it rather than against null.
            lastValue = QualityCode.Uncertain_InitialValue.toValue();
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
        }

        @Override
        public void noActionConfiguration() {
            lastValue = null;
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // If no monitored property changed, the current Deadband is kept. If one changed and
            // the tag no longer qualifies, returning false refuses the new configuration.
            if (PropertyUtils.anyModified(config, KEY_PROPS)) {
                if (!isApplicable(config))
                    return false;
                db = createDeadband(config);
            }
            lastValue = null;
            return true;
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            boolean prevDupTS = false;
            Deadband.DeadbandResult r = db.hasChanged(lastValue, value);

            prevDupTS = duplicateTimestamps;
            // A value whose timestamp repeats that of the last passed value sets this flag for the
            // next call.
            duplicateTimestamps = lastValue != null && value != null &&
                    lastValue.getTimestamp().equals(value.getTimestamp());

            // A value passes when the Deadband reports a change, or when the previous call had a
            // duplicate timestamp and this one does not. Example: the last value passed at t1, a
            // value at t1 within the band is dropped, and then a value at t2 within the band still
            // passes. Otherwise null is returned and lastValue stays as it was.
            if (r.isChanged() || (prevDupTS && !duplicateTimestamps)) {
                lastValue = value;
                return value;
            } else {
                return null;
            }
        }

        @Override
        public String toString() {
            return String.format("Deadband[db=%s, lastValue=%s]", db, lastValue);
        }
    }
}
