/*
 * Manages the gateway's internal configuration database. setup reads context properties, picks
 * HSQL or SQLite, converts a legacy HSQL file to SQLite when only the old file exists, optionally
 * restores from a backup zip, and then starts the chosen manager. The settings-manager subclasses
 * set the shared localDbi and localPI when they connect and clear them on shutdown, so persistence
 * access only works while the database is running. Schema changes arrive two ways. Keyed
 * SchemaFeatures are recorded per module in SRFEATURES so each runs once. RecordMeta-driven table
 * DDL also registers each meta by lowercased table name for later lookups and reference scans.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextStartup;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.conversion.ConversionManager;
import com.garvozo.ignition.gateway.localdb.hsql.HsqlDbManager;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDBManager;
import com.garvozo.ignition.gateway.localdb.sqlite.SQLiteDriver;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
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
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;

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
 * Implements SchemaUpdater, so callers outside this class drive schema changes through
 * updateSchema, updatePersistentRecords, tableExists and isNewDatabase, all of which work on the
 * manager chosen in setup.
 */
public class LocalDBManagerImpl implements SchemaUpdater {

	/**
	 * Root logger name; the HSQL settings manager and the refactor feature append their own
	 * suffixes to it.
	 */
	private static final String LOGGER_ROOT = "gateway.InternalDatabaseManager";

	/**
	 * File name of the SQLite settings database inside the db directory; the backup conversion
	 * path also prefixes it with "_restore_" to build a separate target file.
	 */
	public static final String SQLITE_DB_FILENAME = "config.idb";

	private static final String PASSWORD = "ignition";
	/**
	 * Assigned in setup; methods that use it, such as disableEverything and
	 * restoreFromGatewayBackup, need setup to have run first.
	 */
	private IgnitionGateway context;
    private final LoggerEx log = LoggerEx.newBuilder().build(LOGGER_ROOT);

    /**
     * Set once in setup to either the HSQL or the SQLite settings manager; every DataSource,
     * flavor and table lookup below goes through it.
     */
    private DBManager db;

    /**
     * Assigned by the settings manager's onConnected and set back to null by its onShutdown, so it
     * is null before startup and after shutdown.
     */
    private DatasourceDBInterface localDbi;
	/**
	 * Same lifecycle as localDbi; getLocalPersistenceInterface throws while it is null.
	 */
	private PersistenceInterface localPI;

    /**
     * Keyed by lowercased table name, so "Users" and "USERS" share one entry; loops over it that
     * must see a stable set lock the map explicitly.
     */
    private final Map<String, SRecordMeta<? extends SRecordInstance>> recordMetaMap
            = Collections.synchronizedMap(new HashMap<>());

	// ==============  initialization ===================================================

	public void setup(ContextStartup startupState) throws DBStartupException {
		// Sets the logging class for the fenmevik library before any of its classes are used
		// during startup.
		SLog.setSlogClass(SormLog.class);

		this.context = startupState.getContext();

		// A non-null backup file means this startup restores from it; the same test also turns
		// auto backups off below.
		final File backupFile = startupState.getBackupFile();
		final File dbDir = new File(context.getSystemManager().getDataDir().getPath() + "/db");
		maybeCreateFolder(dbDir);

		// Defaults when the properties are absent: no auto backups kept, 3 fault backups, an
		// auto-backup delay of 60 and a defrag delay of 0.
		final int autoBackupCount = context.getContextPropertyAsInt("localdb.autobackup.count", 0);
		final int faultCount = context.getContextPropertyAsInt("localdb.faultbackup.count", 3);
		final int autoBackupDelay = context.getContextPropertyAsInt("localdb.autobackup.delay", 60);

		final int defragFreqMin = context.getContextPropertyAsInt("localdb.defrag.delay",0);
		// Only the exact value "hsql" selects HSQL; any other value, including an unrecognised
		// one, falls through to SQLite.
		final String engine = context.getContextProperty("localdb.engine", SystemProps.GATEWAY_STORAGE_ENGINE.getValue());

		if ("hsql".equals(engine)) {
			this.db = new HsqlSettingsDbManager(context, dbDir, "settings", PASSWORD);
		} else {
			this.db = new SQLiteSettingsDBManager(context, dbDir, SQLITE_DB_FILENAME);

			// Conversion runs only when the SQLite file is missing and the legacy "settings.data"
			// file exists, so once config.idb is present it is never repeated.
			File newDBFile = GatewayUtils.getSubFile(dbDir, SQLITE_DB_FILENAME);
			File oldDBFile = GatewayUtils.getSubFile(dbDir, "settings.data");

			if (!newDBFile.exists() && oldDBFile.exists()) {
				// Auto backups are disabled on both temporary managers so the one-off conversion
				// produces no backup files of its own.
				HsqlDbManager cvSrc = new HsqlDbManager(context, dbDir, "settings", PASSWORD);
				cvSrc.setAutoBackupCount(0);
				cvSrc.setAutoBackupsEnabled(false);

				DBManager cvTgt = SQLiteDBManager.create(context, dbDir, SQLITE_DB_FILENAME);
				cvTgt.setAutoBackupCount(0);
				cvTgt.setAutoBackupsEnabled(false);

				// On failure this throws DBStartupException, which leaves setup before the archive
				// step and before the main database starts.
				executeConversion(cvSrc, cvTgt);

				// Archive source after successful conversion.
				try {
					// An archive failure is only logged; the converted SQLite file is still used.
					cvSrc.archiveDatabaseTo("conversion_archive", true);
				} catch (Exception e) {
					log.error("Error archiving converted database.", e);
				}
			}
		}

		// Configure database according to settings determined from context properties above
		db.setAutoBackupCount(autoBackupCount);
		// These settings are applied before startup so the manager starts with them in effect.
		db.setAutoBackupDelay(autoBackupDelay);
		db.setFaultCount(faultCount);
		// Auto backups run only when no restore is in progress and the startup state allows them.
		db.setAutoBackupsEnabled(backupFile == null && startupState.isUseAutoBackups());
		db.setDefragDelay(defragFreqMin);

		if (backupFile != null) {
			boolean configDbExists;
			// The zip is opened only to look for a database entry; any read error, such as a file
			// that is not a zip, aborts startup.
			try (ZipFile zip = new ZipFile(backupFile)) {
				// The trailing '*' makes this a case-insensitive prefix match, so an entry named
				// "DB_Backup_x.idb" counts.
				configDbExists = dbZipEntryExists(zip, "db_backup*");
			} catch (Exception e) {
				throw new DBStartupException("Could not read backup file", e);
			}

			// A backup zip without a db_backup entry skips the restore, and the existing database
			// starts unchanged.
			if (configDbExists) {
				log.info("Starting up... [restoring external state]");
				try {
					restoreFromGatewayBackup(new FileInputStream(backupFile));
				} catch (IOException e) {
					throw new DBStartupException("Error restoring internal database from backup.", e);
				}
			}
		} else {
			log.info("Starting up...");
		}

		// Startup comes after any restore so the restored file is the one that gets opened; on
		// failure the manager is shut down before the exception is rethrown.
		try {
			db.startup();
		} catch (DBStartupException ex) {
			shutdown(false);
			throw ex;
		}
	}

