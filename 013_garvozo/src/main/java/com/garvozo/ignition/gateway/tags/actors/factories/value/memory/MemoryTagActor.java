/*
 * Holds and publishes the value of a memory tag, leaving storage and reconciliation to a
 * MemoryTagPersistenceState and publishing through fireValueChange. Initialization attaches one
 * listener to both the database-latched and memory-latched caches, then publishes the value the
 * state returns, or a null-valued default. Writes are rejected when the Value property is dynamic,
 * patch a clone of the last published value for sub-index writes, or replace it for direct writes;
 * each path completes the caller's future. destroy detaches the listeners and deletes the
 * persisted state.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.memory;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.CloneUtil;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.actors.factories.value.AbstractValueGeneratingActor;
import com.garvozo.ignition.gateway.tags.config.storage.resource.valueStore.TagProviderValueCache;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

public class MemoryTagActor extends AbstractValueGeneratingActor {

    private final LoggerEx logger;
    protected final MemoryTagPersistenceState persistenceState;

    protected MemoryTagActor(
        LoggerEx logger,
        MemoryTagPersistenceState persistenceState
    ) {
        this.logger = logger;
        this.persistenceState = persistenceState;
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

    /**
     * Published when the persistence state returns no value, both at initialization and on cache
     * sync.
     */
    protected QualifiedValue getDefaultValue() {
        return new BasicQualifiedValue(null);
    }

    /**
     * Leasing has no effect on this actor.
     */
    @Override
    public void setLeased(boolean leased) {
        //No-Op
    }

    @Override
    public boolean shouldPersistValue(NodeContext context) {
        return persistenceState.persistValue(context);
    }

    @Override
    public synchronized void initialize(
        NodeContext context,
        BoundPropertySet configuration
    ) {
        // Listeners are attached before the initial value is read and published.
        attachCacheListeners(context);
        QualifiedValue qv = persistenceState.onInitialize(context, configuration, getLastPublishedValue());

        if (qv == null) {
            qv = getDefaultValue();
        }

        fireValueChange(qv, false);
    }

    @Override
    public synchronized boolean attemptConfiguration(
        NodeContext context,
        VersionedPropertySet config
    ) {
        // ValueSource is compared case-insensitively with "memory"; any other source refuses
        // in-place reconfiguration.
        if (!isMemoryTagType(config)) {
            return false;
        }

        final QualifiedValue value = persistenceState.onAttemptConfiguration(context, config, getLastPublishedValue());
        fireValueChange(value, false);
        return true;
    }

    @Override
    public synchronized void destroy(NodeContext context, ShutdownReason reason) {
        detachCacheListeners(context);
        persistenceState.delete(context, reason);
    }

    @Override
    public synchronized Object processWrite(
        NodeContext context,
        CompletableFuture<QualityCode> cf,
        SecurityContext security,
        Object value,
        Optional<SubIndex> subIndex
    ) {
        // The dynamic check comes first, so a dynamic Value rejects sub-index writes too; every
        // branch returns the sentinel and reports its result only through cf.
        if (valueIsDynamic(context)) {
            rejectDynamicWrite(cf);
        } else if (subIndex.isPresent()) {
            processSubIndexWrite(context, cf, value, subIndex.get());
        } else {
            processDirectWrite(context, cf, value);
        }

        return WRITE_HANDLED_SENTINEL;
    }

    private void attachCacheListeners(NodeContext context) {
        // The same listener instance goes to both caches; its callback is not synchronized on the
        // actor, and a null from handleSyncValue falls back to the default value.
        TagProviderValueCache.ValueChangeListener changeListener = new TagProviderValueCache.ValueChangeListener() {
            @Override
            public void onValueChanged(@Nullable QualifiedValue qualifiedValue) {

                logger.tracef("Received update from value cache: qv=%s", qualifiedValue);
                QualifiedValue publishQv = persistenceState.handleSyncValue(context, qualifiedValue);
                QualifiedValue initValue = publishQv == null ? getDefaultValue() : publishQv;
                fireValueChange(initValue, false);
            }
        };

        persistenceState.dbLatchedValue.addValueChangeListener(context, changeListener);
        persistenceState.memoryLatchedValue.addValueChangeListener(context, changeListener);
    }

    private void detachCacheListeners(NodeContext context) {
        // Removal is keyed by context only, matching how the listeners were added.
        persistenceState.dbLatchedValue.removeValueChangeListener(context);
        persistenceState.memoryLatchedValue.removeValueChangeListener(context);
    }

    private void rejectDynamicWrite(CompletableFuture<QualityCode> cf) {
        cf.complete(QualityCode.Bad_ReadOnly.derive("The specified value is dynamic and cannot be written."));
    }

    private void processSubIndexWrite(
        NodeContext context,
        CompletableFuture<QualityCode> cf,
        Object value,
        SubIndex subIndex
    ) {
        QualityCode res;
        QualifiedValue qv = getLastPublishedValue();

        // A sub-index write needs an existing good-quality value; the clone keeps the patch off
        // the value already published.
        if (qv != null && qv.getQuality().isGood()) {
            try {
                qv = CloneUtil.cloneQualifiedValue(qv, Flags.of(1));
                res = subIndex.updateValue(qv, value);
                // The patched value takes the written value's timestamp when that is a
                // QualifiedValue, otherwise the current time.
                qv = updateTimestamp(qv, value);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is turned into an Error_Exception result.
                res = QualityCode.Error_Exception.derive(e.getMessage());
            }
        } else {
            res = QualityCode.Bad.derive("Value not present or bad quality.");
        }

        if (res.isGood()) {
            // Sub-index writes publish with force set, unlike direct writes.
            persistAndFireChange(context, qv, true);
        }
        cf.complete(res);
    }

    private void processDirectWrite(NodeContext context, CompletableFuture<QualityCode> cf, Object value) {
        QualifiedValue v = BasicQualifiedValue.fromObject(value);
        // A timestamp in the future is replaced with the current time; one 10 seconds ahead
        // becomes now, while past timestamps are kept.
        if (v.getTimestamp().getTime() > System.currentTimeMillis()) {
            v = BasicQualifiedValue.updateTimestamp(v);
        }
        persistAndFireChange(context, v, false);
        cf.complete(QualityCode.Good);
    }

    /**
     * Reads the configured Value property, which is null when unset.
     */
    protected QualifiedValue getLastConfiguredValue(VersionedPropertySet config) {
        return config.get(WellKnownTagProps.Value);
    }

    private boolean isMemoryTagType(PropertySet config) {
        return "memory".equalsIgnoreCase(config.getOrDefault(WellKnownTagProps.ValueSource));
    }

    private boolean valueIsDynamic(NodeContext context) {
        return context.isPropertyDynamic(WellKnownTagProps.Value);
    }

    private QualifiedValue updateTimestamp(QualifiedValue targetValue, Object sourceValue) {
        QualifiedValue targetQV;

        if (sourceValue instanceof QualifiedValue) {
            QualifiedValue updateQV = (QualifiedValue) sourceValue;
            Date updateTime = updateQV.getTimestamp();
            // Same clamp as direct writes: a source stamped ahead of the clock is replaced by a
            // fresh Date, otherwise its own time is kept alongside the target's value and quality.
            updateTime = updateTime.getTime() > System.currentTimeMillis() ? new Date() : updateTime;
            targetQV = new BasicQualifiedValue(targetValue.getValue(), targetValue.getQuality(), updateTime);
        } else {
            targetQV = BasicQualifiedValue.updateTimestamp(targetValue);
        }

        return targetQV;
    }

    public void persistAndFireChange(@Nullable NodeContext context, QualifiedValue value, boolean force) {
        // The value published is whatever writeValue returns, which may differ from the value
        // passed in; context may be null.
        QualifiedValue persistedValue = persistenceState.writeValue(context, value);
        fireValueChange(persistedValue, force);
    }
}
