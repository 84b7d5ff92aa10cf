/*
 * Relays alarm journal storage and queries to a journal service on another gateway, reached
 * through the gateway network manager. The target server id is parsed once in the constructor,
 * while the server handle is looked up in startup. Both storeRawEvent and query check that handle
 * and the connection state before touching the remote service. Stored events go out as messages
 * whose outcome is only logged, while queries block the caller for at most a minute, and each
 * logging step pushes MDC details naming the target server, the target journal and the local
 * journal name.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmFilter;
import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResult;
import com.garvozo.ignition.common.alarming.query.AlarmQueryResultImpl;
import com.garvozo.ignition.common.logging.MDCUtils;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.config.AlarmJournalRecord;
import com.garvozo.ignition.gateway.alarming.config.RemoteJournalRecord;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalService;
import com.garvozo.ignition.gateway.alarming.journal.remote.JournalStorageIntent;
import com.garvozo.ignition.gateway.alarming.journal.remote.RemoteEvent;
import com.garvozo.ignition.gateway.alarming.remote.AlarmJournalSecurityMarker;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.ServiceState;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link AlarmJournal} implementation that forwards events and queries to a remote server.
 */
public class RemoteAlarmJournal extends AbstractAlarmJournal implements AlarmJournalSecurityMarker {

    private final GatewayContext context;
    private final AlarmJournalRecord commonSettings;
    private final RemoteJournalRecord settings;
    private final ServerId targetServer;

    private static final LoggerEx LOG = AlarmLoggers.Journal.createSubLogger("RemoteAlarmJournal");

    private final GatewayNetworkManager manager;
    private final boolean queryOnly;

    // Resolved in startup()
    @Nullable
    private ServerInterface server;

    RemoteAlarmJournal(
        GatewayContext context,
        AlarmJournalRecord settings,
        RemoteJournalRecord remoteSettings
    ) {
        this.context = context;
        this.commonSettings = settings;
        this.settings = remoteSettings;
        this.targetServer = ServerId.fromString(remoteSettings.getTargetServer());
        manager = context.getGatewayAreaNetworkManager();

        // The settings parameter here is the common AlarmJournalRecord, which shadows the
        // remote-settings field, so the query-only flag comes from the common record.
        queryOnly = settings.isQueryOnly();
    }

    /**
     * Builds fresh MDC details on each call. Callers put them in try-with-resources, so the keys
     * are removed when each logging block ends.
     */
    private MDCUtils.MDCDetails getLogDetails() {
        return MDCUtils.createDetails(
            "target-server", settings.getTargetServer(),
            "target-journal", settings.getTargetJournal(),
            "journal-name", commonSettings.getName()
        );
    }

    @Override
    public void startup() {
        // Until this runs, server stays null, and every store or query takes the not-connected
        // path.
        server = manager.getServer(targetServer);
    }

    @Override
    public void shutdown() {}

    @Override
    @Nullable
    public String getName() {
        return commonSettings.getName();
    }

    @Override
    public boolean isEnabled() {
        return commonSettings.isEnabled();
    }

    @Override
    public boolean isQueryOnly() {
        return queryOnly;
    }

    /**
     * This journal doesn't depend on the local database, so it always reports itself as initialized.
     */
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void storeRawEvent(
        String source,
        String dispPath,
        String uuid,
        int priority,
        int eventType,
        int eventFlags,
        EventData eventData
    ) {
        final String targetJournal = settings.getTargetJournal();
        final String targetName = settings.getTargetServer();

        // When the handle is missing or the server is not Connected, the event is dropped rather
        // than queued, and only a warning records the loss.
        if (server == null || manager.getServerState(targetServer) != ServerState.Connected) {
            try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                LOG.warnf("Unable to send journal event %s/%s to remote server [%s] - connection to server not available", source, uuid, targetName);
            }
        } else {
            try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {

                ServiceState serviceState = manager.getServiceManager()
                    .getRemoteServiceState(targetServer, JournalService.class);

                // Returning inside the try block still closes the MDC scope before the method
                // leaves.
                if (serviceState != ServiceState.Available) {
                    LOG.errorf("Unable to connect to journal service on remote server [%s] - service status is %s", targetName, serviceState);
                    return;
                }

                // get() unwraps the service lookup, and it runs only after the service state has
                // read Available.
                JournalService svc = manager.getServiceManager()
                    .getService(targetServer, JournalService.class)
                    .get();

                // The remote side decides for each target journal whether storage is allowed; a
                // refusal drops the event with a warning.
                if (!svc.canStoreData(targetJournal)) {
                    LOG.warnf("Unable to store event to remote journal [%s]%s - remote server indicated storage was not allowed", targetName, targetJournal);
                    return;
                }
            }

            // The source is qualified with this gateway's system name before sending; every other
            // field is passed through unchanged.
            RemoteEvent remoteEvent = new RemoteEvent(
                targetJournal,
                qualifySource(context, source),
                dispPath,
                uuid,
                priority,
                eventType,
                eventFlags,
                eventData
            );

            try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                LOG.debugf("Sending %s/%s to remote server [%s]", source, uuid, targetName);
            }

