/*
 * Sets up, upgrades and serves the gateway's internal settings database. setup picks an HSQL or
 * SQLite manager from properties, converts an old HSQL file to SQLite when only the old file
 * exists, can restore a backup, starts the manager, and wraps its data source in a redundant
 * persistence interface. The managers' onConnected hooks build the local DB and persistence
 * interfaces, then apply keyed schema features and bring persistent-record tables in line with
 * their metas. SRFEATURES records each applied feature so it runs once per module. Registered
 * metas live in a weak map that disableEverything, findRecordMeta and findReferencingRecords read,
 * and onShutdown clears the interfaces.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.history.StoreAndForwardConfigRecord;
import com.garvozo.ignition.gateway.localdb.conversion.ConversionManager;
import com.garvozo.ignition.gateway.localdb.hsql.HsqlDbManager;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDBManager;
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDriver;
import com.garvozo.ignition.gateway.model.HomepagePanelSettingsRecord;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.redundancy.RedundantPersistenceInterfaceImpl;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;
import fenmevik.sessionjdbc.SDriver;
import fenmevik.utils.SException;
import fenmevik.utils.SLog;
import fenmevik.utils.SormLog;

/**
 * This class manages the Gateway's internal database instance.
 * This class includes the seed schema for the db. Additional schemas should be created in modules.
 * See also DBManager & DBInterface.
 */
public class LocalDBManagerImpl implements SchemaUpdater {
    /**
     * Root logger name; the nested managers and the refactor feature append suffixes to it, so
     * their output groups under this name.
     */
    private static final String LOGGER_ROOT = "gateway.InternalDatabaseManager";

    /**
     * File name of the SQLite settings database inside the db directory. setup upgrades from HSQL
     * only when this file is missing and settings.data exists.
     */
    public static final String SQLITE_DB_FILENAME = "config.idb";

    /**
     * System property read only when the "localdb.engine" context property is unset.
     */
    private static final String ENGINE_PROPERTY_KEY = "ignition.storageengine";

    private static final String TASK_OWNER = "LocalDBManager";
    /**
     * Credential passed to each HSQL manager built for conversion or restore.
     */
    private static final String PASSWORD = "ignition";

    /**
     * Assigned at the start of setup; every other method that reaches the gateway assumes setup
     * has already run.
     */
    private IgnitionGateway context;

    private LoggerEx log = LoggerEx.newBuilder().build(LOGGER_ROOT);

    /**
     * Active manager, chosen once in setup; methods that delegate to it need setup to have run
     * first.
     */
    private DBManager db;

    /**
     * Set by the settings managers' onConnected hooks and cleared by their onShutdown;
     * SingleConnectionDBInterface forwards sequence requests here.
     */
    private DatasourceDBInterface localDbi;
    private PersistenceInterface localPI;
    /**
     * Wraps the active manager's data source; built only after db.startup succeeds, and handed out
     * by getPersistenceInterface.
     */
    private RedundantPersistenceInterfaceImpl redundantPI;

