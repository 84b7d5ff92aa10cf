/*
 * Audit profile that keeps events in a local SQLite file and can forward them to one remote
 * gateway. Startup moves a file from the older location into edge_data, starts the base class, and
 * loads the sync settings record. A listener keeps that record current, and the profile then
 * registers with the sync manager. Each sync reads the events whose id is above the last synced id
 * and packs them into one protobuf batch. It checks that the remote AuditService will accept them,
 * sends them as an AuditStorageIntent message, waits for a boolean reply, and reports the highest
 * id sent as the new sync position.
 */
package com.garvozo.ignition.gateway.audit;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.remote.AuditService;
import com.garvozo.ignition.gateway.audit.remote.encoding.AuditRecordProto;
import com.garvozo.ignition.gateway.datasource.query.DBQuery;
import com.garvozo.ignition.gateway.datasource.query.SQLType;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncSettingsRecord;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.SQLiteUtils;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;

/**
 * Audit profile implementation for Edge that cannot be deleted, and can only have 1 remote profile to sync against, if
 * any. Always logging to a local SQLite DB file.
 */
public class EdgeAuditProfile extends LocalAuditProfile implements Syncable {
    public static final String NAME = "EdgeAuditProfile";
    public static final String PROFILE_NAME = "Edge Audit Profile";
    /**
     * EdgeAuditManager writes this id and PROFILE_TYPE into the stored profile record and rewrites
     * the record when they differ.
     */
    public static final long ID = 1000002L;

    static final String PROFILE_TYPE = "EDGE";

    private static final int RETENTION_DAYS = 7;

    /**
     * Base name of the local SQLite DB file.
     */
    private static final String FILENAME = "Edge_audit";
    /**
     * The same localized text is used both for the warning log and for the failure quality
     * returned by sync.
     */
    private static final String NO_EDGE_PLUGIN = BundleUtil.i18n("Edge.Audit.RemoteSyncNotAvailable");
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("audit.EdgeAuditProfile");

    /**
     * Loaded in startup and replaced by the listener whenever the record is updated. sync and
     * getSyncSettings read it.
     */
    private EdgeSyncSettingsRecord syncSettingsRecord;
    private RecordListenerAdapter<EdgeSyncSettingsRecord> listener;

    EdgeAuditProfile(GatewayContext context) {
        this(context, RETENTION_DAYS);
    }

    private EdgeAuditProfile(GatewayContext context, int retentionDays) {
        super(context, FILENAME, retentionDays);
    }

    @Override
    protected Path getDatabasePath() {
        // Resolves to data dir / edge_data / the lower-cased database name; a dbName of
        // "Edge_audit" gives edge_data/edge_audit.
        return context.getSystemManager().getDataDir().toPath()
            .resolve("edge_data").resolve(dbName.toLowerCase());
    }

    @Override
    public void startup() {
        try {
            // Runs before super.startup, so the file is already at the path getDatabasePath
            // returns when the base class starts.
            moveLegacyDbFile();

            super.startup();
            syncSettingsRecord =
                context.getPersistenceInterface().find(EdgeSyncSettingsRecord.META, 0L);

            listener = new RecordListenerAdapter<EdgeSyncSettingsRecord>() {
                @Override
                public void recordUpdated(EdgeSyncSettingsRecord record) {
                    syncSettingsRecord = record;
                }
            };
            EdgeSyncSettingsRecord.META.addRecordListener(listener);

            // A failed registration throws into the catch below. As with any other step, startup
            // failure is only logged, and the steps after it are skipped.
            if (!context.getSyncManager().register(this)) {
                throw new IllegalStateException("Unable to register Edge Audit Profile with Sync Manager");
            }
        } catch (Exception e) {
            LOG.error("Edge auditing database could not be initialized.", e);
        }
    }

