package com.garvozo.ignition.gateway.localdb;

import java.io.File;
import java.io.IOException;

import javax.sql.DataSource;

import fenmevik.sessionjdbc.SDriver;

/**
 * All methods other than {@link #getDataSource()} and {@link #getDatabaseSize()} are
 * expected to work before the DB is started using {@link #startup()}. Method calls that
 * do runtime manipulation will have no effect until the manager is running.
 */
public interface DBManager {
	/**
	 * Like the other setters, this may be called before startup; runtime effects apply only once
	 * the manager is running.
	 */
	void setAutoBackupCount(int autoBackupCount);

	void setAutoBackupDelay(int autoBackupDelay);

	void setFaultCount(int faultCount);

	void setAutoBackupsEnabled(boolean autoBackupsEnabled);

	void setDefragDelay(int defragDelay);
	/**
	 * @return If true then the database directory has been newly created. The
	 * standard database update procedure should populate a
	 * newly created database with the default table schemas
	 * required by the software
	 */
	boolean isNewDatabase();

	boolean isRunning();

	/**
	 * The flag selects an immediate shutdown rather than a normal one.
	 */
	void shutdown(boolean immediate);

	DataSource getDataSource();

	/**
	 * @return Size of database in bytes
	 */
	long getDatabaseSize();

	/**
	 * <p>Destroy the current database and replace with the provided backup.
	 *
	 * <p>You must {@link #startup()} the database before restoring. Make
	 * sure no gateway services that might be using the database are running.
	 */
	void restoreFromDBBackup(File archivedBackupFile) throws IOException;

	/**
	 * <p>Can be called at any point without restarting the database.
	 */
	File backupDatabase(File incompleteBackupDir, String backupName) throws IOException;

	/**
	 * Fails with DBStartupException; getDataSource and getDatabaseSize are expected to work only
	 * after this succeeds.
	 */
	void startup() throws DBStartupException;

	SDriver getDriver();

	Table createTable();

	InternalDBFlavor getFlavor();
}
