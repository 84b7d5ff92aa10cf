/*
 * Keeps the gateway's live alarm journals in step with their stored configuration and routes alarm
 * events and queries to them. setup registers the journal record types, runs the journal schema
 * upgrade, and installs record listeners that rebuild a journal whenever its settings change;
 * onStartup then builds journals from the stored rows, so setup must run first because it supplies
 * the context. On an edge platform a single local journal is built from EdgeJournalSettings and
 * registered with the sync manager; otherwise each AlarmJournalRecord becomes a journal through
 * the extension point matching its type. Live journals sit in two maps, by record id and by name,
 * both guarded by dataLock; the store and query methods look journals up there.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.AlarmStateTransition;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.DatabaseJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.EdgeJournalSettings;
import com.garvozo.ignition.gateway.alarming.config.LocalJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.RemoteJournalRecord;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncSettingsRecord;
import com.garvozo.ignition.gateway.localdb.DDLSchemaFeature;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

import fenmevik.dataset.SQuery;

public class AlarmJournalManagerImpl extends AbstractLifecycle
    implements ExtensionPointManager, AlarmJournalManager {

    private GatewayContext context;
    /**
     * Guards both byId and byName so the two maps are always changed together; every read and
     * write of them goes through this monitor.
     */
    private final Object dataLock = new Object();
    /**
     * Keyed by configuration record id; this is the map the broadcast store methods and onShutdown
     * iterate.
     */
    private final Map<Long, AlarmJournal> byId = new HashMap<>();
    /**
     * Keyed by journal name, with a null name stored under the empty string; if two journals share
     * a name, the later one replaces the earlier here while both stay in byId.
     */
    private final Map<String, AlarmJournal> byName = new HashMap<>();

    private static final LoggerEx log = AlarmLoggers.JournalManager;
    /**
     * Only one of the two listeners is assigned by setup, depending on the platform edition; the
     * other stays null.
     */
    private IRecordListener<AlarmJournalRecord> journalListener = null;
    private IRecordListener<EdgeJournalSettings> edgeJournalListener = null;


    public AlarmJournalManagerImpl() {}

    @Override
    public void setup(GatewayContext context) throws Exception {
        this.context = context;
        SchemaUpdater updater = context.getSchemaUpdater();

        // Each journal record type goes to the schema updater ahead of the upgrade features below;
        // the sequence statement that follows sets val to 0 when the journal table has no rows,
        // because of COALESCE, and matches srctable against the upper-cased table name.
        updater.updatePersistentRecords(
            AlarmJournalRecord.META,
            DatabaseJournalRecord.META,
            RemoteJournalRecord.META,
            EdgeJournalSettings.META,
            LocalJournalRecord.META);

        // Run the journal upgrader and bring the alarm journal sequence up to the highest existing id.
        updater.updateSchema("",
            List.of(
                new JournalUpgrader(),
                new DDLSchemaFeature("alarm-journal-migration-sequence-update",
                    String.format("UPDATE SEQUENCES SET val=COALESCE((SELECT MAX(%s) FROM %s), 0) WHERE srctable='%s'",
                        AlarmJournalRecord.Id.getColumnName(),
                        AlarmJournalRecord.META.getTableName(),
                        AlarmJournalRecord.META.getTableName().toUpperCase())
                )
            ));

        // The edge listeners react only to updates, so adding or deleting rows here does not build
        // or remove the edge journal.
        if (PlatformEdition.isEdge()) {
            edgeJournalListener = new RecordListenerAdapter<>() {
                @Override
                public void recordUpdated(EdgeJournalSettings record) {
                    createEdgeJournal(record);
                }
            };
            EdgeJournalSettings.META.addRecordListener(edgeJournalListener);

            // The local journal receives the sync settings record when it is built, so a change to
            // sync settings rebuilds the journal from the first EdgeJournalSettings row; onStartup
            // creates that row when none exist.
            EdgeSyncSettingsRecord.META.addRecordListener(new RecordListenerAdapter<>() {
                @Override
                public void recordUpdated(EdgeSyncSettingsRecord record) {
                    SQuery<EdgeJournalSettings> query = new SQuery<>(EdgeJournalSettings.META);
                    List<EdgeJournalSettings> settings = context.getPersistenceInterface().query(query);
                    createEdgeJournal(settings.get(0));
                }
            });
        } else {
            // An add or an update rebuilds the journal from the record, replacing any journal with
            // the same id; a delete shuts down the journal stored under the deleted key's id.
            journalListener = new IRecordListener<>() {
                @Override
                public void recordAdded(AlarmJournalRecord record) {
                    createJournal(record);
                }

                @Override
                public void recordDeleted(KeyValue key) {
                    shutdownJournal(key.getAsLong());
                }

                @Override
                public void recordUpdated(AlarmJournalRecord record) {
                    createJournal(record);
                }
            };
            AlarmJournalRecord.META.addRecordListener(journalListener);
        }
    }

    @Override
    public void onStartup() {
        if (PlatformEdition.isEdge()) {
            SQuery<EdgeJournalSettings> query = new SQuery<>(EdgeJournalSettings.META);
            List<EdgeJournalSettings> settings = context.getPersistenceInterface().query(query);
            // On first start with no settings row, a default one is created and saved so that
            // get(0) below has a row to read.
            if (settings.isEmpty()) {
                EdgeJournalSettings edgeSettings = context.getPersistenceInterface().createNew(EdgeJournalSettings.META);
                context.getPersistenceInterface().save(edgeSettings);
                settings.add(edgeSettings);
            }

            createEdgeJournal(settings.get(0));

        } else {
            List<AlarmJournalRecord> settings = context.getPersistenceInterface().query(new SQuery<>(AlarmJournalRecord.META));
            log.debugf("Starting alarm journal manager... %d profiles found.", settings.size());
            for (AlarmJournalRecord js : settings) {
                createJournal(js);
            }

        }
    }

    /**
     * Gives byName a non-null key for journals whose name is null.
     */
    @Nonnull
    private static String getNameSafe(AlarmJournal j) {
        return j.getName() == null ? "" : j.getName();
    }

    /**
     * Builds the edge journal with the sync settings row whose id is 0, replaces any journal held
     * under the settings id, and then registers it with the sync manager outside the lock; a
     * failed registration is only logged and the journal stays active.
     */
    private void createEdgeJournal(final EdgeJournalSettings settings) {
        EdgeSyncSettingsRecord syncSettingsRecord = context.getPersistenceInterface().find(EdgeSyncSettingsRecord.META, 0L);
        LocalAlarmJournal j = new LocalAlarmJournal(context, settings.isEnabled(), settings, syncSettingsRecord);

        log.debug("Registering edge alarm journal");
        synchronized (dataLock) {
            // shutdownJournal takes dataLock again, which Java monitors allow because they are
            // reentrant; removing first also drops the old name from byName, so a renamed journal
            // does not stay reachable under its previous name.
            shutdownJournal(settings.getId());
            byId.put(settings.getId(), j);
            byName.put(getNameSafe(j), j);
            // Startup runs while the lock is held, so store and query calls, which also take
            // dataLock, cannot reach the new journal until startup returns.
            j.startup();
        }

        boolean registered = context.getSyncManager().register(j);
        if (!registered) {
            log.errorf("Unable to register Edge Alarm Journal with sync manager");
        }
    }

    /**
     * When the record's type has no extension point, nothing happens and any journal already held
     * under that id keeps running with its old settings.
     */
    private void createJournal(final AlarmJournalRecord settings) {
        AbstractJournalType journalType = (AbstractJournalType) getExtensionPoint(settings.getType());
        if (journalType != null) {
            AlarmJournal j = journalType.createAlarmJournal(context, settings);
            log.debugf("Registering journal '%s'", settings.getName());

            synchronized (dataLock) {
                shutdownJournal(settings.getId());
                byId.put(settings.getId(), j);
                byName.put(getNameSafe(j), j);
                j.startup();
            }
        }
    }

    /**
     * Listeners are removed before the journals are shut down so record changes during shutdown do
     * not build new journals; local journals are also deregistered from the sync manager.
     */
    @Override
    public void onShutdown() {
        log.debug("Shutting down alarm journal manager...");
        AlarmJournalRecord.META.removeRecordListener(journalListener);
        EdgeJournalSettings.META.removeRecordListener(edgeJournalListener);

        synchronized (dataLock) {
            for (AlarmJournal alarmJournal : byId.values()) {
                alarmJournal.shutdown();
                if (alarmJournal instanceof LocalAlarmJournal) {
                    context.getSyncManager().deregister((LocalAlarmJournal) alarmJournal);
                }
            }
            byId.clear();
            byName.clear();
        }
    }

    /**
     * An unknown id only logs; when called on its own the journal's shutdown runs after dataLock
     * is released, but from createJournal or createEdgeJournal it still runs while the caller
     * holds the lock.
     */
    private void shutdownJournal(Long id) {
        log.debugf("Shutting down journal '%d'", id);
        AlarmJournal j;

        synchronized (dataLock) {
            j = byId.remove(id);
            if (j != null) {
                byName.remove(j.getName());
            }
        }
        if (j != null) {
            j.shutdown();
        }
    }

    /**
     * Returns a copy of the current names, so callers can iterate it without holding dataLock and
     * later journal changes do not show in it.
     */
    @Nonnull
    @Override
    public List<String> getAvailableJournalProfiles() {
        List<String> list;
        synchronized (dataLock) {
            list = new ArrayList<>(byName.keySet());
        }
        return list;
    }

    /**
     * A blank profile or an unknown name throws IllegalArgumentException and a disabled journal
     * throws IllegalStateException; the query itself runs outside dataLock.
     */
    @Override
    @Nonnull
    public AlarmQueryResult query(String profile, AlarmFilter filter) throws Exception {
        if (StringUtils.isBlank(profile)) {
            throw new IllegalArgumentException("No alarm journal profile specified.");
        }

        AlarmJournal j;
        synchronized (dataLock) {
            j = byName.get(profile);
        }

        if (j == null) {
            throw new IllegalArgumentException("The alarm journal profile '" + profile + "' does not exist.");
        } else if (!j.isEnabled()) {
            throw new IllegalStateException("The alarm journal profile '" + profile + "' cannot be queried, it is currently disabled.");
        }

        return j.query(filter);
    }

    /**
     * Stores to one journal found by name, and only if it is enabled and not query-only; a
     * RuntimeException from the journal is logged, not thrown, and the write runs while dataLock
     * is held.
     */
    @Override
    public void storeRawEvent(
        String targetJournal,
        String source,
        String dispPath,
        String uuid,
        int priority,
        int eventType,
        int eventFlags,
        EventData data) {
        if (log.isTraceEnabled()) {
            log.tracef("Will attempt to store raw event '%s/%s' to target journal %s.", uuid, source, targetJournal);
        }

        synchronized (dataLock) {
            if (byName.containsKey(targetJournal)) {
                AlarmJournal j = byName.get(targetJournal);

                if (j.isEnabled() && !j.isQueryOnly()) {
                    // Query only journals are not written to
                    try {
                        j.storeRawEvent(source, dispPath, uuid, priority, eventType, eventFlags, data);
                    } catch (RuntimeException ex) {
                        log.errorf("Could not store event '%s/%s' to journal '%s', exception was thrown", uuid, source, targetJournal, ex);
                    }
                } else {
                    log.tracef("Will not store event '%s/%s' to journal '%s', journal is disabled or query only.", uuid, source, targetJournal);
                }
                return;
            }
        }

        // Reached only when no journal has that name; the warning goes through logOncePerMinute,
        // at WARN and DEBUG levels, so repeated misses for the same event do not flood the log.
        LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format("Unable to store event '%s/%s' to target journal %s" +
                " - no known journal by that name", uuid, source, targetJournal));
    }

    /**
     * Sends the event to every enabled, writable journal; each call has its own catch, so one
     * journal throwing still lets the rest receive the event.
     */
    public void storeEvent(AlarmEvent event, AlarmStateTransition transition) {
        if (log.isTraceEnabled()) {
            log.tracef("Will store event '%s/%s' to the configured alarm journals.", event.getId(), transition);
        }

        synchronized (dataLock) {
            for (AlarmJournal j : byId.values()) {
                if (j.isEnabled() && !j.isQueryOnly()) {
                    // Query only journals are not written to
                    try {
                        j.storeEvent(event, transition);
                    } catch (RuntimeException ex) {
                        log.errorf("Could not store event '%s/%s' to journal '%s', exception was thrown", event.getId(), transition, j.getName(), ex);
                    }
                } else {
                    log.tracef("Will not store event '%s/%s' to journal '%s', journal is disabled or query only.", event.getId(), transition, j.getName());
                }

            }
        }
    }

    /**
     * Unlike the other store methods, this writes to query-only journals as well and catches
     * nothing, so an exception from one journal stops the loop and reaches the caller.
     */
    public void storeSystemEvent(QualifiedPath eventSource, EventData data) {
        synchronized (dataLock) {
            for (AlarmJournal j : byId.values()) {
                if (j.isEnabled()) {
                    j.storeSystemEvent(eventSource, data);
                } else {
                    log.tracef("Will not store system event '%s' to journal '%s',  journal is disabled.", eventSource, j.getName());
                }
            }
        }
    }

    /**
     * Returns a new type instance on every call and null for an unrecognised id; a null typeId
     * makes the string switch throw NullPointerException.
     */
    @Nullable
    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        return switch (typeId) {
            case "REMOTE" -> new RemoteJournalType();
            case "DATASOURCE" -> new DatabaseAlarmJournal.DatabaseJournalType();
            case "LOCAL" -> new LocalAlarmJournal.LocalJournalType();
            default -> null;
        };
    }

    /**
     * Lists the same three types that getExtensionPoint recognises, as fresh instances on each
     * call.
     */
    @Override
    public List<? extends ExtensionPointType> getExtensionPoints() {
        return List.of(
            new DatabaseAlarmJournal.DatabaseJournalType(),
            new RemoteJournalType(),
            new LocalAlarmJournal.LocalJournalType());
    }
}
