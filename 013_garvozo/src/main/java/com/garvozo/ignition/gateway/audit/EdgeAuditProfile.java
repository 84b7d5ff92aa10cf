/*
 * Keeps audit events in a local database through LocalAuditProfile and, when remote audit is
 * enabled in the sync settings, acts as a Syncable that pushes new events to a remote gateway.
 * create calls AuditProfileUtils.maybeMoveIdbFile before building the profile with a fixed
 * retention. startup builds the sync id tracker and registers with the sync manager. sync reads
 * the rows whose AUDIT_EVENTS_ID is above the given id, packs them into one protobuf batch, sends
 * it and reports the highest id it read. getLastSyncId, setLastSyncId and reset all go through the
 * tracker, so they need startup to have run with remote audit enabled.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.protocolbuffers.AuditRecordProto;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.util.AuditProfileUtils;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.edgesync.config.EdgeRemoteSyncSettings;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sync.DatabaseSyncIdTracker;
import com.garvozo.ignition.gateway.util.SQLiteUtils;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;

/**
 * Uses a SQLite database to provide an audit trail, but also optionally will support "syncing" audit data to a
 * remote gateway.
 */
public final class EdgeAuditProfile extends LocalAuditProfile implements Syncable {

    public static final String PROFILE_NAME = "Edge Audit Profile";
    public static final long ID = 1000002;
    public static final String FILENAME = "edge_audit";
    /**
     * Resolved once when the class loads; the same text serves as the throttled log message and as
     * the failure quality in sync.
     */
    private static final String NO_EDGE_PLUGIN = BundleUtil.i18n("Edge.Audit.RemoteSyncNotAvailable");

    private static final LoggerEx LOG = LoggerEx.newBuilder()
                                                .build("audit.EdgeAuditProfile");

    private final EdgeRemoteSyncSettings syncSettingsConfig;
    /**
     * Only assigned in startup when remote audit is enabled, so it stays null otherwise and the
     * sync id methods would throw NullPointerException on it.
     */
    private DatabaseSyncIdTracker syncTracker;

    /**
     * Constructs an edge audit profile.
     *
     * @param context gw reference
     * @param config  the config for remote syncing (required - if not doing remote syncing don't call this ctr)
     * @return the new profile
     */
    public static EdgeAuditProfile create(GatewayContext context, @NonNull EdgeRemoteSyncSettings config) {
        // Runs before the constructor, with the upper-cased file name both with and without the
        // .idb suffix.
        AuditProfileUtils.maybeMoveIdbFile(
            context.getSystemManager(),
            LOG,
            PROFILE_NAME,
            FILENAME.toUpperCase(Locale.ROOT) + ".idb",
            FILENAME.toUpperCase(Locale.ROOT)
        );
        return new EdgeAuditProfile(context, config);
    }

    private EdgeAuditProfile(GatewayContext context, @NonNull EdgeRemoteSyncSettings config) {
        // Retention is fixed at 7 days on this path; only the private constructor below takes
        // another value.
        this(context, 7, config);
    }

    private EdgeAuditProfile(GatewayContext context, int retentionDays, @NonNull EdgeRemoteSyncSettings config) {
        super(context, FILENAME, retentionDays);
        syncSettingsConfig = config;
    }