    /**
     * Keys are lower-cased table names, so lookups ignore case. Values are weak, so a meta no
     * longer referenced elsewhere can be collected, and its reference's get() then returns null.
     * Iterating a synchronized map needs its monitor, which disableEverything and
     * updatePersistentRecords hold.
     */
    private final Map<String, WeakReference<SRecordMeta<? extends SRecordInstance>>> recordMetaMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * The restore runs before db.startup, so startup works on whatever the restore left in the db
     * directory.
     */
    public void setup(ContextStartup startupState) throws DBStartupException {

        // Selects the logging class used by the record-mapping library; it is set first so later
        // steps log through it.
        SLog.setSlogClass(SormLog.class);

        context = startupState.getContext();

        // if a restore file was specified, use it
        File backupFile = startupState.getBackupFile();

        // restoreFromGatewayBackup rebuilds the same "<data dir>/db" path, so both places must
        // name the same directory.
        File dbDir = new File(context.getSystemManager().getDataDir().getPath() + "/db");
        maybeCreateFolder(dbDir);

        // Defaults are 5 auto backups, 3 fault backups, an auto-backup delay of 2 and a defrag
        // delay of 0. They apply only to the active manager, never to the conversion managers.
        int autoBackupCount = context.getContextPropertyAsInt("localdb.autobackup.count", 5);
        int faultCount = context.getContextPropertyAsInt("localdb.faultbackup.count", 3);
        int autoBackupDelay = context.getContextPropertyAsInt("localdb.autobackup.delay", 2);
        int defragFreqMin = context.getContextPropertyAsInt("localdb.defrag.delay", 0);

        // The context property is checked first, then the system property, then an empty string.
        // Only the exact value "hsql" selects HSQL; any other value, including empty, selects
        // SQLite.
        String engine = context.getContextProperty("localdb.engine", System.getProperty(ENGINE_PROPERTY_KEY, ""));
        if ("hsql".equals(engine)) {
            // for development/testing, allow optional 'hsql' property to use hsql
            // No conversion will occur.
            db = new HsqlSettingsDbManager(context, dbDir, "settings", "ignition");
        } else {
            // now use SQLITE
            db = new SQLiteSettingsDBManager(context, dbDir, SQLITE_DB_FILENAME);
            // Example: a directory holding only settings.data is converted, while one holding both
            // files is not. After a successful run config.idb exists, so the next startup skips
            // this block.
            File newDBFile = GatewayUtils.getSubFile(dbDir, SQLITE_DB_FILENAME);
            File oldDBFile = GatewayUtils.getSubFile(dbDir, "settings.data");
            if (!newDBFile.exists() && oldDBFile.exists()) {
                // This is the upgrade path

                DBManager cvSrc = new HsqlDbManager(context, dbDir, "settings", PASSWORD);
                // Conversion managers keep no automatic backups, so the one-off conversion writes
                // no backup files for either database.
                cvSrc.setAutoBackupCount(0);
                cvSrc.setAutoBackupsEnabled(false);

                DBManager cvTgt = new SQLiteDBManager(context, dbDir, SQLITE_DB_FILENAME);
                cvTgt.setAutoBackupCount(0);
                cvTgt.setAutoBackupsEnabled(false);

                // A failed conversion throws DBStartupException, which leaves setup before the
                // active manager is configured or started.
                executeConversion(cvSrc, cvTgt);

                // Now we need to archive the existing db.
                try {
                    ((HsqlDbManager) cvSrc).archiveDatabaseTo("conversion_archive", true);
                } catch (Exception e) {
                    // Archive failure is only logged; config.idb has already been produced, so
                    // startup continues.
                    log.error("Error archiving converted database.", e);
                }
            }
        }

        db.setAutoBackupCount(autoBackupCount);
        db.setAutoBackupDelay(autoBackupDelay);
        db.setFaultCount(faultCount);
        // Automatic backups stay off whenever a restore file is given, even if the startup state
        // asks for them.
        db.setAutoBackupsEnabled(backupFile == null && startupState.isUseAutoBackups());
        db.setDefragDelay(defragFreqMin);

        if (backupFile != null) {
            log.info("Starting up... [restoring external state]");

            try {
                // An IOException from the restore is wrapped as DBStartupException. A
                // DBStartupException thrown by the restore passes through unchanged.
                restoreFromGatewayBackup(new FileInputStream(backupFile));
            } catch (IOException e) {
                throw new DBStartupException("Error restoring internal database from backup.", e);
            }
        } else {
           log.info("Starting up...");
        }


        try {
            // If this block throws DBStartupException, the manager is shut down without
            // compaction, but only if it reports running, and the exception is rethrown.
            db.startup();

            // this makes it redundant
            redundantPI = new RedundantPersistenceInterfaceImpl(context, db.getDataSource(), localDbi, this);
        } catch (DBStartupException ex) {
            shutdown(false);
            throw ex;
        }

        // Used to expire the cached record when the gateway's profile is changed.
        SystemPropertiesRecord.META.addRecordListener(new RecordListenerAdapter<SystemPropertiesRecord>() {
            @Override
            public void recordUpdated(SystemPropertiesRecord record) {
                redundantPI.expireCachedProfile();
            }
        });
    }

    /**
     * Starts both managers and copies data from source to target through ConversionManager. Both
     * are always shut down afterwards without compaction. Used by setup's upgrade path and by the
     * restore of an HSQL backup.
     */
    public void executeConversion(DBManager source, DBManager target) throws DBStartupException {
        log.info("Detected internal database engine change. Beginning conversion process.");

        // If either startup throws, the exception leaves before the try, so neither manager is
        // shut down here.
        source.startup();
        target.startup();

        ConversionManager.Result result = ConversionManager.convert(source, target);

        try {
            if (!result.isSuccessful()) {
                // The conversion's own exception becomes the cause, keeping the underlying error
                // in the stack trace.
                throw new DBStartupException("Failed to upgrade internal database to new engine.", result.getException());
            } else {
                log.info("Internal database upgrade was successful.");
            }
        } finally {
            // Each shutdown has its own try, and errors are swallowed. A failure on the source
            // still lets the target shut down, and cannot hide the conversion result.
            try { source.shutdown(false); } catch (Exception e) {}
            try { target.shutdown(false); } catch (Exception e) {}
        }
    }

    public SDriver getDriver() {
        return db.getDriver();
    }

    public DBManager getManager() {
        return db;
    }

    /**
        Disables every record that is out there that has an enabled flag.
     */
    public void disableEverything() {
        // Live metas whose tables exist are collected while holding the map's lock. The lock is
        // released before any query, so database work does not block other users of the map.
        List<SRecordMeta<? extends SRecordInstance>> metas = new ArrayList<SRecordMeta<? extends SRecordInstance>>();

        synchronized (recordMetaMap) {
            for (WeakReference<SRecordMeta<? extends SRecordInstance>> ref : recordMetaMap.values()) {
                SRecordMeta<? extends SRecordInstance> meta = ref.get();
                if (meta != null && tableExists(meta)) {
                    metas.add(meta);
                }
            }
        }

        // Uses the gateway's persistence interface, not localPI. One session covers every table
        // and commits once at the end, so an exception midway skips the commit.
        try (PersistenceSession session = context.getPersistenceInterface().getSession()) {
            for (SRecordMeta<? extends SRecordInstance> meta : metas) {
                // Only metas with an "Enabled" field of type BooleanField are changed. A table
                // whose Enabled field has another type is left alone.
                SFieldMeta field = meta.getField("Enabled");
                if (field instanceof BooleanField) {
                    List<SRecordInstance> records = session.query(new SQuery((SRecordMeta) meta));
                    for (SRecordInstance record : records)
                        record.setBoolean(field, false);
                }
            }
            session.commitAndDetachDataSet();
        }
    }

    public long getDatabaseSize() {
        return db.getDatabaseSize();
    }

    /**
     * Throws SException.Error before setup builds the wrapper, and after a manager's onShutdown
     * clears it.
     */
    public PersistenceInterface getPersistenceInterface() {
        if (redundantPI == null) {
            throw new SException.Error("Persistence interface not available.");
        }

        return redundantPI;
    }

