package com.garvozo.ignition.gateway.localdb.sqlite;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.localdb.AbstractDBInterface;
import com.garvozo.ignition.gateway.localdb.CountingDataSource;
import com.garvozo.ignition.gateway.localdb.DBManager;
import com.garvozo.ignition.gateway.localdb.DBStartupException;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.Table;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import fenmevik.sessionjdbc.SDriver;

/**
 * The Ignition implementation for SQLite. Manages access to shutdown/startup/autobackups.
 *
 */
public class SQLiteDBManager implements DBManager {
    public static final String DRIVER_CLASS = "org.sqlite.JDBC";

    private static final String AUTO_BACKUP_OWNER = "Internal DB Autobackup";
    private static final String DEFRAG_OWNER = "Internal DB Defrag";
    private static final String VACUUM = "VACUUM";
    private static final String CONFIG_IDB = "config.idb";
    /**
     * Matches only names written by AutoBackupDaemon, such as configdb_20240101_120000.idb. Fault
     * backups and .rem files are therefore never listed or pruned as autobackups.
     */
    private static final Pattern _autobackupPattern = Pattern.compile("configdb_\\d{8}_\\d{6}\\.idb");

    /**
     * Static, so the driver is loaded once per JVM and not once per manager instance.
     */
    private static boolean driverInitialized = false;

    protected File dbDir;
    protected File autoBackupDir;
    protected String dbName;
    /**
     * Number of faulted copies kept when a broken database is moved aside at startup.
     */
    protected int faultCount = 2;
    protected int autoBackupCount = 5;
    protected int autoBackupDelay = 2;
    protected int defragDelay = 0;
    protected boolean autoBackupsEnabled = true;
    protected CountingDataSource datasource;
    protected LoggerEx log;

    protected boolean newDatabase = false;

    private final ExecutionManager executionManager;

    private final Supplier<ContextState> gatewayState;
    private final SQLiteConfig sqliteConfig;

    public SQLiteDBManager(
        ExecutionManager executionManager,
        Supplier<ContextState> gatewayState,
        File dbDir,
        String dbName
    ) throws IllegalArgumentException {
        this(executionManager, gatewayState, dbDir, dbName, null);
    }


    public SQLiteDBManager(
        ExecutionManager executionManager,
        Supplier<ContextState> gatewayState,
        File dbDir,
        String dbName,
        SQLiteConfig sqliteConfig
    ) throws IllegalArgumentException {

        log = LoggerEx.newBuilder().build("Platform.InternalDatabase");
        this.executionManager = executionManager;
        this.gatewayState = gatewayState;
        this.dbDir = dbDir;
        this.dbName = dbName;
        this.sqliteConfig = sqliteConfig;

        // Computed before the directory checks below, so this value does not prove the directory
        // exists; AutoBackupDaemon creates it when needed.
        autoBackupDir = GatewayUtils.getSubDir(dbDir, "autobackup");

        if (!dbDir.exists()) {
            boolean created = dbDir.mkdirs();
            if (!created) {
                throw new IllegalArgumentException(
                    "Database home directory \"" + dbDir.getPath() +
                        "\" doesn't exist and could not be created."
                );
            }
        }

        if (!dbDir.isDirectory()) {
            throw new IllegalArgumentException(
                "Database home directory \"" + dbDir.getPath() + "\" is not a directory.");
        }
    }