    @Override
    public void startup() {
        try {
            super.startup();

            // Both startup and shutdown check this same condition, so registration and
            // deregistration with the sync manager stay paired.
            if (syncSettingsConfig != null && syncSettingsConfig.getRemoteAuditEnabled()) {
                // When there are no audit events to sync yet, start the sync id tracker at 0.
                syncTracker = new DatabaseSyncIdTracker(datasource, PROFILE_NAME);

                // Per the comment above, the tracker is only forced to 0 when nothing is waiting
                // above id 0; otherwise the id it already holds is kept and sync resumes from
                // there.
                if (!TypeUtilities.toBool(getSyncableCount(0L))) {
                    setLastSyncId(0L);
                }

                // A failed registration is only logged; the local profile keeps running but will
                // not be synced.
                if (!context.getSyncManager().register(this)) {
                    LOG.error("Unable to register Edge Audit Profile with Sync Manager");
                }
            }
        } catch (Exception e) {
            // Every failure is caught here, so startup never throws; a failure after the tracker
            // was built can leave it set while the profile is not registered.
            LOG.error("Edge auditing database could not be initialized.", e);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (syncSettingsConfig != null && syncSettingsConfig.getRemoteAuditEnabled()) {
            context.getSyncManager().deregister(this);
        }
    }

    @Override
    public String getKey() {
        return PROFILE_NAME;
    }

    @Override
    public int getSyncableCount(long syncId) {
        // Opens a fresh connection for each count; a SQLException yields -1 instead of
        // propagating.
        try (Connection conn = datasource.getConnection()) {
            return TypeUtilities.toInteger(SQLiteUtils.runPrepScalarQuery(conn, Query.GET_DATA_COUNT_SQL, syncId));
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public SyncResult sync(long syncId) throws Exception {
        // On the Edge edition, syncing needs either the Enterprise or the Sync plugin; without
        // both, sync fails before any database work and logs at most once a minute.
        if (PlatformEdition.isEdge() &&
            !EdgePlugin.ENTERPRISE.isAvailable(context) &&
            !EdgePlugin.SYNC.isAvailable(context)) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, NO_EDGE_PLUGIN);
            return SyncResult.failure(QualityCode.Bad_AccessDenied.derive(NO_EDGE_PLUGIN));
        }

        // Only an assertion; when assertions are off, a null config would fail later at its first
        // use.
        assert syncSettingsConfig != null;

        GatewayNetworkManager manager = context.getGatewayNetworkManager();
        ServerId serverAddress = ServerId.fromString(syncSettingsConfig.getRemoteServerName());
        ServerInterface server = manager.getServerIfKnown(serverAddress);
        Service<AuditService> auditService = manager.getServiceManager().getService(serverAddress, AuditService.class);
        // A null service does not fail here; it falls through to the else branch below, which
        // reports the server state.
        if (auditService != null && auditService.getState() != ServiceState.Available) {
            String unavailableMessage = String.format(
                "The audit storage service isn't available. Current state: %s",
                auditService.getState()
            );
            LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, unavailableMessage);
            return SyncResult.failure(QualityCode.Bad_Failure.derive(unavailableMessage));
        }

        // Oldest first and strictly greater than syncId, so the row already synced is not resent;
        // there is no row limit, so every pending row goes into one batch.
        DBQuery query = newAuditQuery();
        query.addOrderBy("EVENT_TIMESTAMP", true);
        query.addWhereClause(query.gt("AUDIT_EVENTS_ID", syncId, SQLType.INTEGER));

        AuditRecordProto.AuditRecordsPB.Builder builder =
            AuditRecordProto.AuditRecordsPB.newBuilder()
                                           .setProfile(syncSettingsConfig.getRemoteAuditProfileName());

        // Starts at syncId so that a run with no new rows reports the same id again; for syncId 40
        // and rows 41, 42 and 45, it ends at 45.
        AtomicLong maxId = new AtomicLong(syncId);
        String systemName = context.getSystemPropertiesManager().getSystemName();
        try (Connection conn = datasource.getConnection()) {
            query.execute(conn, (rowIndex, rs) -> {
                // Columns 1 to 9 are the audit fields in newAuditQuery's order and column 10 is
                // the event id; nulls become empty strings because protobuf setters reject null.
                builder.addRecordsBuilder()
                       .setTimestamp(rs.getLong(1))
                       .setActor(Objects.toString(rs.getString(2), ""))
                       .setActorHost(Objects.toString(rs.getString(3), ""))
                       .setAction(Objects.toString(rs.getString(4), ""))
                       .setActionTarget(Objects.toString(rs.getString(5), ""))
                       .setActionValue(Objects.toString(rs.getString(6), ""))
                       .setStatus(rs.getInt(7))
                       .setOriginSystem(AuditProfileUtils.qualifyOrigin(rs.getString(8), systemName))
                       .setOriginContext(rs.getInt(9))
                       .build();

                // Takes the maximum instead of the last value, so the result does not depend on
                // rows arriving in id order.
                maxId.set(Math.max(maxId.get(), rs.getLong(10)));
            });
        } catch (SQLException e) {
            // Only SQL errors are turned into a failure result here; other exceptions leave sync
            // through its throws clause.
            LOG.warn("Unhandled exception fetching audit profile data to sync", e);
            return SyncResult.failure(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        AuditRecordProto.AuditRecordsPB syncRecords = builder.build();
        try {
            // The send needs all three: a known service, a known server and a connected state;
            // anything else returns the failure in the else branch.
            if (auditService != null &&
                server != null &&
                manager.getServerState(serverAddress) == ServerState.Connected) {
                AuditService auditServiceFull = auditService.getChecked();
                // The remote gateway is asked before sending whether it accepts entries for the
                // target profile, so a refusal costs no data transfer.
                if (!auditServiceFull.canStore(syncSettingsConfig.getRemoteAuditProfileName())) {
                    LogUtil.logOncePerMinute(
                        LOG,
                        Level.WARN,
                        String.format(
                            "Remote server [%s] does not accept storage on audit profile '%s'",
                            syncSettingsConfig.getRemoteServerName(),
                            syncSettingsConfig.getRemoteAuditProfileName()
                        )
                    );
                    return SyncResult.failure(
                        QualityCode.Bad_Failure.derive(
                            String.format(
                                "Remote gateway will not accept audit entries on profile '%s' due to security settings",
                                syncSettingsConfig.getRemoteAuditProfileName()
                            )
                        )
                    );
                }

                // Bridges the callback into a future; status.get() below blocks with no timeout
                // until the remote side answers, and a callback error surfaces there as an
                // ExecutionException.
                CompletableFuture<Boolean> status = new CompletableFuture<>();
                server.<Boolean>send(
                    Message.buildWithDiagnosticMsg(
                        "AUDIT_STORE|2",
                        AuditStorageIntent.class,
                        syncRecords
                    ), (statusResult, throwable) -> {
                        if (throwable != null) {
                            status.completeExceptionally(throwable);
                        } else {
                            status.complete(statusResult);
                        }
                    }
                );

                // Only an explicit FALSE counts as failure; a null reply is treated as success.
                if (Boolean.FALSE.equals(status.get())) {
                    LOG.warnf(
                        "Remote server [%s] indicated that it could not process edge audit profile data",
                        syncSettingsConfig.getRemoteServerName()
                    );
                    return SyncResult.failure(
                        QualityCode.Bad_Failure.derive("Remote gateway reported failure")
                    );
                }
            } else {
                return SyncResult.failure(
                    QualityCode.Bad_Failure.derive(
                        String.format(
                            "Remote server state: %s",
                            (server == null ? "unknown" : manager.getServerState(serverAddress))
                        )
                    )
                );
            }
        } catch (ExecutionException e) {
            // Only ExecutionException is handled; an InterruptedException from status.get()
            // propagates out of sync.
            LOG.errorf(
                "Error sending Edge audit profile data to remote server [%s]",
                syncSettingsConfig.getRemoteServerName(),
                e
            );
            return SyncResult.failure(QualityCode.Bad_Failure.derive("Unable to send audit data to remote server"));
        }

        // Reports the highest id read so the next sync starts after it.
        return SyncResult.success(maxId.get());
    }

    @Override
    public SyncSettings getSyncSettings() {
        // Assumes a non-null config, which create requires.
        return syncSettingsConfig.getAuditSyncSettings();
    }

    @Override
    public long getLastSyncId() {
        return syncTracker.getLastSyncId();
    }

    @Override
    public void setLastSyncId(long value) {
        syncTracker.setLastSyncId(value);
    }

    @Override
    public void reset() {
        // The sync id is set just below the oldest event still stored, so the next sync resends
        // every stored event.
        long resetId = getResetSyncId();
        LOG.infof("Resetting syncable '%s' to oldest available sync id %d.", getKey(), resetId);
        setLastSyncId(resetId);
    }

    /**
     * Called by {@link #reset()} to determine the oldest audit event id so that we can reset our sync id tracker
     * appropriately.
     *
     * @return The oldest available id in the audit events table, or 0 if it could not be determined.
     */
    @SuppressWarnings({"resource"})
    private long getResetSyncId() {
        try (Connection conn = datasource.getConnection()) {
            // If the oldest id is 120, this returns 119 and the next sync sends rows from 120 up;
            // an oldest id of 0 is clamped to 0 instead of -1.
            long oldest = TypeUtilities.toLong(SQLiteUtils.runPrepScalarQuery(conn, Query.GET_MIN_EVENT_ID_SQL));

            // We return the oldest minus 1 since we want to ultimately return the oldest available, and peeking at
            // the oldest id says what's older than that; kind of a mental flip to what might be expected.
            return Math.max(0, oldest - 1);
        } catch (SQLException e) {
            LOG.warn("Error determining oldest audit event id; resetting sync id to 0.", e);
            return 0;
        }
    }

    @Override
    public String getSyncType() {
        // Fixed label for this syncable, separate from the key returned by getKey.
        return "Audit Log";
    }
}
