/*
 * Forwards alarm journal events to a journal on another gateway over the gateway network, and
 * queries that remote journal. startup resolves the target server and its JournalService, and,
 * unless the profile is query-only, registers a RemoteAlarmSink with the store and forward
 * manager. startup must therefore run before events are stored or queried. storeJournalEvent
 * qualifies each event's source with the local system name, then sends it through store and
 * forward or directly to the sink. query checks the connection and remote permission, then runs
 * the remote query on another thread with a timeout.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.remote.AlarmJournalSecurityMarker;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.SinkLifecycleEvent;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An alarm journal which sends events to a remote server, optionally through the store and forward system.
 */
public class RemoteAlarmJournal extends AbstractAlarmJournal implements AlarmJournalSecurityMarker {

    /**
     * Remote gateways at or below this version have the LAST_STATE condition removed from query
     * filters.
     */
    private static final Version LASTSTATE_CONDITION_VERSION = Version.parse("8.1.18");

    private final GatewayContext context;
    private final DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> config;
    private final RemoteAlarmJournalConfig remoteAlarmJournalConfig;
    private final ServerId targetServer;
    /**
     * Assigned in startup; query dereferences it, so queries made before startup would fail.
     */
    private Service<JournalService> journalService;

    private static final LoggerEx LOG = AlarmLoggers.Journal.createSubLogger("RemoteAlarmJournal");
    private final GatewayNetworkManager manager;
    private final boolean queryOnly;
    private final boolean useSf;

    /**
     * Both are null until startup. The sink also stays null for query-only profiles and goes back
     * to null after shutdown, which sends later stores to the warning branch.
     */
    private @Nullable ServerInterface server;
    private @Nullable RemoteAlarmSink sink;


    public RemoteAlarmJournal(GatewayContext context,
                              DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> alarmJournalConfig,
                              RemoteAlarmJournalConfig remoteAlarmJournalConfig) {
        this.context = context;
        this.config = alarmJournalConfig;
        this.remoteAlarmJournalConfig = remoteAlarmJournalConfig;
        // Parsed once at construction, so a change to the target gateway takes effect only when a
        // new instance is built.
        targetServer = ServerId.fromString(this.remoteAlarmJournalConfig.remoteGateway().targetServer());
        manager = context.getGatewayNetworkManager();

        this.queryOnly = alarmJournalConfig.config()
            .profile()
            .queryOnly();

        this.useSf = remoteAlarmJournalConfig
            .advanced()
            .useStoreAndForward();
    }

