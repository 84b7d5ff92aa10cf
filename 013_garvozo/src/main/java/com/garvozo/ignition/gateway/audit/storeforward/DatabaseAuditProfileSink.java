/*
 * Stores audit records from the store-and-forward system in a database table described by
 * DatabaseAuditProfileSettings. Initialization first checks that the datasource is available. It
 * then optionally creates or updates the table and replaces the settings with column names in the
 * database's casing. Next it schedules a periodic prune task when pruning applies, and finally it
 * builds the insert and delete SQL from the final column names. storeToConnection then writes
 * batches of records with the insert statement, and shutdown removes the prune task under the same
 * name it was registered with.
 */
package com.garvozo.ignition.gateway.audit.storeforward;

import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.audit.settings.DatabaseAuditProfileSettings;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.storeforward.sinks.DataSink;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

public class DatabaseAuditProfileSink extends AbstractDatasourceSink<PersistentAuditRecord> {
    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataSinks.Datasource.AuditProfileSink");
    private static final String PRUNE_TASK_NAME = "PruneMaintenanceTask";

    /**
     * The storage key's sink id, used only to name the profile in prune error logs.
     */
    private final String profileName;
    private final int retentionDays;
    /**
     * Built from the storage key and formatted into the "AuditProfile[...]" owner name.
     * Registration and removal of the prune task must build this name the same way to refer to the
     * same task.
     */
    private final String pruneTaskKey;
    /**
     * Not final because verifyTable replaces it with a copy that carries the database's column
     * casing.
     */
    private DatabaseAuditProfileSettings settings;
    /**
     * Built by setupQueryStrings during initialization, from the settings as they stand after
     * verifyTable.
     */
    private String deleteQuery;
    private String insertQuery;

    public DatabaseAuditProfileSink(GatewayContext context, StorageKey storageKey, int retentionDays, DatabaseAuditProfileSettings settings) {
        super(context, storageKey, PersistentAuditRecord.FLAVOR, 1000);
        profileName = storageKey.sinkId();
        pruneTaskKey = storageKey.toString();
        this.retentionDays = retentionDays;
        this.settings = settings;
    }

    /**
     * verifyTable must run before setupQueryStrings, so that the SQL uses the column names as the
     * database cased them. Any failure in these steps is rethrown as an IllegalStateException that
     * keeps the cause.
     */
    @Override
    protected synchronized void onInitialize() throws Exception {
        super.onInitialize();
        if (!isDatasourceAvailable())
            throw new IllegalStateException("Audit profile datasource not available!");

        try {
            verifyTable();
            registerPruneTask();
            setupQueryStrings();
            getLogger().infof("Audit profile sink initialized successfully against datasource '%s'", datasourceName);
        } catch (Exception ex) {
            throw new IllegalStateException("Audit profile sink initialization failed!", ex);
        }
    }

    @Override
    public synchronized void onShutdown() {
        super.onShutdown();

        if (isPruneEnabled())
            getContext().getExecutionManager().unRegister(String.format("AuditProfile[%s]", pruneTaskKey), PRUNE_TASK_NAME);
    }

    @Override
    protected @NonNull LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    public boolean isEngineBound() {
        return false;
    }

    @Override
    public Optional<DataSink<PersistentAuditRecord>> withStorageKey(StorageKey storageKey, boolean matchPruning) {
        if (matchPruning) {
            return Optional.of(new DatabaseAuditProfileSink(getContext(), storageKey, retentionDays, settings));
        } else {
            var newSettings = new DatabaseAuditProfileSettings(settings.databaseName(), false, settings.autoCreate(),
                    settings.tableName(), settings.keyColumn(), settings.timestampColumn(), settings.actorColumn(), settings.actorHostColumn(),
                    settings.actionColumn(), settings.actionTargetColumn(), settings.actionValueColumn(), settings.statusCodeColumn(),
                    settings.originatingSystemColumn(), settings.originatingContextColumn());
            return Optional.of(new DatabaseAuditProfileSink(getContext(), storageKey, retentionDays, newSettings));
        }
    }