	/**
	 * Returns true on the first entry that matches. A trailing '*' on name means a prefix match;
	 * without it the whole entry name must match. Both comparisons ignore case, and an empty zip
	 * returns false.
	 */
	private boolean dbZipEntryExists(ZipFile zip, String name) {
		boolean wildcardName = name.endsWith("*");
		if (wildcardName) {
			name = name.substring(0, name.length() - 1);
		}

		// The pattern is lowercased once here; each entry name is lowercased as it is compared.
		name = name.toLowerCase();

		Enumeration<? extends ZipEntry> e = zip.entries();
		while (e.hasMoreElements()) {
			ZipEntry entry = e.nextElement();
			final String entryName = entry.getName();

			if ((wildcardName && entryName.toLowerCase().startsWith(name)) || (!wildcardName && entryName.equalsIgnoreCase(name))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts both managers, lets ConversionManager copy the data, then shuts both down whatever
	 * the outcome. Shutdown errors are swallowed so they cannot replace the conversion's own
	 * failure.
	 */
	public void executeConversion(DBManager source, DBManager target) throws DBStartupException {
		log.info("Detected internal database engine change. Beginning conversion process.");

		source.startup();
		target.startup();

		// Failure is reported through the Result rather than thrown, so it is checked and wrapped
		// explicitly below.
		ConversionManager.Result r = ConversionManager.convert(source, target);

		try {
			if (! r.isSuccessful()) {
				throw new DBStartupException("Failed to upgrade internal database to new engine.", r.getException());
			}

			log.info("Internal database upgrade was successful.");
		} finally {
			try {
				source.shutdown(false);
			} catch (Exception ignored) {}
			try {
				target.shutdown(false);
			} catch (Exception ignored) {}
		}

	}

	public SDriver getDriver() {
		return db.getDriver();
	}

	public DBManager getManager() {
		return db;
	}

	@SuppressWarnings("unchecked")
	public void disableEverything() {
		// Matching metas are collected while holding the map lock, and the database work runs
		// after the lock is released, so other threads are not blocked on it during queries.
		List<SRecordMeta<? extends SRecordInstance>> metas = new ArrayList<>();
		synchronized (recordMetaMap) {
			for (SRecordMeta<? extends SRecordInstance> meta : recordMetaMap.values()) {
				// Don't clear enabled state on user source profiles.
				if (!UserSourceProfileRecord.META.equals(meta) && tableExists(meta)) {
					metas.add(meta);
				}
			}
		}

		// One session covers every table, and all changes are committed together at the end.
		try (final PersistenceSession session = context.getPersistenceInterface().getSession()) {
			for (SRecordMeta<? extends SRecordInstance> meta : metas) {
				// Finds the field named "Enabled" in any letter case; when no name matches it
				// falls back to "Enabled" exactly.
				String enabledFieldName = meta.getFieldNames().stream()
						.filter(n -> n.equalsIgnoreCase("Enabled"))
						.findFirst()
						.orElse("Enabled");

				SFieldMeta field = meta.getField(enabledFieldName);
				// A meta is skipped when its enabled field is missing or is not a BooleanField,
				// because instanceof is false for null as well.
				if (field instanceof BooleanField) {
					List<? extends SRecordInstance> records = session.query(new SQuery(meta));
					for (SRecordInstance rec : records) {
						rec.setBoolean(field, false);
					}
				}
			}

			session.commitAndDetachDataSet();
		}
	}

	/**
	 * @return {@link PersistenceInterface} bound to the internal database.
	 * @throws SException.Error if the persistence interface is not available.
	 */
	public PersistenceInterface getPersistenceInterface() {
		// Both accessors return the same localPI; this one only delegates.
		return getLocalPersistenceInterface();
	}

	public PersistenceInterface getLocalPersistenceInterface() {
		// Null whenever the settings manager is not connected, that is, before startup or after
		// shutdown.
		if (localPI == null) {
			throw new SException.Error("Persistence interface not available.");
		}

		return localPI;
	}

	/**
	 * Performs an immediate (non-compacting) shutdown of the internal database.
	 */
	public void shutdown() {
		// Skips compaction on shutdown; the compacting variant is only reachable inside this
		// class.
		shutdown(false);
	}

	private void shutdown(boolean compact) {
		final long start = System.currentTimeMillis();

		log.info("DBManager shutting down " + (compact ? "(compact)" : "(immediate)") + "...");

		// When the manager is not running, nothing is shut down and only the two log lines and the
		// elapsed time are written.
		if (db.isRunning()) {
			db.shutdown(compact);
		}

		log.info("DBManager shut down in " + (System.currentTimeMillis() - start) + "ms");
	}

	// ==================  api ===============================================


	public void ensureRecordExists(PersistentRecord rec) {
		// The key is built from the record's primary key values. The record is saved only when no
		// row with that key exists, so an existing row is left as it is. localPI must be
		// connected.
		KeyValue key = new KeyValue(rec);
		if(localPI.find(rec.getMeta(), key.getKeyValues())==null)
			localPI.save(rec);
	}

	@Override
	public void updateSchema(String moduleId, List<? extends SchemaFeature> features) throws SQLException {
		updateSchema(db.getDataSource(), moduleId, features);
	}

	/**
	 * Reads which feature keys this module already has, applies each missing one in list order,
	 * and records it in SRFEATURES. Everything shares one transaction on one connection. If a
	 * feature throws, no commit is issued and the connection is closed.
	 */
	private void updateSchema(DataSource datasource, String moduleId, List<? extends SchemaFeature> features) throws SQLException {
		Connection con = null;
		try {
			con = datasource.getConnection();
			con.setAutoCommit(false);

			SingleConnectionDBInterface dbi = new SingleConnectionDBInterface(con);

			List<List<Object>> list = dbi.runPrepQuery("SELECT featurekey FROM SRFEATURES WHERE moduleid=?", moduleId);
			// The set grows as features are applied, so a key repeated in one list runs once. For
			// [a, b, a] on an empty table: a runs, b runs, and the second a is skipped.
			Set<String> featureSet = new HashSet<>();
			for (List<Object> row : list) {
				featureSet.add((String) row.get(0));
			}

			boolean first = true;
			for (SchemaFeature feature : features) {
				if (!featureSet.contains(feature.getFeatureKey())) {
					// NOT_DEFINED applies to every engine; any other flavor must match the running
					// engine. Skipped features are not recorded, so they are checked again on
					// every call.
					if (feature.dbFlavor() != InternalDBFlavor.NOT_DEFINED && feature.dbFlavor() != db.getFlavor()) {
						log.debugf("Skipping schema feature '%s' for module '%s' - Does not apply to this db type.", feature.getFeatureKey(), moduleId);
						continue;
					}

					// The upgrade header is logged once per call, and only if at least one feature
					// is actually applied.
					if (first) {
						log.info("Upgrading schema for module \"" + moduleId + "\"");
						first = false;
					}
					log.debugf("Applying new schema feature: \"%s\"", feature.getFeatureKey());
					feature.apply(dbi);
					// The key is inserted only after apply returns, so a feature that throws is
					// not marked as done.
					dbi.runPrepUpdate("INSERT INTO SRFEATURES (moduleid, featurekey) VALUES (?,?)", moduleId, feature.getFeatureKey());
					featureSet.add(feature.getFeatureKey());
				}
			}

			con.commit();
		} finally {
			DBUtilities.close(con);
		}
	}

    /**
     * Both a null name and an unknown table throw NullPointerException. Only metas registered
     * through updatePersistentRecords can be found.
     */
    public SRecordMeta<? extends SRecordInstance> findRecordMeta(String tableName) {
        if (tableName == null) {
            throw new NullPointerException("tableName must not be null");
        }

        SRecordMeta<? extends SRecordInstance> meta = recordMetaMap.get(tableName.toLowerCase());
        if (meta == null) {
            throw new NullPointerException("No known record for table name: " + tableName);
        }

        return meta;
    }

	/**
	 * A method that will return a list of {@link RecordInstanceForeignKey}s. The ForeignKey contains the
	 * foreignKey and the referencing record instance.
	 *
	 * <p>There may be no referencing records, or many.</p>
     */
	public List<RecordInstanceForeignKey> findReferencingRecords(SRecordInstance record) {
		// Scans every registered meta for reference fields whose target meta is the record's own
		// meta, compared by identity. It queries each such table for rows pointing at the record
		// and returns one entry per referencing row.
		List<SFieldScalar> foreignKeys = new ArrayList<>();
		List<RecordInstanceForeignKey> ret = new ArrayList<>();

		SRecordMeta<?> sourceMeta = record.getMeta();

		// searchMeta, searchField and foreignKeys are parallel lists; index i refers to the same
		// reference in all three.
		List<SRecordMeta<?>> searchMeta = new ArrayList<>();
		List<SFieldReference<?>> searchField = new ArrayList<>();

		for (SRecordMeta<? extends SRecordInstance> meta : recordMetaMap.values()) {
			for (SFieldMeta field : meta.getFieldMetas()) {
				if (field instanceof SFieldReference<?> ref) {
					if(ref.getReferencedRecordMeta()==sourceMeta) {

						List<SFieldScalar> foreign = new ArrayList<>(ref.getForeignKeyMetas());

						// Only the first foreign-key column is examined. References whose first
						// key column is part of the primary key are skipped.
						if (!foreign.get(0).isPrimary()) {
							searchMeta.add(meta);
							searchField.add(ref);
							foreignKeys.add(foreign.get(0));
						}



					}
				}
			}
		}

		if (!searchMeta.isEmpty()) {
			// The session is opened on the record's own dataset so the equality query compares
			// against that instance.
			try (PersistenceSession session = getPersistenceInterface().getSession(record.getDataSet())) {
				for (int i = 0; i < searchMeta.size(); i++) {
					RecordMeta<?> recMeta = (RecordMeta<?>) searchMeta.get(i);

					List<? extends SRecordInstance> result = session.query(new SQuery(recMeta).eq(searchField.get(i), record));
					// When the table has a "Profile" reference, a matching row is reported through
					// the profile record it points to rather than itself. The exception is a
					// profile that is the record being searched for, which is dropped. A row whose
					// profile reference resolves to null is reported as itself.
					SFieldReference<?> profileField = (SFieldReference<?>) recMeta.getField("Profile");

					// A null or empty result adds nothing for this reference.
					if (result != null && !result.isEmpty()) {
						for (SRecordInstance rec : result) {
							if (profileField == null) {
								RecordInstanceForeignKey rfk = new RecordInstanceForeignKey(rec, foreignKeys.get(i));
								ret.add(rfk);
							} else {
								SRecordInstance ref = rec.findReference(profileField, SQueryMode.SREAD_ONLY, SSelectMode.SNORMAL);
								if (ref != null) {
									// Handles a UserSourceProfile referenced by a resource with the same profile.
									if (ref != record) {
										RecordInstanceForeignKey rfk = new RecordInstanceForeignKey(ref, foreignKeys.get(i));
										ret.add(rfk);
									}
								} else {
									RecordInstanceForeignKey rfk = new RecordInstanceForeignKey(rec, foreignKeys.get(i));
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

	@SuppressWarnings("unchecked")
	@Override
    public void updatePersistentRecords(RecordMeta<?>... recordMetas) throws SQLException {
        // Copies the varargs into a list so both public overloads share the DataSource-based
        // implementation.
        final List<SRecordMeta<? extends SRecordInstance>> list = new ArrayList<>(recordMetas.length);
        Collections.addAll(list, recordMetas);

        updatePersistentRecords(list);
    }

	@SuppressWarnings("unchecked")
	@Override
    public void updatePersistentRecords(Iterable<SRecordMeta<? extends SRecordInstance>> recordMetas) throws SQLException {
        // Always targets the running manager's DataSource.
        updatePersistentRecords(db.getDataSource(), recordMetas);
    }

	/**
	 * Updates the given {@link RecordMeta}s to the latest structure
	 *
	 * @param datasource the {@link javax.sql.DataSource} to apply updates on.
	 * @param recordMetas {@link RecordMeta}s to update
	 * @throws SQLException if a schema update command fails.
	 */
	@SuppressWarnings("unchecked")
	private void updatePersistentRecords(DataSource datasource, Iterable<SRecordMeta<? extends SRecordInstance>> recordMetas) throws SQLException {
        // A null argument does nothing, and nothing is registered.
        if (recordMetas == null) {
            return;
        }

		// All phase 1 commands, which create, rename and alter tables, run before any phase 2
		// command. Constraints and data copies therefore see every table built in phase 1.
		final List<String> phase1Commands = new ArrayList<>();
		final List<String> phase2Commands = new ArrayList<>();
		final Set<String> transferCommands = new HashSet<>();
		final List<String> metaClassNames = new ArrayList<>();

		// Loop thru the class RecordMeta looking to see if they exist in the database, and look for differences
		// between DBColumns and SFieldMetas. If a column doesn't exist, create it.
		for (SRecordMeta<? extends SRecordInstance> meta : recordMetas) {
            // Tables already registered were checked earlier in this run and are not diffed again.
            if (recordMetaMap.containsKey(meta.getTableName().toLowerCase())) {
                continue;
            }

			// Only metas that are not yet registered are named here. If none are new, the method
			// returns at the check below without executing or registering anything.
			metaClassNames.add(meta.getUserClass().getSimpleName());

			// The wanted table is built from the meta; the actual table is read from the live
			// database.
			Table wantedTable = db.createTable().buildFor(meta);
			Table actualTable = db.createTable().buildFor(meta.getTableName(), datasource);

			if (actualTable.tableExists) {
				final List<String> alterPhaseOne = wantedTable.getPhase1AlterDdl(actualTable);
				final List<String> alterPhaseTwo = wantedTable.getPhase2AlterDdl(actualTable);

				// A table that needs no changes produces no commands but is still registered at
				// the end.
				if (alterPhaseOne.isEmpty() && alterPhaseTwo.isEmpty()) {
					log.debug(String.format("Table '%s' does NOT require schema upgrade", meta.getTableName()));
					continue;
				}

				log.debug(String.format("Table '%s' requires schema upgrade", meta.getTableName()));

				// When the table cannot be altered in place it is rebuilt. For example, "users" is
				// renamed "users_upg", its indexes are dropped, and "users" is created fresh in
				// phase 1. Phase 2 then adds constraints, copies rows across and drops
				// "users_upg".
				if (wantedTable.canAlterFrom(actualTable)) {
					phase1Commands.addAll(alterPhaseOne);
					phase2Commands.addAll(alterPhaseTwo);
				} else {
					final String tmpTable = actualTable.getTableName() + "_upg";

					phase1Commands.add(String.format("ALTER TABLE %s RENAME TO %s", actualTable.getTableName(), tmpTable));

					// Drop the old table's indexes before re-creating the table.
					for (Table.Column c : actualTable.getColumns()) {
						// The old table's indexes are dropped so their names are free for the
						// re-created table's indexes.
						if (c.indexed)
							phase1Commands.add(String.format("DROP INDEX IF EXISTS %s", actualTable.getIndexName(c)));
					}

					phase1Commands.add(wantedTable.getTableCreateDdl());

					phase2Commands.addAll(wantedTable.getConstraintDdl());
					final String transferCmd = wantedTable.getTransferCommand(actualTable, tmpTable);
					phase2Commands.add(transferCmd);
					// Transfer commands are remembered so an integrity failure while copying rows
					// can be told apart from one while adding a constraint.
					transferCommands.add(transferCmd);
					phase2Commands.add(String.format("DROP TABLE %s", tmpTable));
				}
			} else {
				phase1Commands.add(wantedTable.getTableCreateDdl());
				phase2Commands.addAll(wantedTable.getConstraintDdl());
			}
		}

		if (metaClassNames.isEmpty())
			return;

		if (!phase1Commands.isEmpty() || !phase2Commands.isEmpty()) {
			log.debug("Starting automatic persistent record schema update: (" + (phase1Commands.size() + phase2Commands.size()) + "x) [" + String.join(", ", metaClassNames) + "]");

			// One connection with auto-commit off runs both phases and is committed once, after
			// the last phase 2 command.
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
						// A failed row transfer is rethrown, because the next command drops the
						// temporary table that still holds the old rows.
						if (transferCommands.contains(cmd)) {
							log.warn("Error executing: " + cmd);
							throw intEx;
						}
						// Any other integrity violation, such as a new unique constraint over
						// existing duplicates, is logged and the update continues.
						log.warn("Unable to add a new unique constraint to an internal table. This indicates that the table has incorrect values. While not critical, you should contact support for more information on how to fix the issue. Query: " + cmd);
					} catch (Exception e) {
						// Every other failure is logged and rethrown, so the commit is never
						// reached.
						log.warn("Error executing: " + cmd);
						throw e;
					}
				}

				con.commit();
			}
		}

        // Bind properties to records
        synchronized (this.recordMetaMap) {
            // Registration happens only after the DDL has committed. Every meta in the argument is
            // put, including ones already present. A properties bundle is added when a file named
            // after the class sits beside it.
            for (SRecordMeta<? extends SRecordInstance> meta : recordMetas) {
                this.recordMetaMap.put(meta.getTableName().toLowerCase(), meta);

                String name = meta.getUserClass().getSimpleName() + ".properties";
                if (meta.getUserClass().getResource(name) != null)
                    BundleUtil.get().addBundle(meta.getUserClass());
            }
        }
	}

	@Override
	public boolean tableExists(RecordMeta<?> meta) {
		// Any error while reading the table is logged and reported as false.
		try {
			Table t = db.createTable().buildFor(meta.getTableName(), db.getDataSource());
			return t.tableExists();
		} catch (Exception e) {
			log.error("Error checking if table exists.", e);
		}

		return false;
	}

	/**
	 * Checks if a table related to this meta exists in the database.
	 *
	 * @param meta {@link RecordMeta} to check
	 * @return {@code true} if the meta has a corresponding table created in the database
	 */
	public boolean tableExists(SRecordMeta<?> meta) {
		// Same check as the RecordMeta overload for the broader SRecordMeta type;
		// disableEverything calls it with entries from recordMetaMap.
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
	 * Compares the record meta against its table definition. Returns false if the table does not exist or if
	 * there are errors making the comparison.
	 *
	 * @param meta the meta to check
	 * @return true if the table needs ALTER statements to match the meta.
	 */
	public boolean needsAlterDdl(RecordMeta<?> meta) {
		// The live table is read first; when it is missing, the answer is false without building
		// the wanted table, because creating a table is not an alter.
		try {
			Table actualTable = db.createTable().buildFor(meta.getTableName(), db.getDataSource());

			if (!actualTable.tableExists()) {
				return false;
			}

			Table wantedTable = db.createTable().buildFor(meta);
			// True when either phase has at least one command; this is the same test
			// updatePersistentRecords uses to decide that a table needs an upgrade.
			return !wantedTable.getPhase1AlterDdl(actualTable).isEmpty() || !wantedTable.getPhase2AlterDdl(actualTable).isEmpty();
		} catch (Exception e) {
			log.error("Error checking if table exists.", e);
		}

		return false;
	}

	private void maybeCreateFolder(File dbDir) {
		// mkdir creates only the last directory level. A failure is only logged, and later file
		// operations in that directory then fail on their own.
		if (!dbDir.exists()) {
			if (dbDir.mkdir()) {
				log.tracef("Database directory created at %s", dbDir.getPath());
			} else {
				log.warnf("Could not create database directory %s", dbDir.getPath());
			}
		}
	}

	public DBInterface getLocaldbInterface() {
		// Null whenever the settings manager is not connected.
		return localDbi;
	}

	protected void restoreFromGatewayBackup(InputStream serverState) throws IOException, DBStartupException {
		// A null stream does nothing. Otherwise the first entry matching db_backup* is unzipped
		// into a temp file before any engine check.
		if (serverState != null) {
			log.debug("Restoring internal database from backup file.");
			File tempFile = IgnitionGateway.get().createTempFile("temp_", "db");
			String entryName = GatewayUtils.unzipFile(serverState, new FileOutputStream(tempFile), "db_backup*");

			// The temp file takes the entry name's suffix from its first dot onward. For example,
			// entry "db_backup_x.idb" turns "temp_123db" into "temp_123db.idb".
			File fullTemp = new File(tempFile.getCanonicalPath() + entryName.substring(entryName.indexOf(".")));
			if (!tempFile.renameTo(fullTemp)) {
				throw new IOException(String.format("Unable to rename file '%s' to '%s'",
						tempFile.getCanonicalPath(), fullTemp.getCanonicalPath()));
			}

			tempFile = fullTemp;

			// An HSQL backup restored into a non-HSQL engine is first restored into a temporary
			// HSQL manager, then converted into a separate "_restore_config.idb" SQLite file. The
			// current manager restores from that file.
			if (InternalDBFlavor.HSQL == InternalDBFlavor.flavorOfBackup(entryName) && db.getFlavor() != InternalDBFlavor.HSQL) {
				log.info("Attempt to restore from a previous database engine to the current engine. Will convert backup.");

				final File dbDir = new File(context.getSystemManager().getDataDir().getPath() + "/db");
				maybeCreateFolder(dbDir);

				HsqlDbManager cvSrc = new HsqlDbManager(context, dbDir, "settings", PASSWORD);
				cvSrc.setAutoBackupCount(0);
				cvSrc.setAutoBackupsEnabled(false);

				log.info("Restoring to previous engine... ");
				cvSrc.restoreFromDBBackup(tempFile);

				final String restoreDB = "_restore_" + SQLITE_DB_FILENAME;

				File targetDB = GatewayUtils.getSubFile(dbDir, restoreDB);
				DBManager cvTgt = SQLiteDBManager.create(context, dbDir, restoreDB);
				cvTgt.setAutoBackupCount(0);
				cvTgt.setAutoBackupsEnabled(false);

				// A leftover restore file is deleted before the conversion starts the target
				// manager, so the copy goes into a new file.
				if (targetDB.exists()) {
					log.info("Deleting existing restore database...");

					if (!targetDB.delete()) {
						throw new IOException("Unable to delete existing file: " + targetDB.getCanonicalPath());
					}
				}

				log.info("Converting to current engine... ");
				executeConversion(cvSrc, cvTgt);

				// Archive source after successful conversion.
				try {
					cvSrc.archiveDatabaseTo("conversion_archive", true);
				} catch (Exception e) {
					log.error("Error archiving converted database.", e);
				}

				// From here on the converted SQLite file is what gets restored and then deleted.
				tempFile = targetDB;
			}

			// setup calls this before db.startup, so the manager restores a file it has not opened
			// yet.
			db.restoreFromDBBackup(tempFile);
			tempFile.delete();
		}
	}

	/**
	 * Runs every statement on one caller-supplied connection, so feature DDL and the SRFEATURES
	 * inserts share the caller's transaction. Sequence calls are delegated to localDbi, which
	 * onConnected sets before updateSchema runs. The one-argument getSeq uses localDbi's own
	 * connection, outside this transaction.
	 */
	private class SingleConnectionDBInterface implements DBInterface {

		Connection con;

		SingleConnectionDBInterface(Connection con) {
			this.con = con;
		}

		@Override
		public Connection getConnection() {
			return con;
		}

		@Override
		public long getSeq(String seqName) throws SQLException {
			return localDbi.getSeq(seqName);
		}

		@Override
		public long getSeq(String seqName, Connection connection) throws SQLException {
			return localDbi.getSeq(seqName, connection);
		}

        @Override
		public List<List<Object>> runPrepQuery(String stmt, Object... args) throws SQLException {
			return DatasourceDBInterface.runPrepQuery(con, stmt, args);
		}

		@Override
		public int runPrepUpdate(String stmt, Serializable... args) throws SQLException {
			return DatasourceDBInterface.runPrepUpdate(con, stmt, args);
		}

		@Override
		public List<List<Object>> runQuery(String query) throws SQLException {
			return DatasourceDBInterface.runQuery(con, query);
		}

		@Override
		public Object runScalarQuery(String query) throws SQLException {
			return DatasourceDBInterface.runScalarQuery(con, query);
		}

		@Override
		public Object runTransaction(Transaction tx) throws SQLException {
			// The transaction runs on the shared connection and is not committed here; the
			// caller's commit covers it.
			return tx.execute(con);
		}

		@Override
		public int runUpdateQuery(String query) throws SQLException {
			return DatasourceDBInterface.runUpdateQuery(con, query);
		}

		@Override
		public @Nullable Object runScalarPrepQuery(String query, Object... args) throws SQLException {
			return DatasourceDBInterface.runScalarPrepQuery(con, query, args);
		}
	}

	/**
	 * Applied on both engines before any engine-specific feature. The single-row DUAL table is
	 * created for fenmevik, as its feature key names.
	 */
	private static final List<SchemaFeature> _systemFeatures = List.of(
		// Creates the DUAL table with a single row
		new DDLSchemaFeature("fenmevik-dual-0",
				"CREATE TABLE DUAL(DUMMY_COLUMN INTEGER NOT NULL)",
				"INSERT INTO DUAL (DUMMY_COLUMN) VALUES (0)")
	);

	/**
	 * HSQL-only feature, keyed "sr-to-ignition", that rewrites stored project resources. Each
	 * non-deleted resource's data is gunzipped as UTF-8 text, one package-name prefix is replaced
	 * with another, and the result is gzipped again and written back by ResourceID and ProjectID.
	 */
	private static class ScadarailRefactorFeature implements SchemaFeature {

		@Override
		public void apply(DBInterface db) throws SQLException {
			// Only refactor if the PROJECT_RESOURCES table exists
			List<List<Object>> test = db.runQuery("SELECT * FROM information_schema.tables WHERE table_schema='PUBLIC' AND table_name='PROJECT_RESOURCES'");
			// When PROJECT_RESOURCES is absent, as on a fresh database, nothing is rewritten, yet
			// updateSchema still records the key as applied.
			if (!test.isEmpty()) {

				List<List<Object>> list = db.runQuery("SELECT ResourceID, ProjectID, Data FROM Project_Resources WHERE Data IS NOT NULL AND Deleted=false");
				log().info("Upgrading " + list.size() + " resources...");

				for (List<Object> row : list) {
					// The casts expect BIGINT ids and a binary Data column as the JDBC driver
					// returns them.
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
						db.runPrepUpdate("UPDATE Project_Resources SET Data=? WHERE ResourceID=? AND ProjectID=? AND Deleted=false",
								new Serializable[]{bout.toByteArray(), rid, pid});
					} catch (IOException ex) {
						log().warn(ex);
					}
				}
			}
		}

		/**
		 * Created lazily on first use. This nested class is static, so it cannot use the outer
		 * instance's log.
		 */
		private transient Logger logger = null;

		private Logger log() {
			if (logger == null) {
				logger = Logger.getLogger(LOGGER_ROOT + ".ScadarailRefactor");
			}
			return logger;
		}

		@Override
		public String getFeatureKey() {
			return "sr-to-ignition";
		}

		@Override
		public InternalDBFlavor dbFlavor() {
			return InternalDBFlavor.HSQL;
		}
	}

	@Override
	public boolean isNewDatabase() {
		return db.isNewDatabase();
	}

	public long getInternalDBUpdateCount() {
		// Relies on the manager's DataSource being a CountingDataSource; any other type fails the
		// cast.
		CountingDataSource cds = (CountingDataSource) db.getDataSource();
		return cds.getUpdateCount();
	}

	private class HsqlSettingsDbManager extends HsqlDbManager {
		/**
		 * Applied on every connect through updateSchema, which runs only the keys not yet in
		 * SRFEATURES, in list order after the system features.
		 */
		private final List<SchemaFeature> hsqlFeatures;

		public HsqlSettingsDbManager(IgnitionGateway context, File dbDir, String dbName, String password) {
			super(context, dbDir, dbName, password);

			// The two functions bind HSQL SQL names to static Java methods loaded from the
			// classpath.
			this.hsqlFeatures = Arrays.asList(
					// Set log size, set db log level, set lob scale
					new DDLSchemaFeature("hsqldb-setup-0", "SET FILES LOG SIZE 200", "SET DATABASE EVENT LOG LEVEL 1",
							"SET FILES LOB SCALE 8"),

					new DDLSchemaFeature("hsqldb-setup-1", "SET FILES WRITE DELAY 10 MILLIS"),

					// create lobfuncs
					new DDLSchemaFeature("hsqldb-lobfuncs-1",
							"CREATE FUNCTION BLOB_LENGTH(LOB BLOB) RETURNS BIGINT LANGUAGE JAVA EXTERNAL NAME 'CLASSPATH:com.garvozo.ignition.gateway.localdb.HSQLUtilFunctions.getBlobLength'",
							"CREATE FUNCTION DELETED_BLOB(BLOCK_ID INT, BL_COUNT INT) RETURNS VARBINARY(1000000) LANGUAGE JAVA EXTERNAL NAME 'CLASSPATH:com.garvozo.ignition.gateway.localdb.HSQLUtilFunctions.getDeletedBlob'"
					),

					// Disable NIO file access
					new DDLSchemaFeature("hsqldb-nio-off","SET FILES NIO FALSE"),

					// Refactor scadarail to ignition
					new ScadarailRefactorFeature()

			);
		}

		@Override
		protected LoggerEx newLogger() {
			return LoggerEx.newBuilder().build(LOGGER_ROOT + ".HSQLSettings");
		}

		/**
		 * Clearing both interfaces makes getPersistenceInterface throw after shutdown.
		 */
		@Override
		protected void onShutdown() {
			localDbi = null;
			localPI = null;
		}

		@Override
		protected void onCreateInitial(Statement stmt) throws SQLException {
			// Created only when the database is first created, so the SRFEATURES query in
			// updateSchema has a table to read.
			stmt.executeUpdate("CREATE CACHED TABLE SRFEATURES (moduleid VARCHAR(255) NOT NULL, featurekey VARCHAR(255) NOT NULL, PRIMARY KEY (moduleid, featurekey))");
		}

		@Override
		protected void onConnected(DataSource datasource) throws SQLException {
			// localDbi is set before updateSchema because SingleConnectionDBInterface delegates
			// sequence calls to it.
			localDbi = new DatasourceDBInterface(datasource);
			localPI = new PersistenceInterfaceImpl(datasource, localDbi, LocalDBManagerImpl.this);

			updateSchema(datasource, "ignition", _systemFeatures);
			updateSchema(datasource, "ignition", hsqlFeatures);
		}
	}


	// Used strictly for the configuration database.
	private class SQLiteSettingsDBManager extends SQLiteDBManager {

		public SQLiteSettingsDBManager(IgnitionGateway context, File dbDir, String dbName) {
			// Receives the execution manager and a supplier of the gateway's current state rather
			// than the context itself.
			super(context.getExecutionManager(), context::getState, dbDir, dbName);
		}

		@Override
		protected void onShutdown() {
			localDbi = null;
			localPI = null;
		}

		@Override
		protected void onCreateInitial(Statement stmt) throws SQLException {
			// CREATE SRFEATURES table -- needs to exist or else onConnected fails
			stmt.executeUpdate("CREATE TABLE SRFEATURES (moduleid TEXT NOT NULL, featurekey TEXT NOT NULL, PRIMARY KEY (moduleid, featurekey))");
			// SRFEATURES is created before the superclass's own initial setup runs on the same
			// statement.
			super.onCreateInitial(stmt);
		}

		@Override
		protected void onConnected(DataSource datasource) throws SQLException {
			localDbi = new SQLiteDatasourceDBInterface(datasource);
			localPI = new PersistenceInterfaceImpl(datasource, localDbi, LocalDBManagerImpl.this);

			// Only the system features are applied on SQLite; the HSQL feature list does not exist
			// in this manager.
			updateSchema(datasource, "ignition", _systemFeatures);
		}

		// Database interface for the SQLite configuration DB with table-backed sequences.
		protected class SQLiteDatasourceDBInterface extends DatasourceDBInterface {

			SQLiteDatasourceDBInterface(DataSource dataSource) {
				super(dataSource);
			}

			/**
			 * Used only for trace logging; it is incremented on entry and decremented on exit
			 * while trace is enabled, showing how many calls are inside the lock.
			 */
			volatile int counter = 0;

			/**
			 * Implements a simple transactional sequence. This begins a transaction, selects the current value,
			 * updates it, then commits.
			 */
			public long getSeq(String seqName) throws SQLException {
				// Opens its own connection and transaction, delegates to the two-argument form,
				// commits, and always closes the connection.
				Connection c = null;
				long ret;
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
				// If we weren't passed a connection, we need to make one...
				if (connection == null) {
					// A null connection goes through the one-argument form, which calls back here
					// with a real connection, so the recursion ends after one step.
					return getSeq(seqName);
				}

				final long start = System.currentTimeMillis();

				// Serialize sequence reads and updates so that no two callers get the same value.
				synchronized (SQLiteDriver.SequenceTable.SEQUENCE_LOCK) {
					if (log.isTraceEnabled()) {
						log.trace(String.format("Starting getSeq('%s') inside lock, counter: %d", seqName, ++counter));
					}

					// English locale keeps the upper-casing independent of the default locale;
					// under Turkish rules, for example, "i" would not become "I".
					String opName = "" + seqName.toUpperCase(Locale.ENGLISH);
					try {
						Object v = runScalarQuery(connection, SQLiteDriver.SequenceTable.getSelectQuery(opName));

						if (v == null) {
							throw new SQLException("Sequence '" + seqName + "' does not exist.");
						}

						// The next value is the stored value plus one. A stored 41 is written back
						// as 42 and 42 is returned; the commit is left to the connection's owner.
						long ret = TypeUtilities.toLong(v) + 1;

						runUpdateQuery(connection, SQLiteDriver.SequenceTable.getUpdateQuery(opName, ret));

						if (log.isTraceEnabled()) {
							log.trace(String.format("SEQUENCE '%s' NEXT VALUE: %s", opName, ret));
						}

						return ret;
					} finally {
						if (log.isTraceEnabled()) {
							log.trace(String.format("Exiting getSeq after %s, counter: %d", FormatUtil.formatDurationSince(start), --counter));
						}
					}
				}
			}
		}
	}
}