    /**
     * Get an array of backups available, sorted by name descending. Since the dates are in y/m/d order, this actually sorts
     * by date with the most recent being first.
     *
     * @return a sorted array of files, most recent first.
     */
    private static File[] getAutoBackupFiles(File autoBackupDir) {
        // An empty array means the caller treats the case as "no autobackups".
        if (!autoBackupDir.exists()) {
            return new File[0];
        }

        File[] files = autoBackupDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return _autobackupPattern.matcher(name).matches();
            }
        });

        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // Compares o2 with o1 to sort descending. The names embed yyyyMMdd_HHmmss, so the
                // newest backup comes first and index autoBackupCount onward are the oldest ones
                // to prune.
                return o2.getName().compareToIgnoreCase(o1.getName());
            }
        });

        return files;
    }

    // Private delete code adapted to work with file locks
    private static void forceClearDirectory(File dir, FileFilter filter) throws IOException {
        File[] files = dir.listFiles(filter);
        int renameIter = 1;
        if (files != null) {
            for (File f : files) {
                // A file that cannot be deleted, for example because it is locked, is renamed
                // aside instead. The filter excludes ".rem" names, so it no longer counts as a
                // database file.
                boolean success = f.isDirectory() ? FileUtils.deleteQuietly(f) : f.delete();
                if (!success) {
                    // The returned suffix is passed to the next file so that it starts searching
                    // at the last free number.
                    renameIter = forceClearRename(f, renameIter);
                }
            }
        }
    }

    private static int forceClearRename(File f, int iteration) throws IOException {
        // For example, "config.idb" becomes "config.idb.rem1". If that name is taken, .rem2, .rem3
        // and so on are tried until one is free.
        File dest = new File(f.getParentFile(), f.getName() + ".rem" + iteration);
        if (dest.exists()) {
            return forceClearRename(f, iteration + 1);
        } else {
            if (!f.renameTo(dest)) {
                throw new IOException("Unable to delete or rename file: " + f.getPath());
            } else {
                return iteration;
            }
        }
    }

    /**
     * A callback for driver initialization. This allows a subclass free rein over initialization so a stand-alone JDBC
     * driver can be used instead of the in-process one.
     */
    public void initDriver() throws DBStartupException {
        try {
            Class.forName(DRIVER_CLASS).newInstance();
            driverInitialized = true;
        } catch (Exception e) {
            throw new DBStartupException("Unable to load SQLite JDBC Driver.", e);
        }
    }

    protected String createUrl() {
        String dbDirPath = dbDir.getPath();

        // Add trailing path separator if it's not there.
        if (!dbDirPath.endsWith(File.separator)) {
            // Without the separator, the directory name and dbName would run together into a
            // single wrong file name.
            dbDirPath += File.separator;
        }

        return "jdbc:sqlite:" + dbDirPath + dbName;
    }

    private SQLiteDataSource createDataSource(String url) {
        SQLiteDataSource ds = sqliteConfig != null ? new SQLiteDataSource(sqliteConfig) : new SQLiteDataSource();
        ds.setUrl(url);
        return ds;
    }

    /**
     * Startup the database. Creates a full database with initial data if no existing database is found.
     *
     * @throws com.garvozo.ignition.gateway.localdb.DBStartupException if an error occurs loading the
     *                                                                             database.
     */
    @Override
    public void startup() throws DBStartupException {
        if (isRunning()) {
            throw new IllegalStateException("Already running.");
        }

        // Loads the driver only on the first startup in this JVM. A subclass override of
        // initDriver is responsible for setting the flag itself.
        if (!driverInitialized) {
            initDriver();
        }

        try {
            startupInternal();
            log.info(desc() + " started up successfully.");
        } catch (Exception ex) {
            // Local copy, so that disabling recovery for this attempt does not change the
            // configured setting.
            boolean autoBackupsEnabled = this.autoBackupsEnabled;

            try {
                // The broken files are moved aside first, so each restored backup lands in an
                // empty database location.
                backupFaultedAndClear();
            } catch (Exception e) {
                log.warn("Unable to clear faulty database \"" + desc() + "\", disabling autobackups.", e);
                autoBackupsEnabled = false;
            }

            File[] autoBackups = getAutoBackupFiles(autoBackupDir);
            if (autoBackups.length < 1) {
                log.warn("Unable to restore from autobackups because none were found.");
                autoBackupsEnabled = false;
            }

            if (!autoBackupsEnabled) {
                log.error("Startup of " + desc() + " failed, autobackups disabled.", ex);
                throw new DBStartupException("Error loading " + desc(), ex);
            }

            log.error("Startup of " + desc() + " failed, trying autobackups...", ex);


            DBStartupException toThrow = null;
            // Try each backup
            for (int i = 0; i < autoBackups.length; i++) {
                File file = autoBackups[i];
                try {
                    restoreFromDBBackup(file);
                    startupInternal();
                    log.info("Autobackup \"" + file.getPath() + "\" loaded sucessfully.");
                    // Clears the error from an earlier backup that failed, so startup succeeds.
                    toThrow = null;
                    break;
                } catch (Exception ex2) {
                    toThrow = new DBStartupException(
                        String.format(
                            "Error loading " + desc() + " from autobackup %d/%d: \"%s\"",
                            i + 1,
                            autoBackups.length,
                            file.getPath()),
                        ex2);

                    log.error(toThrow.getMessage(), toThrow);
                }
            }

            if (toThrow != null) {
                throw toThrow;
            }
        }

        // When autoBackupCount is 0, no daemon is registered, and shutdown skips unregistering it
        // to match.
        if (autoBackupCount > 0) {
            log.info(String.format("Registering autobackup task [owner=%s, name=%s]", AUTO_BACKUP_OWNER, desc()));
            executionManager.registerWithInitialDelay(
                    AUTO_BACKUP_OWNER,
                    desc(),
                    new AutoBackupDaemon(),
                    getAutoBackupDelay(),
                    TimeUnit.MINUTES,
                    5);
        }

    }

    private void backupFaultedAndClear() throws Exception {
        try {
            // Copies the current files into "faulted" backups, keeping at most faultCount. A
            // failed copy is only logged, and the clear below still runs.
            GatewayUtils.autoBackupDirectory(dbDir, dbDir, faultCount, "faulted", newDBFileFilter());
        } catch (IOException e) {
            log.warn("Error creating fault backup of " + desc(), e);
        }

        forceClearDirectory(dbDir, newDBFileFilter());
    }

    /**
     * Get the data source for this db.
     *
     * @see com.garvozo.ignition.gateway.localdb.DBManager#getDataSource()
     */
    @Override
    public DataSource getDataSource() {
        if (!this.isRunning()) {
            throw new IllegalStateException("Not running.");
        }

        return datasource;
    }

    /**
     * Start up the database internally. Create if needed.
     *
     * @throws Exception if an error occurs.
     */
    private void startupInternal() throws Exception {
        boolean dbExists = false;
        try {
            dbExists = dbExists();
        } catch (Exception ex) {
            // Db existed, no good
            if (getAutoBackupFiles(autoBackupDir).length > 0) {
                // Autobackups exist, so rethrow and let the caller try to recover from them.
                throw ex;
            } else {
                log.warn("... " + desc() + " corrupted, will re-create.", ex);
                try {
                    backupFaultedAndClear();
                } catch (Exception ex2) {
                    log.warn("Unable to clear faulted database.", ex2);
                    throw ex2;
                }
            }
        }

        // This also runs after the corrupted files are cleared above, because dbExists is still
        // false at that point.
        if (!dbExists) {
            // no db created yet, create it
            log.debug("No " + desc() + ". Creating...");

            // create new db
            createInitialDatabase();
        }

        // open db
        DataSource datasource = null;
        try {
            SQLiteDataSource slds = createDataSource(createUrl());

            // Every caller shares one connection. CountingDataSource wraps it so that
            // AutoBackupDaemon can tell whether anything changed.
            datasource = new SingleConnectionDatasource(slds);

            onConnected(datasource);

            // Set only after onConnected succeeds. isRunning depends on this field, so a failure
            // here leaves the manager stopped.
            this.datasource = new CountingDataSource(datasource);

        } catch (Exception ex) {
            if (datasource != null) {
                try {
                    log.warn("Unable to connect to " + desc() + ", shutting down...");
                } catch (Exception ex2) {
                    log.warn("Unable to execute shutdown after failed connect.", ex2);
                }
            }
            throw ex;
        }
    }

    private boolean dbExists() throws Exception {
        log.debug("Looking for existing " + desc() + "...");

        // Checks the files first, because opening a connection would create an empty file and make
        // the database appear to exist.
        if (!dbFilesExist()) {
            return false;
        }

        Connection con = null;

        try {
            String dbUrl = createUrl();

            con = DriverManager.getConnection(dbUrl, new Properties());

            log.debug(con != null ? "... found existing." : "... none found");

            return con != null;
        } finally {
            DBUtilities.close(con);
        }
    }

    protected boolean dbFilesExist() {
        File[] files = dbDir.listFiles(newDBFileFilter());
        if (files.length == 0) {
            log.info("... no files found, will create.");
            return false;
        }

        return true;
    }

    /**
     * Creates a new database file and lets {@link #onCreateInitial(Statement)} set up its initial tables.
     *
     * @throws SQLException if an error occurs creating the database
     */
    private void createInitialDatabase() throws SQLException {
        log.info("Creating new " + desc() + ".");

        boolean success = false;

        Connection con = null;
        Statement stmt = null;

        try {
            con = DriverManager.getConnection(createUrl(), new Properties());
            stmt = con.createStatement();

            onCreateInitial(stmt);
            success = true;
            // Tells callers through isNewDatabase that initial data has to be populated.
            newDatabase = true;
        } finally {
            if (!success && con != null && stmt != null) {
                log.warn("Unable to create new " + desc() + ", shutting down...");
            }

            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Provides a callback for database subclasses to create any initial tables, if desired. This is an overridable
     * method that is only called if a new db is created. The default behavior is to create the SEQUENCES table.
     *
     * @throws SQLException if an error occurs and initial db creation should fail.
     */
    protected void onCreateInitial(Statement stmt) throws SQLException {
        // Creates SEQUENCES(name TEXT NOT NULL, val INTEGER NOT NULL, srctable TEXT), with name as
        // the primary key.
        stmt.executeUpdate(
            String.format(
                "CREATE TABLE %s (%s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT, PRIMARY KEY (%s))",
                "SEQUENCES",
                "name",
                "val",
                "srctable",
                "name"
            )
        );
    }

    /**
     * A callback invoked upon connection to the database during startup. This is invoked inside the try block in
     * startupInternal, so an exception here will cause startup to fail.
     *
     * @param datasource the datasource that was connected.
     * @throws SQLException if an error occurs in postconnect stuff.
     */
    protected void onConnected(DataSource datasource) throws SQLException {
        // Subclasses can override this
    }

    /**
     * A callback invoked just before shutdown. The datasource is still open.
     */
    protected void onShutdown() {
        // Subclasses can override this
    }

    protected String desc() {
        return "internal database \"" + dbName + "\"";
    }

    /**
     * Restores the given database backup file. If running, the backup is restored into the live database; otherwise
     * the file is moved into the main database location, replacing the existing database file.
     *
     * @param dbFile backup file to restore
     * @throws java.io.IOException if an error occured moving the file
     */
    @Override
    public void restoreFromDBBackup(File dbFile) throws IOException {
        // When running, the restore goes through the open connection, so the file is not replaced
        // underneath it. When stopped, the backup file is moved into place instead.
        if (isRunning()) {
            log.info("Starting online internal database restoration");

            Connection c = null;
            try {
                c = getDataSource().getConnection();
                String backupPath = dbFile.getCanonicalPath();
                // Backslashes are doubled so that Windows paths survive inside the quoted argument
                // of the restore command.
                backupPath = backupPath.replace("\\", "\\\\");

                AbstractDBInterface.runUpdateQuery(c, "restore from '" + backupPath + "'");

            } catch (Exception e) {
                throw new IOException("Error restoring backup.", e);
            } finally {
                DBUtilities.close(c);
            }


        } else {
            log.info("Starting offline internal database restoration");

            File target = GatewayUtils.getSubFile(dbDir, dbName);

            // delete existing database
            if (target.exists()) {
                log.info("Deleting existing database...");
                // Deleted first so the move cannot leave behind a half-replaced database if the
                // delete fails.
                if (!target.delete()) {
                    throw new IOException("Unable to delete existing file.");
                }
            }

            try {
                // This is a move and not a copy, so the backup file disappears from the autobackup
                // list after a restore.
                Files.move(dbFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IOException(String.format("Unable to move file '%s' to '%s'. ",
                                                    dbFile.getCanonicalPath(),
                                                    target.getCanonicalPath()), e);
            }
        }
    }

    /**
     * Backup the database to a file. Throw exception if anything fails.
     */
    @Override
    public File backupDatabase(File targetFolder, String baseFilename) throws IOException {

        boolean closed = false;
        File ret;
        Connection c = null;

        try {
            String backupPath = targetFolder.getCanonicalPath();
            // For example, baseFilename "gw" with targetFolder /tmp produces /tmp/gw_sqlite.idb.
            String fileName = baseFilename + "_sqlite.idb";
            // Add trailing path separator if it's not there.
            if (!backupPath.endsWith(File.separator)) {
                backupPath += File.separator;
            }

            // Escaping happens before the file name is appended, so only the directory part is
            // escaped.
            backupPath = backupPath.replace("\\", "\\\\");
            backupPath += fileName;

            ret = GatewayUtils.getSubFile(targetFolder, fileName);

            c = getDataSource().getConnection();

            AbstractDBInterface.runUpdateQuery(c, "backup to '" + backupPath + "'");
            // The live connection is closed before the backup copy is vacuumed through a separate
            // connection. The flag stops the finally block from closing it a second time.
            DBUtilities.close(c);
            closed = true;

            vacuumDBFile(backupPath);
        } catch (Exception e) {
            throw new IOException("Error creating backup.", e);
        } finally {
            if (!closed) {
                DBUtilities.close(c);
            }
        }

        return ret;
    }

    /**
     * Compacts the backup copy only. A failure here is logged and never fails the backup.
     */
    private void vacuumDBFile(String dbFilePath) {
        SQLiteDataSource slds = createDataSource("jdbc:sqlite:" + dbFilePath);
        Connection conn = null;
        try {
            conn = slds.getConnection();
            AbstractDBInterface.runUpdateQuery(conn, VACUUM);
        } catch (SQLException e) {
            log.error("Could not compact backup .idb file", e);
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e1) {
                    // don't do anything
                }
            }
        }
    }

    /**
     * Matches dbName plus its companion files, such as journal files, that start with the same
     * name. It skips ".old" files and renamed ".rem" leftovers.
     */
    private FileFilter newDBFileFilter() {
        return new FileFilter() {
            @Override
            public boolean accept(File f) {
                String name = f.getName();
                return (
                    f.isFile() &&
                        name.startsWith(dbName) &&
                        !name.endsWith(".old") &&
                        !name.contains(".rem")
                );
            }
        };
    }

    /**
     * Returns true if this database is already running.
     *
     * @return true if running
     */
    @Override
    public boolean isRunning() {
        // If the db is running, we promised that getDatasource() would return != null
        return datasource != null;
    }

    @Override
    public boolean isNewDatabase() {
        return newDatabase;
    }

    /**
     * Shutdown this database and with the datasource.
     */
    public void shutdown() {
        shutdown(true);
    }

    @Override
    public long getDatabaseSize() {
        File[] files = dbDir.listFiles(newDBFileFilter());
        long size = 0;
        // listFiles returns null when dbDir cannot be read, and this loop would then throw.
        for (File f : files) {
            if (f.isFile()) {
                size += f.length();
            } else if (f.isDirectory()) {
                size += FileUtils.sizeOfDirectory(f);
            }
        }

        return size;
    }

    /**
     * Shutdown this database and with the datasource.
     *
     * @param compact currently ignored.
     * @throws IllegalStateException if not currently running.
     */
    @Override
    public void shutdown(boolean compact) {
        if (!isRunning()) {
            throw new IllegalStateException("Cannot shutdown, " + desc() + " is not running.");
        }

        long start = System.currentTimeMillis();

        log.info(desc() + " shutting down...");

        // Stop autobackups
        if (autoBackupCount > 0) {
            // Unregisters with the same owner and name that startup registered with.
            executionManager.unRegister(AUTO_BACKUP_OWNER, desc());
        }

        onShutdown();
        // Cleared after onShutdown, so subclasses still see a running database there.
        datasource = null;

        log.info(desc() + " shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    // #### Getters/setters
    public File getAutoBackupDir() {
        return autoBackupDir;
    }

    public void setAutoBackupDir(File autoBackupDir) {
        this.autoBackupDir = autoBackupDir;
    }

    /**
     * Returns the maximum number of fault backups to keep.
     */
    public int getFaultCount() {
        return faultCount;
    }

    /**
     * Sets the maximum number of times a database will be backed up when startup fails.
     */
    @Override
    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    /**
     * Returns the number of autobackups kept.
     */
    public int getAutoBackupCount() {
        return autoBackupCount;
    }

    /**
     * Sets the maximum number of autobackups that will be kept, oldest deleted first. Set to 0 to disable autobackups.
     */
    @Override
    public void setAutoBackupCount(int autoBackupCount) {
        this.autoBackupCount = autoBackupCount;
    }

    public boolean isAutoBackupsEnabled() {
        return autoBackupsEnabled;
    }

    /**
     * Sets whether backups are tried as a recovery strategy when the current database is faulty.
     */
    @Override
    public void setAutoBackupsEnabled(boolean autoBackupsEnabled) {
        this.autoBackupsEnabled = autoBackupsEnabled;
    }

    public int getAutoBackupDelay() {
        return autoBackupDelay;
    }

    /**
     * Sets the delay between successive autobackups.
     *
     * @param autoBackupDelay the delay in minutes between autobackups. Minimum is 1.
     */
    @Override
    public void setAutoBackupDelay(int autoBackupDelay) {
        // For example, 0 or a negative value becomes 1 minute. The value is read only when startup
        // registers the daemon.
        autoBackupDelay = Math.max(1, autoBackupDelay);
        this.autoBackupDelay = autoBackupDelay;
    }

    @Override
    public void setDefragDelay(int defragDelayMin) {
        // The result is assigned to the parameter, not to the field, so the defragDelay field
        // keeps its old value.
        defragDelay = Math.max(0, defragDelayMin);
    }

    @Override
    public InternalDBFlavor getFlavor() {
        return InternalDBFlavor.SQLITE;
    }

    @Override
    public SDriver getDriver() {
        return new SQLiteDriver();
    }

    @Override
    public Table createTable() {
        return new SQLiteTable();
    }

    /**
     * The task that does all the autobackup work. A backup is made when run so long as:
     * <ul>
     * <li>The database is currently running.</li>
     * <li>The gateway is in the running state.</li>
     * <li>The database has been updated since the last backup.</li>
     * </ul>
     *
     */
    private class AutoBackupDaemon implements Runnable {
        String autoBackupDirPath;

        /**
         * Holds the update count at the last successful backup. Starting at 0 means the first run
         * backs up only if an update has happened.
         */
        long lastUpdate = 0;

        /**
         * SimpleDateFormat is not thread-safe. Each daemon owns its own instance.
         */
        SimpleDateFormat autobackupDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        AutoBackupDaemon() {
            if (!autoBackupDir.exists()) {
                autoBackupDir.mkdir();
            }

            try {
                autoBackupDirPath = autoBackupDir.getCanonicalPath();
            } catch (IOException ex) {
                log.warn("Cannot get cannotical path for auto backup dir.", ex);
                autoBackupDirPath = autoBackupDir.getPath();
            }

            // Add trailing path separator if it's not there.
            if (!autoBackupDirPath.endsWith(File.separator)) {
                autoBackupDirPath += File.separator;
            }

            // Escaped once here, because each backup path is built from this string and placed
            // inside quotes in SQL.
            autoBackupDirPath = autoBackupDirPath.replace("\\", "\\\\");
        }

        @Override
        public void run() {
            if (!isRunning()) {
                log.warn(desc() + " is shutdown, but autobackup daemon is still running.");
                return;
            }

            // Skips backups while the gateway is starting or stopping, without advancing
            // lastUpdate.
            if (gatewayState.get() != ContextState.RUNNING) {
                return;
            }

            long updateCount = datasource.getUpdateCount();
            if (updateCount > lastUpdate) {
                Date now = new Date();

                String backupPath =
                    autoBackupDirPath + "configdb_" + autobackupDateFormat.format(now) + ".idb";

                Connection con = null;
                Statement stmt = null;

                try {
                    long start = System.currentTimeMillis();
                    log.info("Creating auto-backup of " + desc() + "...");
                    // Uses the underlying datasource so that the backup is not counted as an
                    // update.
                    con = datasource.getDelegateDatasource().getConnection();
                    stmt = con.createStatement();

                    stmt.executeUpdate("backup to '" + backupPath + "'");
                    vacuumDBFile(backupPath);
                    // Advanced only on success, so a failed backup is retried on the next run.
                    lastUpdate = updateCount;
                    log.info("Created auto-backup of " + desc() + " in " + FormatUtil
                        .formatDurationSince(start));
                } catch (SQLException ex) {
                    log.error("Cannot create autobackup for " + desc() + ".", ex);
                } finally {
                    DBUtilities.close(con, stmt);
                }

// Delete files if needed
                File[] files = getAutoBackupFiles(autoBackupDir);
                if (files.length > autoBackupCount) {
                    for (int i = autoBackupCount; i < files.length; i++) {
                        files[i].delete();
                    }
                }
            } else {
                log.trace("Skipping auto-backup of " + desc() + ": no changes.");
            }
        }
    }

    public static SQLiteDBManager create(GatewayContext context, File dbDir, String filename)
        throws IllegalArgumentException {
        return new SQLiteDBManager(context.getExecutionManager(), context::getState, dbDir, filename);
    }

    public static SQLiteDBManager create(
        GatewayContext context,
        File dbDir,
        String filename,
        SQLiteConfig sqliteConfig
    ) throws IllegalArgumentException {

        return new SQLiteDBManager(context.getExecutionManager(), context::getState, dbDir, filename, sqliteConfig);
    }
}