    /**
     * Does nothing when autoCreate is off, so the configured column names are then used in the SQL
     * exactly as typed.
     */
    private void verifyTable() throws Exception {
        if (!settings.autoCreate()) {
            return;
        }

        // Declares the table layout: an Int4 auto-increment primary key, an indexed DateTime
        // timestamp, and String, Text or Int4 columns for the other fields.
        var dmlSchema = new DBTableSchema(settings.tableName(), getDatasource().getTranslator());
        dmlSchema.addRequiredColumn(settings.keyColumn(), DataType.Int4,
                EnumSet.of(ColumnProperty.PrimaryKey, ColumnProperty.AutoIncrement));

        dmlSchema.addRequiredColumn(settings.timestampColumn(), DataType.DateTime, EnumSet.of(ColumnProperty.Indexed));
        dmlSchema.addRequiredColumn(settings.actorColumn(), DataType.String, null);
        dmlSchema.addRequiredColumn(settings.actorHostColumn(), DataType.String, null);
        dmlSchema.addRequiredColumn(settings.actionColumn(), DataType.String, null);
        dmlSchema.addRequiredColumn(settings.actionTargetColumn(), DataType.Text, null);
        dmlSchema.addRequiredColumn(settings.actionValueColumn(), DataType.Text, null);
        dmlSchema.addRequiredColumn(settings.statusCodeColumn(), DataType.Int4, null);
        dmlSchema.addRequiredColumn(settings.originatingSystemColumn(), DataType.String, null);
        dmlSchema.addRequiredColumn(settings.originatingContextColumn(), DataType.Int4, null);

        // Opens a connection only for the schema check and closes it when the check finishes.
        try (var con = getDatasource().getConnection()) {
            dmlSchema.verifyAndUpdate(con);

            // Update settings with cased columns from the DB
            settings = new DatabaseAuditProfileSettings(settings.databaseName(), settings.pruneEnabled(), settings.autoCreate(), settings.tableName(),
                    dmlSchema.getCasedColumnName(settings.keyColumn()),
                    dmlSchema.getCasedColumnName(settings.timestampColumn()),
                    dmlSchema.getCasedColumnName(settings.actorColumn()),
                    dmlSchema.getCasedColumnName(settings.actorHostColumn()),
                    dmlSchema.getCasedColumnName(settings.actionColumn()),
                    dmlSchema.getCasedColumnName(settings.actionTargetColumn()),
                    dmlSchema.getCasedColumnName(settings.actionValueColumn()),
                    dmlSchema.getCasedColumnName(settings.statusCodeColumn()),
                    dmlSchema.getCasedColumnName(settings.originatingSystemColumn()),
                    dmlSchema.getCasedColumnName(settings.originatingContextColumn()));
        }
    }

    /**
     * Schedules prune every 30 minutes under the owner name built from pruneTaskKey, but only when
     * pruning is enabled and retention is positive.
     */
    private void registerPruneTask() {
        if (isPruneEnabled())
            getContext().getExecutionManager().registerAtFixedRate(String.format("AuditProfile[%s]", pruneTaskKey), PRUNE_TASK_NAME,
                    this::prune, 30, TimeUnit.MINUTES);
    }

    /**
     * Column names are wrapped in the datasource translator's quote character, while the table
     * name is not.
     */
    private void setupQueryStrings() {
        var quote = getDatasource().getTranslator().getColumnQuoteChar();
        StringBuilder sb = new StringBuilder();

        // The key column is left out of the insert because the database fills it. The nine columns
        // listed here set the order that storeToConnection binds its nine parameters in.
        sb.append("INSERT INTO ").append(settings.tableName());
        sb.append(" (");
        sb.append(quote).append(settings.timestampColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.originatingSystemColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.originatingContextColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.actorColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.actorHostColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.actionColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.actionTargetColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.actionValueColumn()).append(quote).append(", ");
        sb.append(quote).append(settings.statusCodeColumn()).append(quote);
        sb.append(") VALUES (?,?,?,?,?,?,?,?,?)");

        insertQuery = sb.toString();
        // Clears the builder so the delete statement can reuse it.
        sb.setLength(0);

        // Deletes every row whose timestamp is earlier than the single bound cutoff.
        sb.append("DELETE FROM ").append(settings.tableName()).append(" WHERE ");
        sb.append(quote).append(settings.timestampColumn()).append(quote).append(" < ?");
        deleteQuery = sb.toString();
    }

    /**
     * The cutoff is the current time minus retentionDays converted to milliseconds. For example,
     * with 7 days the cutoff is now minus 604,800,000 ms, so rows older than one week are deleted.
     */
    private void prune() {
        try (SRConnection con = getDatasource().getConnection()) {
            long now = System.currentTimeMillis();
            Date since = new Date(now - TimeUnits.toMillis((double) retentionDays, TimeUnits.DAY));

            int affected = con.runPrepUpdate(deleteQuery, since);
            if (affected > 0 && getLogger().isDebugEnabled()) {
                getLogger().debugf("Deleted %d old audit events (from %s to now)", affected, since);
            }
        } catch (SQLException ex) {
            getLogger().errorf("Error pruning audit log \"%s\" due to underlying exception.", profileName, ex);
        }
    }

    /**
     * A retention of zero or less turns pruning off even when the settings enable it.
     */
    private boolean isPruneEnabled() {
        return settings.pruneEnabled() && retentionDays > 0;
    }

    @Override
    protected void storeToConnection(SRConnection conn, List<PersistentAuditRecord> data) throws Exception {
        if (!isAccepting())
            throw new Exception("Could not store data, audit profile sink is not accepting data.");

        try (var stmt = conn.prepareStatement(insertQuery)) {
            // Each record fills all nine placeholders in the column order of insertQuery. j runs
            // from 1 to 9, and the last bind uses 9 without a further increment.
            for (var auditRecord : data) {
                int j = 1;
                stmt.setTimestamp(j++, new Timestamp(auditRecord.getTimestamp().getTime()));
                stmt.setString(j++, auditRecord.getOriginatingSystem());
                stmt.setInt(j++, auditRecord.getOriginatingContext());
                stmt.setString(j++, auditRecord.getActor());
                stmt.setString(j++, auditRecord.getActorHost());
                stmt.setString(j++, auditRecord.getAction());
                stmt.setString(j++, auditRecord.getActionTarget());
                stmt.setString(j++, auditRecord.getActionValue());
                stmt.setInt(j, auditRecord.getStatusCode());

                stmt.addBatch();
            }

            // All records in the list go to the database as one batch through a single statement.
            stmt.executeBatch();
        }
    }
}
