/*
 * Persists the whole security level configuration as one JSON document in a single
 * SecurityLevelRecord row with id 0, and turns changes to that row into events. setup() must run
 * first so the table exists; onStartup() then registers this object as a listener on
 * SecurityLevelRecord.META and onShutdown() removes it. get() reads row 0 and parses it with
 * SecurityLevelConfig.GSON, while update() serializes a collection into that same row, saves it
 * and asks the persistence layer to announce the change. Each add, update or delete callback posts
 * a payload-free ConfigUpdateEvent on the injected event bus, so subscribers must call get() to
 * see the new state.
 */
package com.garvozo.ignition.gateway.auth.security.level;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.sql.SQLException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import fenmevik.dataset.SQuery;

public class PersistentRecordSecurityLevelConfigService extends AbstractLifecycle implements
    IRecordListener<SecurityLevelRecord>, SecurityLevelConfigService {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.PersistentRecordSecurityLevelConfigService");

    private final GatewayContext gatewayContext;

    private final EventBus eventBus;

    public PersistentRecordSecurityLevelConfigService(@Nonnull GatewayContext gatewayContext, @Nonnull EventBus eventBus) {
        this.gatewayContext = gatewayContext;
        this.eventBus = eventBus;
    }

    /**
     * Brings the SECURITY_LEVELS table in line with the record's META definition. It is separate
     * from the lifecycle startup, so callers must invoke it before get() or update() touch the
     * table.
     */
    public void setup() throws SQLException {
        LOG.debug("Setting up...");
        long t0 = System.nanoTime();
        gatewayContext.getSchemaUpdater().updatePersistentRecords(SecurityLevelRecord.META);
        LOG.infof("Set up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onStartup() {
        LOG.debug("Starting up...");
        long t0 = System.nanoTime();
        SecurityLevelRecord.META.addRecordListener(this);
        LOG.infof("Started up in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Override
    protected void onShutdown() {
        LOG.debug("Shutting down...");
        long t0 = System.nanoTime();
        SecurityLevelRecord.META.removeRecordListener(this);
        LOG.infof("Shut down in %d ms", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0));
    }

    @Nonnull
    private static ImmutableCollection<SecurityLevelConfig> deserialize(@Nullable SecurityLevelRecord record) {
        if (record == null) {
            return ImmutableSet.of();
        }

        final Collection<SecurityLevelConfig> securityLevelConfigCollection =
            SecurityLevelConfig.GSON.fromJson(
                record.getConfig(),
                new TypeToken<Collection<SecurityLevelConfig>>() {}.getType()
            );
        return ImmutableSet.copyOf(securityLevelConfigCollection);
    }

    @Nonnull
    private static String serialize(@Nonnull ImmutableCollection<SecurityLevelConfig> configs) {
        return SecurityLevelConfig.GSON.toJson(
            configs,
            new TypeToken<Collection<SecurityLevelConfig>>() {}.getType()
        );
    }

    ///// SecurityLevelConfigService /////

    @Override
    @Nonnull
    public ImmutableCollection<SecurityLevelConfig> get() {
        // Row 0 is the only row this service reads or writes; if find returns null, deserialize
        // turns that into the empty set.
        return deserialize(gatewayContext.getPersistenceInterface().find(SecurityLevelRecord.META, 0L));
    }

    @Override
    public void update(@Nonnull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs) {
        // Looks up row 0 and creates a fresh record when none exists yet, so the first update()
        // inserts and later ones overwrite.
        SecurityLevelRecord securityLevelRecord = gatewayContext.getPersistenceInterface().queryOne(
            new SQuery<>(SecurityLevelRecord.META).eq(SecurityLevelRecord.ID, 0L)
        );
        if (securityLevelRecord == null) {
            securityLevelRecord = gatewayContext.getPersistenceInterface().createNew(SecurityLevelRecord.META);
        }

        // Set on both paths so a newly created record lands on id 0, the key get() reads.
        securityLevelRecord.setId(0L);
        securityLevelRecord.setConfig(serialize(securityLevelConfigs));

        gatewayContext.getPersistenceInterface().save(securityLevelRecord);
        // The save has already happened, so a failure here is only logged: the data stays stored
        // even if listeners are not told.
        try {
            gatewayContext.getPersistenceInterface().notifyRecordUpdated(securityLevelRecord);
        }
        catch (Exception e) {
            LOG.error("Unexpected problem notifying the persistence layer that the record has changed", e);
        }
    }

    @Override
    @Nonnull
    public EventBus getEventBus() {
        return eventBus;
    }

    ///// IRecordListener /////

    @Override
    public void recordUpdated(SecurityLevelRecord record) {
        eventBus.post(new ConfigUpdateEvent());
    }

    @Override
    public void recordAdded(SecurityLevelRecord record) {
        eventBus.post(new ConfigUpdateEvent());
    }

    @Override
    public void recordDeleted(KeyValue key) {
        // After a delete, get() returns an empty set because row 0 no longer exists.
        LOG.warn("Security Level Config was unexpectedly deleted");
        eventBus.post(new ConfigUpdateEvent());
    }

}
