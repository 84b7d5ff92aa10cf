/*
 * Applies an engineering-limit clamp mode to numeric tag values, both on incoming values and on
 * writes. create reads the mode, low and high limits and hands out one EngLimitActor per distinct
 * combination through a cache. EngLimitEnforcer holds those three settings and passes values to
 * the ClampMode's checkBounds. An actor accepts a new configuration only when none of KEY_PROPS
 * changed, so a change to the limits goes back through create for an actor matching the new
 * settings.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.limit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.BoundPropertySet;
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

public class EngLimitActorFactory implements TagActorFactory {

    private static final Set<Property<?>> KEY_PROPS =
        Sets.newHashSet(
            WellKnownTagProps.DataType, WellKnownTagProps.EngLimitMode, WellKnownTagProps.EngLow,
            WellKnownTagProps.EngHigh, WellKnownTagProps.ClampMode
        );

    /**
     * The soft-valued cache holds at most 1000 entries, so an actor can be evicted under memory
     * pressure and built again. The key is an int hash, so a config whose hash collides with a
     * different cached config gets its own uncached actor.
     */
    private Cache<Integer, EngLimitActor> cache = CacheBuilder.newBuilder()
        .maximumSize(1000L)
        .softValues()
        .build();

    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.ENGINEERING_LIMIT;
    }

    /**
     * Applicable only to numeric types (a missing type defaults to Int4) whose limit mode is
     * anything other than No_Clamp.
     */
    public boolean isApplicable(PropertySet config) {
        DataType dt = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
        return dt.isNumeric() &&
            config.getOrDefault(WellKnownTagProps.EngLimitMode) != ClampMode.No_Clamp;
    }

    @Override
    public void startup(GatewayContext gwContext) {

    }

    @Override
    public void shutdown() {

    }

    public TagActor create(NodeContext context, PropertySet config) throws ConfigurationException {
        // A missing mode falls back to No_Clamp. An entry stored as an explicit null is then
        // removed from the passed config, which changes the caller's property set.
        ClampMode mode = config.getNonNull(WellKnownTagProps.EngLimitMode, ClampMode.No_Clamp);
        if (config.get(WellKnownTagProps.EngLimitMode) == null) {
            config.remove(WellKnownTagProps.EngLimitMode);
        }

        // Missing limits default to 0.0 and 100.0.
        double low = config.getNonNull(WellKnownTagProps.EngLow, 0.0);
        double high = config.getNonNull(WellKnownTagProps.EngHigh, 100.0);

        try {
            // The key is Objects.hash of the mode's int value and both limits. The loader runs
            // only when the key is absent, so equal settings share one actor across create calls.
            EngLimitActor actor = cache.get(Objects.hash(mode.getIntValue(), low, high), () -> {
                return new EngLimitActor(new EngLimitEnforcer(mode, low, high));
            });
            EngLimitEnforcer cached = actor.enforcer;
            // The check compares each field. Double.compare treats NaN as equal to NaN and tells
            // 0.0 apart from -0.0, so limits that differ only in the sign of zero get a separate
            // actor.
            if (cached.mode != mode || Double.compare(cached.low, low) != 0
                || Double.compare(cached.high, high) != 0) {
                return new EngLimitActor(new EngLimitEnforcer(mode, low, high));
            }
            return actor;
        }
        catch (ExecutionException e) {
            // A failure inside the cache loader surfaces as ExecutionException and is rethrown as
            // a ConfigurationException.
            throw new ConfigurationException(e);
        }
    }

    protected class EngLimitActor implements TagActor, WriteProcessor {

        private final EngLimitEnforcer enforcer;

        public EngLimitActor(EngLimitEnforcer enforcer) {
            this.enforcer = enforcer;
        }

        @Override
        public ActorClassification actorClassification() {
            return getActorClassification();
        }

        @Override
        public void initialize(NodeContext context, BoundPropertySet configuration) {

        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {

        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // The enforcer is final and is shared through the cache, so a change to any key
            // property is declined rather than applied in place.
            return !PropertyUtils.anyModified(config, KEY_PROPS);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            return enforcer.checkBounds(value);
        }

        @Override
        public Object processWrite(
            NodeContext context,
            CompletableFuture<QualityCode> cf,
            SecurityContext security,
            Object value,
            Optional<SubIndex> subIndex
        ) {
            // Write path: the raw value is wrapped and checked. An out-of-range result completes
            // the write future with Bad_OutOfRange and returns the handled sentinel. Every other
            // result returns the original value unchanged, not the checked one.
            QualifiedValue boundedValue = enforcer.checkBounds(BasicQualifiedValue.fromObject(value));
            if (QualityCode.Bad_OutOfRange.equals(boundedValue.getQuality())) {
                cf.complete(boundedValue.getQuality());
                return WriteProcessor.WRITE_HANDLED_SENTINEL;
            }
            return value;
        }
    }

    /**
     * Holds one mode and limit pair. Each check goes to the mode's checkBounds, so the clamping
     * rule lives in ClampMode.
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