    /**
     * Returns the plain interface over the local data source, bypassing the redundant wrapper. The
     * same null rule applies: onConnected sets it and onShutdown clears it.
     */
    public PersistenceInterface getLocalPersistenceInterface() {
        if (localPI == null) {
            throw new SException.Error("Persistence interface not available.");
        }

        return localPI;
    }

    /**
     * Shuts down the internal database immediately, without compacting it.
     */
    public void shutdown() {
        shutdown(false);
    }

    /**
     * Delegates only when the manager reports running, so a second call just logs. The logged
     * duration is wall-clock milliseconds around the call.
     */
    private void shutdown(boolean compact) {
        long start = System.currentTimeMillis();
        log.info("DBManager shutting down " + (compact ? "(compact)" : "(immediate)") + "...");

        if (db.isRunning())
            db.shutdown(compact);

        log.info("DBManager shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Saves through localPI only when no row with the record's key values exists. Repeated calls
     * add no duplicates, and an existing row is never updated.
     */
    public void ensureRecordExists(final PersistentRecord record) {
        // ensure we do a "find"
        KeyValue key = new KeyValue(record);
        if (localPI.find(record.getMeta(), key.getKeyValues()) == null) {
            localPI.save(record);
        }
    }

    // For SchemaFeatures
    public void updateSchema(String moduleId, List<? extends SchemaFeature> features) throws SQLException {
        // Uses the active manager's data source. The private overload is also called from the
        // onConnected hooks, which pass their data source directly.
        updateSchema(db.getDataSource(), moduleId, features);
    }

    /**
     * Runs one module's features on a single connection with auto-commit off and commits once; an
     * exception skips the commit, and the connection is closed in finally. Example: for features
     * [A, B] where SRFEATURES already holds (moduleId, A), only B runs and (moduleId, B) is
     * inserted.
     */
    private void updateSchema(DataSource datasource, String moduleId, List<? extends SchemaFeature> features) throws SQLException {
        Connection con = null;

        try {
            con = datasource.getConnection();
            con.setAutoCommit(false);

            // Wrapping the connection puts each feature's DDL and updates in the same transaction
            // as the SRFEATURES insert.
            SingleConnectionDBInterface dbi = new SingleConnectionDBInterface(con);

            // first, we need to check to make sure the db has all the required things
            List<List<Object>> list = dbi.runPrepQuery("SELECT featurekey FROM SRFEATURES WHERE moduleid=?", moduleId);

            // collects the features that have already been applied
            Set<String> featureSet = new HashSet<>();
            for (List<Object> row : list) {
                featureSet.add((String) row.get(0));
            }

            boolean first = true;

            for (SchemaFeature feature : features) {
                if (!featureSet.contains(feature.getFeatureKey())) {
                    // A NOT_DEFINED feature runs on any engine. A feature tied to another engine
                    // is skipped and not recorded, so it is checked again on every call.
                    if (feature.dbFlavor() != InternalDBFlavor.NOT_DEFINED && feature.dbFlavor() != db.getFlavor()) {
                        log.debugf("Skipping schema feature '%s' for module '%s' - Does not apply to this db type.",
                                feature.getFeatureKey(), moduleId);
                        continue;
                    }

                    // The upgrade message is logged once per call, and only when at least one
                    // feature actually runs.
                    if (first) {
                        log.info("Upgrading schema for module \"" + moduleId + "\"");
                        first = false;
                    }
                    log.debugf("Applying new schema feature: \"%s\"", feature.getFeatureKey());
                    feature.apply(dbi);

                    dbi.runPrepUpdate("INSERT INTO SRFEATURES (moduleid, featurekey) VALUES (?,?)",
                            moduleId, feature.getFeatureKey());
                    // Adding the key means a later duplicate key in the same list is skipped.
                    featureSet.add(feature.getFeatureKey());
                }
            }

            con.commit();
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Returns the SRecordMeta for the PersistentRecord corresponding to a given table name.
     * Throws a NullPointerException if no record is known for the table name.
     */
    public SRecordMeta<? extends SRecordInstance> findRecordMeta(String tableName) {
        if (tableName == null)
            throw new NullPointerException("tableName must not be null");

        // Keys are stored lower-cased, so the name is lowered before lookup. A known name whose
        // meta has been collected returns null rather than throwing.
        WeakReference<SRecordMeta<? extends SRecordInstance>> weakReference =
                recordMetaMap.get(tableName.toLowerCase());
        if (weakReference == null) {
            throw new NullPointerException("No known record for table name: " + tableName);
        } else {
            return weakReference.get();
        }
    }

    /**
     * Finds records that have references to the provided instance. Where a referencing record
     * belongs to a profile, the profile record is reported instead, unless it is the provided
     * instance itself.
     */
    public List<RecordInstanceForeignKey> findReferencingRecords(SRecordInstance record) {
        List<SFieldScalar> foreignKeys = new ArrayList<SFieldScalar>();
        List<RecordInstanceForeignKey> ret = new ArrayList<RecordInstanceForeignKey>();
        SRecordMeta<?> sourceMeta = record.getMeta();

        List<SRecordMeta<?>> searchMeta = new ArrayList<SRecordMeta<?>>();
        List<SFieldReference<?>> searchField = new ArrayList<SFieldReference<?>>();
        // First pass: for each live meta, every reference field pointing at the record's own meta
        // is collected with its first foreign-key column. References whose first key column is
        // primary are skipped. The three lists stay index-aligned for the queries below.
        for (WeakReference<SRecordMeta<? extends SRecordInstance>> wr : recordMetaMap.values()) {
            SRecordMeta<? extends SRecordInstance> meta = wr.get();
            if (meta != null) {
                for (SFieldMeta field : meta.getFieldMetas()) {
                    if (field instanceof SFieldReference &&
                            ((SFieldReference) field).getReferencedRecordMeta() == sourceMeta) {
                        List<SFieldScalar> foreign =
                                new ArrayList<SFieldScalar>(((SFieldReference) field).getForeignKeyMetas());
                        if (!foreign.get(0).isPrimary()) {
                            searchMeta.add(meta);
                            searchField.add((SFieldReference<?>) field);
                            foreignKeys.add(foreign.get(0));
                        }
                    }
                }
            }
        }


        if (!searchMeta.isEmpty()) {
            // The session uses the record's own data set and is committed and detached once, after
            // all queries.
            try (PersistenceSession session = getPersistenceInterface().getSession(record.getDataSet())) {
                for (int i = 0; i < searchMeta.size(); i++) {
                    RecordMeta<?> recMeta = (RecordMeta<?>) searchMeta.get(i);
                    List<? extends SRecordInstance> result = session.query(new SQuery((SRecordMeta) recMeta).eq(searchField.get(i), record));
                    // When a table has a "Profile" reference, matches report the profile instead
                    // of the row. Example: a row whose profile is P yields a key for P. A row
                    // whose profile is the record itself yields nothing. A row with no profile set
                    // yields the row itself.
                    SFieldReference<?> profileField = (SFieldReference<?>) recMeta.getField("Profile");
                    if (result != null && !result.isEmpty()) {
                        for (SRecordInstance rec : result) {
                            if (profileField == null) {
                                RecordInstanceForeignKey rfk = new RecordInstanceForeignKey(rec, foreignKeys.get(i));
                                ret.add(rfk);
                            } else {
                                SRecordInstance ref = rec.findReference(profileField, SQueryMode.SREAD_ONLY,
                                        SSelectMode.SNORMAL);
                                if (ref != null) {
                                    // This is an identity comparison, so only that same instance
                                    // is filtered out.
                                    if (ref != record) {
                                        RecordInstanceForeignKey rfk = new RecordInstanceForeignKey(ref, foreignKeys.get(i));
                                        ret.add(rfk);
                                    }
                                } else {
                                    RecordInstanceForeignKey rfk
                                            = new RecordInstanceForeignKey(rec, foreignKeys.get(i));
                                    ret.add(rfk);
                                }
                            }
                        }
                    }
                }
                session.commitAndDetachDataSet();
            }
        }
        return ret;
    }

    /**
     * An empty call reaches the private overload, which returns without touching the database or
     * the meta map.
     */
    public void updatePersistentRecords(RecordMeta<?>... recordMetas) throws SQLException {
        List<SRecordMeta<? extends SRecordInstance>> list = new ArrayList<>(recordMetas.length);
        Collections.addAll(list, recordMetas);
        updatePersistentRecords(list);
    }

    // For Persistent Records
    public void updatePersistentRecords(Iterable<SRecordMeta<? extends SRecordInstance>> recordMetas) throws SQLException {
        updatePersistentRecords(db.getDataSource(), recordMetas);
    }

    /**
     * Builds two ordered DDL lists across all metas, then runs every phase-one command before any
     * phase-two command, on one connection in one transaction. After that the metas are registered
     * in recordMetaMap. A null iterable returns at once, and a rethrown error skips the
     * registration.
     */
    private void updatePersistentRecords(DataSource datasource, Iterable<SRecordMeta<? extends SRecordInstance>> recordMetas)
            throws SQLException {

        if (recordMetas == null)
            return;

        List<String> phase1Commands = new ArrayList<String>();
        List<String> phase2Commands = new ArrayList<String>();
        Set<String> transferCommands = new HashSet<String>();
        StringBuilder sb = new StringBuilder();

        for (SRecordMeta<? extends SRecordInstance> meta : recordMetas) {
            // sb collects class names for the debug line and to detect an empty input.
            sb.append(meta.getUserClass().getSimpleName()).append(", ");

            // wantedTable describes what the meta needs; actualTable is read from the database and
            // reports whether the table exists.
            Table wantedTable = db.createTable().buildFor(meta);
            Table actualTable = db.createTable().buildFor(meta.getTableName(), datasource);

            if (actualTable.tableExists) {
                // We need to ensure that the existing table 'conforms' to the meta.

                List<String> alterPhaseOne = wantedTable.getPhase1AlterDdl(actualTable);
                List<String> alterPhaseTwo = wantedTable.getPhase2AlterDdl(actualTable);

                if (alterPhaseOne.isEmpty() && alterPhaseTwo.isEmpty()) {
                    // Table is fine! Yay!
                    log.debug(String.format("Table '%s' does NOT require schema upgrade", meta.getTableName()));
                } else {
                    log.debug(String.format("Table '%s' requires schema upgrade", meta.getTableName()));

                    // A table that cannot be altered in place is rebuilt. Example: FOO is renamed
                    // to FOO_upg, its indexes are dropped and a fresh FOO is created in phase one.
                    // In phase two, FOO's constraints are added, rows are copied from FOO_upg, and
                    // FOO_upg is dropped.
                    if (wantedTable.canAlterFrom(actualTable)) {
                        // can solve with simple alter ddl
                        phase1Commands.addAll(alterPhaseOne);
                        phase2Commands.addAll(alterPhaseTwo);
                    } else {
                        // we need to do a 'transmute' update

                        String tmpTable = actualTable.getTableName() + "_upg";
                        phase1Commands.add(String.format("ALTER TABLE %s RENAME TO %s",
                                actualTable.getTableName(), tmpTable));

                        for (Table.Column c : actualTable.getColumns()) {
                            if (c.indexed) {
                                // IF EXISTS keeps an index that is missing in the database from
                                // aborting the batch.
                                phase1Commands.add(String.format("DROP INDEX IF EXISTS %s", actualTable.getIndexName(c)));
                            }
                        }

                        phase1Commands.add(wantedTable.getTableCreateDdl());

                        phase2Commands.addAll(wantedTable.getConstraintDdl());
                        String transferCmd = wantedTable.getTransferCommand(actualTable, tmpTable);
                        phase2Commands.add(transferCmd);
                        // Transfer commands are remembered so that a constraint violation while
                        // copying rows can be told apart from one while adding a constraint.
                        transferCommands.add(transferCmd);
                        phase2Commands.add(String.format("DROP TABLE %s", tmpTable));
                    }
                }
            } else {
                // table does not exist - create it!
                phase1Commands.add(wantedTable.getTableCreateDdl());
                phase2Commands.addAll(wantedTable.getConstraintDdl());
            }
        }

        if (sb.length() == 0)
            return;

        // Drops the trailing separator; for example "ARecord, BRecord, " becomes "ARecord,
        // BRecord".
        sb.replace(sb.length() -2,  sb.length(), "");

        // With nothing to run, no connection is opened, but the metas are still registered below.
        if (!phase1Commands.isEmpty() || !phase2Commands.isEmpty()) {
            log.debug("Starting automatic persistent record schema update: ("
                    + (phase1Commands.size() + phase2Commands.size()) + "x) [" + sb.toString() + "]");

            try (Connection con = datasource.getConnection()) {
                con.setAutoCommit(false);
                SingleConnectionDBInterface dbi = new SingleConnectionDBInterface(con);

                for (String cmd : phase1Commands) {
                    if (log.isDebugEnabled()) {
                        log.debug("Automatic schema update phase1: " + cmd);
                    }
                    dbi.runUpdateQuery(cmd);
                }

                for (String cmd : phase2Commands) {
                    if (log.isDebugEnabled()) {
                        log.debug("Automatic schema update phase2: " + cmd);
                    }
                    
                    try {
                        dbi.runUpdateQuery(cmd);
                    } catch (SQLIntegrityConstraintViolationException intEx) {
                        // A violation during a data transfer is rethrown before commit, aborting
                        // the whole update. A violation while adding a constraint is only logged,
                        // and the loop continues without that constraint.
                        if (transferCommands.contains(cmd)) {
                            log.warn("Error executing: " + cmd);
                            throw intEx;
                        }
                        log.warn("Unable to add a new unique constraint to an internal table. This indicates " +
                                "that the table has incorrect values. While not critical, you should " +
                                "contact support for more information on how to fix the issue. Query: " + cmd);
                    } catch (Exception e) {
                        log.warn("Error executing: " + cmd);
                        throw e;
                    }
                }

                con.commit();
            }
        }

        // Registration happens only after the schema work has finished without a rethrown error.
        synchronized (recordMetaMap) {
            for (SRecordMeta<? extends SRecordInstance> meta : recordMetas) {
                recordMetaMap.put(meta.getTableName().toLowerCase(), new WeakReference<>(meta));

                //make sure the Localization bundles corresponding to our persistent records are
                //available as well.
                String name = meta.getUserClass().getSimpleName() + ".properties";
                // The bundle is added only when a ".properties" resource of the class's simple
                // name sits beside the class, e.g. FooRecord.properties next to FooRecord.
                if (meta.getUserClass().getResource(name) != null)
                    BundleUtil.get().addBundle(meta.getUserClass());
            }
        }
    }

    /**
     * Reads the table's structure from the active data source; any error is logged and reported as
     * false.
     */
    public boolean tableExists(RecordMeta<?> meta) {
        try {
            Table t = db.createTable().buildFor(meta.getTableName(), db.getDataSource());
            return t.tableExists();
        } catch (Exception e) {
            log.error("Error checking if table exists.", e);
            return false;
        }
    }

    /**
     * Same check for an SRecordMeta. The result stays false when building the description throws,
     * which lets disableEverything skip metas without a table.
     */
    public boolean tableExists(SRecordMeta<?> meta) {
        boolean exists = false;
        try {
            Table t = db.createTable().buildFor(meta.getTableName(), db.getDataSource());
            exists = t.tableExists();
        } catch (Exception e) {
            log.error("Error checking if table exists.", e);
        }

        return exists;
    }

    /**
     * mkdir creates only the last path element, so the data directory itself must already exist; a
     * failure is only logged.
     */
    private void maybeCreateFolder(File dbDir) {
        if (!dbDir.exists()) {
            //only create this folder the first time we're run
            if (dbDir.mkdir()) {
                log.tracef("Database directory created at %s", dbDir.getPath());
            } else {
                log.warnf("Could not create database directory %s", dbDir.getPath());
            }
        }
    }

    /**
     * Returns localDbi without the null check the persistence getters apply, so it is null before
     * connection and after shutdown.
     */
    public DBInterface getLocaldbInterface() {
        return localDbi;
    }

    /**
     * A null stream does nothing. The zip entry matching "db_backup*" is extracted to a temp file
     * and given the entry's extension. It is converted to SQLite when it is an HSQL backup and the
     * active engine is not HSQL. Finally it is handed to the active manager's restore, and the
     * restored file is deleted.
     */
    protected void restoreFromGatewayBackup(InputStream serverState) throws IOException, DBStartupException {
        if (serverState != null) {
            log.debug("Restoring internal database from backup file.");

            File tempFile = IgnitionGateway.get().createTempFile("temp_", "db");
            String entryName = GatewayUtils.unzipFile(serverState, new FileOutputStream(tempFile), "db_backup*");
            // The suffix runs from the first dot of the entry name, so "db_backup.a.b" appends
            // ".a.b" to the temp path. A name with no dot makes substring throw.
            File fullTemp = new File(tempFile.getCanonicalPath() + entryName.substring(entryName.indexOf(".")));
            // A rename failure raises IOException, which setup wraps as DBStartupException.
            if (!tempFile.renameTo(fullTemp))
                throw new IOException(String.format("Unable to rename file '%s' to '%s'", tempFile.getCanonicalPath(),
                        fullTemp.getCanonicalPath()));
            tempFile = fullTemp;

            // The backup's engine is judged from the entry name alone. HSQL backups restored into
            // an HSQL engine skip conversion.
            if (InternalDBFlavor.HSQL == InternalDBFlavor.flavorOfBackup(entryName)
                    && db.getFlavor() != InternalDBFlavor.HSQL) {
                log.info("Attempt to restore from a previous database engine to the current engine. Will convert backup.");

                File dbDir = new File(context.getSystemManager().getDataDir().getPath() + "/db");
                maybeCreateFolder(dbDir);

                DBManager cvSrc = new HsqlDbManager(context, dbDir, "settings", PASSWORD);
                cvSrc.setAutoBackupCount(0);
                cvSrc.setAutoBackupsEnabled(false);

                log.info("Restoring to previous engine... ");
                // The HSQL backup is restored into the "settings" database in the db directory,
                // which then serves as the conversion source.
                cvSrc.restoreFromDBBackup(tempFile);

                // Conversion writes to a separate "_restore_" file, so the live config.idb is
                // untouched until the final restore. Any leftover restore file is deleted first,
                // and failing to delete it aborts with IOException.
                String restoreDB = "_restore_" + SQLITE_DB_FILENAME;
                File targetDB = GatewayUtils.getSubFile(dbDir, restoreDB);

                DBManager cvTgt = new SQLiteDBManager(context, dbDir, restoreDB);
                cvTgt.setAutoBackupCount(0);
                cvTgt.setAutoBackupsEnabled(false);

                if (targetDB.exists()) {
                    log.info("Deleting existing restore database...");
                    if (!targetDB.delete()) {
                        throw new IOException("Unable to delete existing file: " + targetDB.getCanonicalPath());
                    }
                }

                log.info("Converting to current engine... ");
                executeConversion(cvSrc, cvTgt);

                // Now we need to archive the existing db.
                try {
                    ((HsqlDbManager) cvSrc).archiveDatabaseTo("conversion_archive", true);
                } catch (Exception e) {
                    log.error("Error archiving converted database.", e);
                }

                // We now use the SQLite db file for the restore
                tempFile = targetDB;

            }

            db.restoreFromDBBackup(tempFile);
            tempFile.delete();
        }
    }

    // This class allows us to implement DBInterface with an existing Connection.
    // Various SchemaFeatures need to run DDL & update statements with commit. This allows all of these calls
    // to be done on the same connection.
    private class SingleConnectionDBInterface implements DBInterface {

        /**
         * Owned by the caller, which commits and closes it; this wrapper never commits, closes or
         * changes auto-commit.
         */
        Connection con;

        SingleConnectionDBInterface(Connection con) {
            this.con = con;
        }

        public Connection getConnection() {
            return con;
        }

        public long getSeq(String seqName) throws SQLException {
            // Sequence requests go to localDbi rather than the wrapped connection. The onConnected
            // hooks set localDbi before calling updateSchema, so it is available there.
            return localDbi.getSeq(seqName);
        }

        public long getSeq(String seqName, Connection connection) throws SQLException {
            return localDbi.getSeq(seqName, connection);
        }

        public List<List<Object>> runPrepQuery(String stmt, Object ... args) throws SQLException {
            return DatasourceDBInterface.runPrepQuery(con, stmt, args);
        }

        public int runPrepUpdate(String stmt, Serializable... args) throws SQLException {
            return DatasourceDBInterface.runPrepUpdate(con, stmt, args);
        }

        public List<List<Object>> runQuery(String query) throws SQLException {
            return DatasourceDBInterface.runQuery(con, query);
        }

        public Object runScalarQuery(String query) throws SQLException {
            return DatasourceDBInterface.runScalarQuery(con, query);
        }

        public Object runTransaction(Transaction tx) throws SQLException {
            // The transaction receives the wrapped connection, so its statements join the caller's
            // open transaction.
            return tx.execute(con);
        }

        public int runUpdateQuery(String query) throws SQLException {
            return DatasourceDBInterface.runUpdateQuery(con, query);
        }
    }

    /**
     * Both managers apply this to module "ignition" in onConnected. It creates a one-row DUAL
     * table, and its SRFEATURES key stops it from running twice.
     */
    private static final List<SchemaFeature> _systemFeatures = Arrays.asList(
            new SchemaFeature[] {
                    new DDLSchemaFeature("fenmevik-dual-0", new String[]{
                            "CREATE TABLE DUAL(DUMMY_COLUMN INTEGER NOT NULL)",
                            "INSERT INTO DUAL (DUMMY_COLUMN) VALUES (0)"})});

    //pattern for adding persistent records for schema updates. Note that while this list could
    //be broken out by module, any entry put here would impact all modules - this list is 
    //to maintain common persistent record schema for all modules.
    private static final List<SRecordMeta<? extends SRecordInstance>> _persistentRecords = Arrays.asList(
            new SRecordMeta[] {
                    StoreAndForwardConfigRecord.META,
                    HomepagePanelSettingsRecord.META
            });

    /**
     * Runs only on HSQL, and only if a PROJECT_RESOURCES table exists in the PUBLIC schema. Each
     * non-deleted row with data is gunzipped as UTF-8 text, has the old package prefix replaced by
     * the new one, and is gzipped again and written back.
     */
    private static class ScadarailRefactorFeature implements SchemaFeature {

        public void apply(DBInterface db) throws SQLException {
            List<List<Object>> test = db.runQuery(
                    "SELECT * FROM information_schema.tables WHERE table_schema='PUBLIC' AND table_name='PROJECT_RESOURCES'");

            if (!test.isEmpty()) {
                List<List<Object>> list = db.runQuery("SELECT ResourceID, ProjectID, Data FROM Project_Resources " +
                        "WHERE Data IS NOT NULL AND Deleted=false");

                log().info("Upgrading " + list.size() + " resources...");

                for (List<Object> row : list) {
                    // Columns arrive in SELECT order: resource id, project id, compressed data.
                    // The casts expect the driver to return Long and byte[] for them.
                    Long rid = (Long) row.get(0);
                    Long pid = (Long) row.get(1);

                    byte[] data = (byte[]) row.get(2);
                    try {
                        GZIPInputStream gzi = new GZIPInputStream(new ByteArrayInputStream(data));
                        String rawXml = new String(IOUtils.toByteArray(gzi), StandardCharsets.UTF_8);
                        rawXml = rawXml.replace("com.garvozo.scadarail.", "com.garvozo.ignition.");
                        gzi.close();

                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        GZIPOutputStream gzo = new GZIPOutputStream(bout);
                        gzo.write(rawXml.getBytes(StandardCharsets.UTF_8));
                        gzo.close();

                        db.runPrepUpdate("UPDATE Project_Resources SET Data=? " +
                                "WHERE ResourceID=? AND ProjectID=? AND Deleted=false",
                                bout.toByteArray(), rid, pid);
                    } catch (IOException ex) {
                        // A row that fails to decompress or recompress is logged and left
                        // unchanged. The remaining rows are still processed, and the feature is
                        // still recorded as applied.
                        log().warn(ex);
                    }
                }
            }
        }

        /**
         * The logger is created lazily on first use, under the ScadarailRefactor suffix of the
         * root logger name.
         */
        private transient Logger logger = null;
        private Logger log() {
            if (logger == null)
                logger = Logger.getLogger(LOGGER_ROOT + ".ScadarailRefactor");
            return logger;
        }

        public String getFeatureKey() {
            // This key is stored in SRFEATURES under the module id, so the rewrite runs at most
            // once per database.
            return "sr-to-ignition";
        }

        @Override
        public InternalDBFlavor dbFlavor() {
            return InternalDBFlavor.HSQL;
        }
    }

    public boolean isNewDatabase() {
        return db.isNewDatabase();
    }

    public long getInternalDBUpdateCount() {
        // Works only when the manager's data source is a CountingDataSource; any other type makes
        // the cast throw ClassCastException.
        CountingDataSource cds = (CountingDataSource) db.getDataSource();
        return cds.getUpdateCount();
    }

    /**
     * HSQL manager used when the engine property is "hsql"; it adds HSQL settings and Java
     * functions on top of the shared features.
     */
    private class HsqlSettingsDbManager extends HsqlDbManager {

        /**
         * Applied in list order after the system features, and each key is recorded so it runs
         * once per database. The Java functions are bound by fully qualified class and method
         * name, so renaming the class or methods breaks them.
         */
        private final List<SchemaFeature> hsqlFeatures = Arrays.asList(new SchemaFeature[]{
                new DDLSchemaFeature("hsqldb-setup-0", new String[]{
                        "SET FILES LOG SIZE 200",
                        "SET DATABASE EVENT LOG LEVEL 1",
                        "SET FILES LOB SCALE 8",
                }),

                new DDLSchemaFeature("hsqldb-setup-1", new String[]{
                        "SET FILES WRITE DELAY 10 MILLIS"
                }),

                new DDLSchemaFeature("hsqldb-lobfuncs-1", new String[]{
                        "CREATE FUNCTION BLOB_LENGTH(LOB BLOB) RETURNS BIGINT LANGUAGE JAVA EXTERNAL NAME 'CLASSPATH:com.garvozo.ignition.gateway.localdb.HSQLUtilFunctions.getBlobLength'",
                        "CREATE FUNCTION DELETED_BLOB(BLOCK_ID INT, BL_COUNT INT) RETURNS VARBINARY(1000000) LANGUAGE JAVA EXTERNAL NAME 'CLASSPATH:com.garvozo.ignition.gateway.localdb.HSQLUtilFunctions.getDeletedBlob'"
                }),

                new DDLSchemaFeature("hsqldb-nio-off", new String[]{
                        "SET FILES NIO FALSE"
                }),

                //renames legacy scadarail class names in stored project resources
                new ScadarailRefactorFeature()
        });

        public HsqlSettingsDbManager(IgnitionGateway context, File dbDir, String dbName, String password) {
            super(context, dbDir, dbName, password);
        }

        protected LoggerEx newLogger() {
            return LoggerEx.newBuilder().build(LOGGER_ROOT + ".HSQLSettings");
        }

        /**
         * Clearing all three makes both persistence getters throw after shutdown instead of
         * handing out interfaces over a stopped database.
         */
        protected void onShutdown() {
            localDbi = null;
            localPI = null;
            redundantPI = null;
        }

        protected void onCreateInitial(Statement stmt) throws SQLException {
            // SRFEATURES tracks applied features by (moduleid, featurekey) and must exist before
            // updateSchema queries it; CACHED tables are kept on disk by HSQL.
            stmt.executeUpdate("CREATE CACHED TABLE SRFEATURES (moduleid VARCHAR(255) NOT NULL, " +
                    "featurekey VARCHAR(255) NOT NULL, PRIMARY KEY (moduleid, featurekey))");
        }

        @Override
        protected void onConnected(DataSource datasource) throws SQLException {
            // localDbi is assigned before the schema work because SingleConnectionDBInterface
            // forwards sequence requests to it. Then come the system features, the HSQL features
            // and the persistent-record tables, in that order.
            localDbi = new DatasourceDBInterface(datasource);
            localPI = new PersistenceInterfaceImpl(datasource, localDbi, LocalDBManagerImpl.this);

            updateSchema(datasource, "ignition", _systemFeatures);
            updateSchema(datasource, "ignition", hsqlFeatures);
            updatePersistentRecords(datasource, _persistentRecords);
        }
    }

    /**
     * Default SQLite manager; unlike the HSQL manager it applies no engine-specific feature list.
     */
    private class SQLiteSettingsDBManager extends SQLiteDBManager {

        public SQLiteSettingsDBManager(IgnitionGateway context, File dbDir, String dbName) {
            super(context, dbDir, dbName);
        }

        protected void onShutdown() {
            localDbi = null;
            localPI = null;
            redundantPI = null;
        }

        @Override
        protected void onCreateInitial(Statement stmt) throws SQLException {
            // Same bookkeeping table as the HSQL manager, using SQLite's TEXT type. It is created
            // before the parent's own initial setup runs on the same statement.
            stmt.executeUpdate("CREATE TABLE SRFEATURES (moduleid TEXT NOT NULL, " +
                    "featurekey TEXT NOT NULL, PRIMARY KEY (moduleid, featurekey))");

            super.onCreateInitial(stmt);
        }

        protected void onConnected(DataSource datasource) throws SQLException {
            localDbi = new SQLiteDatasourceDBInterface(datasource);
            localPI = new PersistenceInterfaceImpl(datasource, localDbi, LocalDBManagerImpl.this);

            updateSchema(datasource, "ignition", _systemFeatures);
            updatePersistentRecords(datasource, _persistentRecords);
        }


        /**
         * Serves sequences from a table through SQLiteDriver.SequenceTable queries rather than
         * through database sequences.
         */
        protected class SQLiteDatasourceDBInterface extends DatasourceDBInterface {

            SQLiteDatasourceDBInterface(DataSource dataSource) {
                super(dataSource);
            }

            /**
             * Feeds trace logging only: it counts threads inside the lock, rising on entry and
             * falling on exit.
             */
            volatile int counter = 0;

            @Override
            public long getSeq(String seqName) throws SQLException {
                // Runs the increment in its own transaction: opens a connection, turns off
                // auto-commit, delegates to the two-argument form and commits. The connection is
                // closed in finally, so a failure skips the commit.
                long ret;

                Connection c = null;

                try {
                    c = getConnection();
                    if (c == null)
                        throw new SQLException("Unable to obtain connection.");
                    c.setAutoCommit(false);

                    ret = getSeq(seqName, c);

                    c.commit();
                } finally {
                    DBUtilities.close(c);
                }

                return ret;
            }

            @Override
            public long getSeq(String seqName, Connection connection) throws SQLException {
                // A null connection falls back to the one-argument form, which opens its own
                // connection.
                if (connection == null) {
                    return getSeq(seqName);
                } else {
                    long start = System.currentTimeMillis();
                    // The read-add-write pair is serialized on a shared lock, so two threads in
                    // this process cannot read the same value. Example: a stored 41 returns 42 and
                    // writes 42 back.
                    synchronized (SQLiteDriver.SequenceTable.SEQUENCE_LOCK) {
                        if (log.isTraceEnabled())
                            log.trace(String.format("Starting getSeq('%s') inside lock, counter: %d",
                                    seqName, ++counter));
                        // ENGLISH makes the upper-casing independent of the default locale; for
                        // instance, 'i' still becomes 'I' under a Turkish locale.
                        String opName = seqName.toUpperCase(Locale.ENGLISH);
                        try {
                            Connection c = connection;

                            Object v = runScalarQuery(c, SQLiteDriver.SequenceTable.getSelectQuery(opName));

                            // A missing row means the sequence was never created. This is reported
                            // rather than counting from a default.
                            if (v == null)
                                throw new SQLException("Sequence '" + seqName + "' does not exist.");

                            long ret = TypeUtilities.toLong(v) + 1;

                            runUpdateQuery(c, SQLiteDriver.SequenceTable.getUpdateQuery(opName, ret));

                            if (log.isTraceEnabled())
                                log.trace(String.format("SEQUENCE '%s' NEXT VALUE: %s", opName, ret));

                            return ret;
                        } finally {
                            if (log.isTraceEnabled())
                                log.trace(String.format("Exiting getSeq after %s, counter: %d",
                                        FormatUtil.formatDurationSince(start), --counter));
                        }
                    }
                }
            }
        }
    }
}