    private void moveLegacyDbFile() throws Exception {
        // The older location sits directly in the data dir and uses the database name without
        // lower-casing.
        Path existingDb = context.getSystemManager().getDataDir().toPath().resolve(dbName);
        Path dbPath = getDatabasePath();
        // Files.copy here does not replace an existing file, so if the new path already holds a
        // database it throws and the whole startup ends in the catch.
        Files.createDirectories(dbPath.getParent());
        if (Files.exists(existingDb) && Files.isRegularFile(existingDb)) {
            Files.copy(existingDb, dbPath);
            // The old file is deleted only after the copy succeeded.
            Files.delete(existingDb);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        context.getSyncManager().deregister(this);
        if (listener != null) {
            EdgeSyncSettingsRecord.META.removeRecordListener(listener);
        }
    }

    @Override
    public String getKey() {
        return PROFILE_NAME;
    }

    @Override
    public int getSyncableCount(long syncId) {
        // Counts events above syncId. Returns -1 on an SQL error.
        try {
            return (int) SQLiteUtils.runPrepScalarQuery(
                datasource.getConnection(), Query.GET_DATA_COUNT_SQL, syncId);
        } catch (SQLException e) {
            return -1;
        }
    }

    @Override
    public SyncResult sync(long syncId) {
        // On Edge, remote sync requires the Enterprise or Sync plugin.
        if (PlatformEdition.isEdge() && !EdgePlugin.ENTERPRISE.isAvailable(context)
            && !EdgePlugin.SYNC.isAvailable(context)
        ) {
            LogUtil.logOncePerMinute(LOG, Level.WARN, Level.DEBUG, NO_EDGE_PLUGIN);
            return SyncResult.failure(QualityCode.Bad_AccessDenied.derive(NO_EDGE_PLUGIN));
        }

        DBQuery query = newAuditQuery();
        // Only events with an id above the last synced id are sent.
        query.addWhereClause(query.gt(Query.EVENT_ID, syncId, SQLType.INTEGER));

        AuditRecordProto.AuditEventPB.Builder builder = AuditRecordProto.AuditEventPB.newBuilder()
            .setProfile(syncSettingsRecord.getRemoteAuditProfile());
        // Starts at syncId, so an empty batch reports the same position back. For example, with
        // syncId 40 and rows with ids 41 to 45, the result is 45.
        AtomicLong maxId = new AtomicLong(syncId);

        String systemName = context.getSystemProperties().getSystemName();

        try (Connection conn = datasource.getConnection()) {
            query.execute(conn, (rowIndex, rs) -> {
                // Protobuf setters reject null, so null text columns are sent as empty strings.
                // The column indexes 1 to 10 must match the column order selected by
                // newAuditQuery.
                builder.addRecordsBuilder()
                    .setTimestamp(rs.getLong(1))
                    .setActor(Objects.toString(rs.getString(2), ""))
                    .setActorHost(Objects.toString(rs.getString(3), ""))
                    .setAction(Objects.toString(rs.getString(4), ""))
                    .setActionTarget(Objects.toString(rs.getString(5), ""))
                    .setActionValue(Objects.toString(rs.getString(6), ""))
                    .setStatus(rs.getInt(7))
                    .setOriginSystem(RemoteAuditProfile.qualifyOrigin(rs.getString(8), systemName))
                    .setOriginContext(rs.getInt(9))
                    .build();
                maxId.set(Math.max(maxId.get(), rs.getLong(10)));
            });
        } catch (SQLException e) {
            LOG.warn("Unhandled exception fetching audit profile data to sync", e);
            return SyncResult.failure(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        AuditRecordProto.AuditEventPB syncRecords = builder.build();
        GatewayNetworkManager manager = context.getGatewayAreaNetworkManager();
        ServerId serverAddress = ServerId.fromString(syncSettingsRecord.getRemoteServer());
        ServerInterface server = manager.getServerIfKnown(serverAddress);

        try {
            // If server is null or not connected, bail...
            if ((server == null) || (manager.getServerState(serverAddress) != ServerState.Connected)) {
                return SyncResult.failure(
                    QualityCode.Bad_Failure.derive(String.format("Remote server state: %s",
                        (server == null) ? "unknown" : manager.getServerState(serverAddress)))
                );
            }

            // Check with the remote system if they're willing to accept the data
            AuditService auditService = manager.getServiceManager()
                .getService(serverAddress, AuditService.class).getChecked();

            // Asks the remote AuditService whether it allows storage to the target profile. This
            // is the same check AuditStorageIntent repeats on receipt.
            if (!auditService.canStore(syncSettingsRecord.getRemoteAuditProfile())) {
                LogUtil.logOncePerMinute(LOG, Level.WARN, String.format(
                    "Remote server [%s] does not accept storage on audit profile '%s'",
                    syncSettingsRecord.getRemoteServer(),
                    syncSettingsRecord.getRemoteAuditProfile()));

                return SyncResult.failure(
                    QualityCode.Bad_Failure.derive(String.format("Remote gateway will not accept audit " +
                            "entries on profile '%s' due to security settings",
                            syncSettingsRecord.getRemoteAuditProfile()))
                );
            }

            // Send the data and wait for a boolean ack.
            CompletableFuture<Boolean> status = new CompletableFuture<>();
            // The reply callback settles the future, and status.get() below blocks this sync until
            // it does. An error in the reply surfaces as an ExecutionException.
            server.send(
                Message.buildWithDiagnosticMsg(
                    AuditStorageIntent.NAME,
                    AuditStorageIntent.class,
                    syncRecords),
                (statusResult, throwable) -> {
                    if (throwable != null) {
                        status.completeExceptionally(throwable);
                    } else {
                        status.complete(statusResult);
                    }
                });
            // Assume failure for any non-success.
            if (status.get()) {
                // Only a true reply moves the sync position, to the highest event id in this
                // batch.
                return SyncResult.success(maxId.get());
            }
            else {
                LOG.warnf("Remote server [%s] indicated that it could not process edge audit profile data",
                    syncSettingsRecord.getRemoteServer());
                return SyncResult.failure(QualityCode.Bad_Failure.derive("Remote gateway reported failure"));
            }
        } catch (InterruptedException | ExecutionException e) {
            // Interruption or an error reply fails the sync, and the position stays where it was.
            LOG.errorf("Error sending Edge audit profile data to remote server [%s]",
                syncSettingsRecord.getRemoteServer(), e);
            return SyncResult.failure(QualityCode.Bad_Failure.derive("Unable to send audit data to remote server"));
        }
    }

    @Override
    public SyncSettings getSyncSettings() {
        // Read from the cached settings record that the listener keeps current.
        return syncSettingsRecord.getAuditSyncSettings();
    }
}
