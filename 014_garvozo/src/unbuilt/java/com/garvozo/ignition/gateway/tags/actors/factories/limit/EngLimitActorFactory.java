/*
 * Applies engineering limits to numeric tag values and to writes. create reads the clamp mode and
 * the low/high limits into an EngLimitEnforcer, which hands the bounds check to the ClampMode, and
 * wraps it in an EngLimitActor. One actor may serve many tags, so the actor keeps no per-tag
 * state, and its initialize and destroy do nothing. A change to any monitored limit property makes
 * the actor refuse reconfiguration.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.limit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ConfigurationException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.WriteProcessor;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Enforces engineering limits on tag values. Writes that fall out of range are rejected
 * with a Bad_OutOfRange quality.
 * <p>
 * Actors are cached by clamp mode and limits, so identical configurations share an instance.
 */
public class EngLimitActorFactory implements TagActorFactory {
    private static final Set<Property<?>> KEY_PROPS;

    static {
        KEY_PROPS = Sets.newHashSet(
                WellKnownTagProps.EngLimitMode,
                WellKnownTagProps.EngLow,
                WellKnownTagProps.EngHigh,
                WellKnownTagProps.ClampMode
        );
    }

    /**
     * Holds at most 1000 actors. Soft values let the garbage collector reclaim unused ones, after
     * which get builds a new one for the same key.
     */
    private Cache<Integer, EngLimitActor> cache;

    public EngLimitActorFactory() {
        cache = CacheBuilder.newBuilder().maximumSize(1000).softValues().build();
    }

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.ENGINEERING_LIMIT;
    }

    /**
     * Applicable only to numeric data types (an unset type is treated as Int4) whose engineering
     * limit mode is anything but No_Clamp.
     */
    public boolean isApplicable(PropertySet config) {
        DataType dt = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        return dt.isNumeric() && config.getOrDefault(WellKnownTagProps.EngLimitMode) != ClampMode.No_Clamp;
    }

    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {
    }

    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        // Unset values fall back to No_Clamp, 0.0 and 100.0.
        ClampMode mode = config.getNonNull(WellKnownTagProps.EngLimitMode, ClampMode.No_Clamp);

        if (config.get(WellKnownTagProps.EngLimitMode) == null)
            config.remove(WellKnownTagProps.EngLimitMode);

        double low = config.getNonNull(WellKnownTagProps.EngLow, 0.0);
        double high = config.getNonNull(WellKnownTagProps.EngHigh, 100.0);


        try {
            // The key is only a hash of mode, low and high, so two different configurations can
            // share a key.
            EngLimitActor actor = cache.get(Objects.hash(mode.getIntValue(), low, high),
                    () -> new EngLimitActor(new EngLimitEnforcer(mode, low, high)));
            EngLimitEnforcer cached = actor.enforcer;
            // When the cached actor was built for other limits under the same key, a fresh
            // uncached actor is returned for this configuration. Double.compare treats NaN as
            // equal to NaN and 0.0 as different from -0.0.
            if (cached.mode != mode || Double.compare(cached.low, low) != 0
                    || Double.compare(cached.high, high) != 0)
                return new EngLimitActor(new EngLimitEnforcer(mode, low, high));
            return actor;
        } catch (ExecutionException e) {
            throw new ConfigurationException(e);
        }

    }

    protected class EngLimitActor implements TagActor, WriteProcessor {
        /**
         * Final, so the limits of a cached actor never change while other tags share it.
         */
        private final EngLimitEnforcer enforcer;

        public EngLimitActor(EngLimitEnforcer enforcer) {
            this.enforcer = enforcer;
        }

        @Override
        public ActorClassification actorClassification() {
            return getActorClassification();
        }

        @Override
        public void initialize(NodeContext context, PropertySet configuration) {
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
        }

        /**
         * Only changes to the limit properties require a new actor.
         */
        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            return !PropertyUtils.anyModified(config, KEY_PROPS);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            return enforcer.checkBounds(value);
        }

        @Override
        public Object processWrite(NodeContext context, CompletableFuture<QualityCode> cf, SecurityContext security,
                                   Object value, Optional<SubIndex> subIndex) {
            // The written object is wrapped and checked with the same enforcer that processValue
            // uses.
            QualifiedValue boundedValue = enforcer.checkBounds(BasicQualifiedValue.fromObject(value));

            // Only an out-of-range quality stops the write: cf is completed with that quality and
            // the sentinel is returned. Any other result, even one where checkBounds returned a
            // different value, lets the original written object through unchanged.
            if (QualityCode.Bad_OutOfRange.equals(boundedValue.getQuality())) {
                cf.complete(boundedValue.getQuality());
                return WRITE_HANDLED_SENTINEL;
            }
            return value;
        }
    }

    /**
     * Fields are package-visible so that create can compare a cached enforcer against the
     * requested mode and limits.
     */
    public static class EngLimitEnforcer {
        ClampMode mode;
        double low;
        double high;

        public EngLimitEnforcer(ClampMode mode, double low, double high) {
            this.mode = mode;
            this.low = low;
            this.high = high;
        }

        protected QualifiedValue checkBounds(QualifiedValue v) {
            return mode.checkBounds(v, low, high);
        }
    }
}