            // Add a timeout of 1 minute (60 s/60,000 ms).
            server.send(
                Message.buildWithDiagnosticMsg("JOURNAL_STORAGE", JournalStorageIntent.class, List.of(remoteEvent), 60_000),
                (result, error) -> {
                    // The callback runs after the send completes, outside the earlier MDC scopes,
                    // so it puts the log details again. The error is passed as a trailing argument
                    // after the three format values.
                    try (MDCUtils.MDCCloseable ignored1 = getLogDetails().put()) {
                        if (error != null) {
                            LOG.errorf("Failed to send %s/%s to remote server [%s] - an error was thrown", source, uuid, targetName, error);
                        } else {
                            LOG.debugf("Successfully stored alarm journal data to remote server");
                        }
                    }
                });
        }
    }

    /**
     * Gives a parsable source path a leading sys element holding the local system name, so the
     * path sent to the remote journal names the sending gateway. A source that parseSafe cannot
     * parse, signalled by null, is sent as given.
     */
    private static String qualifySource(GatewayContext context, String source) {
        QualifiedPath qp = QualifiedPath.parseSafe(source);
        if (qp != null) {
            return qp.prepend("sys", context.getSystemProperties().getSystemName()).toString();
        } else {
            return source;
        }
    }

    @Override
    public AlarmQueryResult query(@Nonnull AlarmFilter filter) throws Exception {
        // With no handle or no connection the query does not fail: it returns a new
        // AlarmQueryResultImpl built with true, the same kind of result returned when the remote
        // query throws.
        if (server == null || manager.getServerState(targetServer) != ServerState.Connected) {
            return new AlarmQueryResultImpl(true);
        } else {
            final JournalService journalService = manager.getServiceManager()
                .getService(targetServer, JournalService.class)
                .get();

            // A refused query reaches the caller as a SecurityException, unlike a refused store,
            // which is only logged.
            if (!journalService.canQueryData(settings.getTargetJournal())) {
                throw new SecurityException(String.format(
                    "Unable to query remote alarm journal [%s]%s - remote service indicated access was not allowed",
                    settings.getTargetServer(),
                    settings.getTargetJournal()));
            }

            // The remote call runs on the common fork-join pool so that the wait can be bounded.
            // After 60,000 ms, get throws a TimeoutException out of query, while exceptions inside
            // the call are logged and turned into null.
            AlarmQueryResult queryResult = CompletableFuture.supplyAsync(() -> {
                try {
                    return journalService.query(settings.getTargetJournal(), filter);
                } catch (Exception e) {
                    try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                        LOG.errorf("Uncaught exception querying remote alarm journal", e);
                    }
                    return null;
                }
            }).get(60_000, TimeUnit.MILLISECONDS);

            // The remote query failed with an exception.
            if (queryResult == null) {
                return new AlarmQueryResultImpl(true);
            } else if (queryResult.isEmpty()) {
                try (MDCUtils.MDCCloseable ignored = getLogDetails().put()) {
                    LOG.debugf("Remote journal query with filters %s returned no alarms", filter);
                }
                return queryResult;
            } else {
                return queryResult;
            }
        }
    }

    @Override
    public boolean matchesFilter(AlarmEvent event) {
        // Every event is accepted here, so this class applies no local filtering before
        // forwarding.
        return true;
    }
}