    /**
     * Logging context entries; callers put() them in try-with-resources so they apply only to the
     * log lines inside that block.
     */
    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(
            "target-server", remoteAlarmJournalConfig.remoteGateway().targetServer(),
            "target-journal", remoteAlarmJournalConfig.remoteGateway().targetJournal(),
            "journal-name", config.name());
    }

    /**
     * A null journal name becomes an empty string for the storage key. The max group size from the
     * config is passed to the sink unchanged.
     */
    @Override
    public void startup() {
        server = manager.getServer(targetServer);
        journalService = manager.getServiceManager().getService(targetServer, JournalService.class);

        if (!isQueryOnly()) {
            sink = new RemoteAlarmSink(
                context,
                StorageKey.repeated(StringUtils.defaultString(getName())),
                targetServer,
                remoteAlarmJournalConfig.remoteGateway().targetJournal(),
                remoteAlarmJournalConfig.other().maxGroupSize()
            );
            context.getStoreAndForwardManager().registerSink(sink);
        }
    }

    /**
     * Unregisters before nulling the sink, so store and forward stops routing to it.
     */
    @Override
    public void shutdown() {
        if (sink != null) {
            context.getStoreAndForwardManager().unregisterSink(sink);
            sink = null;
        }
        LOG.infof("Shutting down remote alarm journal '%s'", getName());
    }

    /**
     * Forwards the rename to store and forward as a sink lifecycle event, only when a sink exists.
     */
    @Override
    public boolean handleNameChange(String newName) {
        if (sink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(SinkLifecycleEvent.sinkRenamed(sink, newName));
        }
        return false;
    }

    @Override
    public void handleResourceDeleted() {
        if (sink != null) {
            context.getStoreAndForwardManager().handleSinkLifecycleEvent(SinkLifecycleEvent.sinkDeleted(sink));
        }
    }

    @Override
    public @Nullable String getName() {
        return config.name();
    }

    @Override
    public boolean isEnabled() {
        return config.enabled();
    }

    @Override
    public boolean isQueryOnly() {
        return queryOnly;
    }

    public boolean isInitialized() {
        return true;
    }

    /**
     * Events are wrapped as RemoteJournalEvent, carrying the configured target journal name and
     * the qualified source.
     */
    @Override
    public void storeJournalEvent(AlarmJournalEvent journalEvent) {
        if (!isQueryOnly()) {
            RemoteJournalEvent remoteEvent = RemoteJournalEvent.newBuilder(journalEvent)
                .targetJournal(remoteAlarmJournalConfig.remoteGateway().targetJournal())
                .source(qualifySource(context, journalEvent))
                .build();
            try {
                // With store and forward on, the event is queued under the sink's storage key
                // whether or not the remote server is reachable right now. Without it, the event
                // goes straight to the sink, but only while the sink reports it is accepting.
                if (useSf && sink != null) {
                    context.getStoreAndForwardManager().storeData(sink.getStorageKey(), remoteEvent);
                } else if (sink != null && sink.isAccepting()) {
                    sink.storeData(remoteEvent);
                } else {
                    // Reached when there is no sink or, without store and forward, the sink is not
                    // accepting; the event is dropped with a warning.
                    try (var ignored = getLogDetails().put()) {
                        LOG.warnf("Unable to send alarm journal event %s/%s to unavailable remote server '%s'.",
                                  remoteEvent.getSource(),
                                  remoteEvent.getUuid(),
                                  targetServer.getServerName());
                    }
                }
            } catch (Exception e) {
                // Store failures are throttled through logOncePerMinute with ERROR and TRACE
                // levels, so a flood of failing events does not flood the log.
                LogUtil.logOncePerMinute(
                        LOG,
                        Level.ERROR,
                        Level.TRACE,
                        "Error storing alarm journal event to remote alarm sink.",
                        e
                );
            }
        } else {
            LOG.warnf(
                "Storage isn't allowed for remote alarm journal '%s'. Unable to store alarm event to journal.",
                getName()
            );
        }
    }

    /**
     * Prefixes the source with a "sys" segment holding the local system name so the remote journal
     * can tell which gateway sent it. For example, a parsable path gains that segment in front,
     * while an unparsable source is passed on unchanged.
     */
    private static String qualifySource(GatewayContext context, AlarmJournalEvent journalEvent) {
        // Events that are already RemoteJournalEvent keep their source, so forwarding never adds a
        // second system prefix.
        if (journalEvent instanceof RemoteJournalEvent remoteJournalEvent) {
            return remoteJournalEvent.getSource();
        }

        String source = journalEvent.getSource();
        QualifiedPath path = QualifiedPath.parseSafe(source);
        return path != null
            ? path.prepend("sys", context.getSystemPropertiesManager().getSystemName()).toString()
            : source;
    }

    /**
     * Returns an empty result (constructed with true) when the server is unknown or not connected,
     * or when the remote query threw. It throws SecurityException when the remote side refuses
     * access, and lets a timeout or interruption from get() reach the caller.
     */
    @Override
    public AlarmQueryResult query(@NonNull AlarmFilter filter) throws Exception {
        if (server != null && (manager.getServerState(targetServer) == ServerState.Connected)) {
            // The permission check runs synchronously before the query thread starts, so a denial
            // throws straight to the caller instead of being logged and swallowed.
            if (!journalService.get().canQueryData(remoteAlarmJournalConfig.remoteGateway().targetJournal())) {
                throw new SecurityException(
                    String.format(
                        "Unable to query remote alarm journal [%s]%s - remote service indicated access was not allowed",
                        remoteAlarmJournalConfig.remoteGateway().targetServer(),
                        remoteAlarmJournalConfig.remoteGateway().targetJournal()));
            }
            AlarmQueryResult queryResult =
                CompletableFuture.supplyAsync(
                        () -> {
                            try {
                                Version remoteVersion = manager.getRemotePlatformVersion(targetServer).orElse(null);
                                // compareTo >= 0 means the remote version is at or below the
                                // threshold. The condition is removed from the caller's own filter
                                // object, so the caller sees the change too.
                                if (remoteVersion != null && LASTSTATE_CONDITION_VERSION.compareTo(remoteVersion) >= 0) {
                                    filter.removeCondition(AlarmFilter.LAST_STATE);
                                }
                                return journalService.get().query(remoteAlarmJournalConfig.remoteGateway().targetJournal(), filter);
                            } catch (Exception e) {
                                try (var ignored = getLogDetails().put()) {
                                    LOG.errorf("Uncaught exception querying remote alarm journal", e);
                                }
                                // Null marks a failed remote call; the check below turns it into
                                // an empty result.
                                return null;
                            }

                        })
                    .get(60000, TimeUnit.MILLISECONDS);
            if (queryResult == null) {
                return new AlarmQueryResultImpl(true);
            } else if (queryResult.isEmpty()) {
                try (var ignored = getLogDetails().put()) {
                    LOG.debugf("Remote journal query with filters %s returned no alarms", filter);
                }
                return queryResult;
            }

            return queryResult;
        }
        return new AlarmQueryResultImpl(true);
    }

    @Override
    public boolean matchesFilter(AlarmEvent alarmEvent) {
        return true;
    }
}
