/*
 * Runs an embedded, file-based HSQLDB database in one directory and keeps it available through
 * crashes and corruption. startup() checks for existing files, creates a new database when none
 * can be opened, and on failure saves the faulted files, clears them and tries each autobackup
 * tarball from newest to oldest until one starts. A running instance wraps its data source in a
 * CountingDataSource, and the non-null datasource field is what marks it as running. Scheduled
 * tasks back the database up when its update count has grown and optionally defragment it, and
 * shutdown() unregisters them before issuing SHUTDOWN.
 */
package com.garvozo.ignition.gateway.localdb.hsql;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hsqldb.lib.tar.DbBackupMain;
import org.hsqldb.lib.tar.TarMalformatException;

/** Manages an embedded HSQLDB database. */
public class HSQLDBManager {

    /**
     * Owner key for the autobackup task; startup registers it and shutdown unregisters it under
     * the same owner and desc() name.
     */
    private static final String AUTO_BACKUP_OWNER = "Internal DB Autobackup";
    private static final String DEFRAG_OWNER = "Internal DB Defrag";

    /** The context this database is associated with. */
    protected GatewayContext context;

    /** The directory that this db is located in. */
    protected File dbDir;

    /** The directory that autobackups are located in. */
    protected File autoBackupDir;

    /** The database's name. */
    protected String dbName;

    /** The number of fault backups to keep. */
    protected int faultCount = 2;

    /** The number of autobackups to keep. */
    protected int autoBackupCount = 5;

    /** The number of minutes to wait before the first autobackup is executed. */
    protected int autoBackupDelay = 2;

    /** Is autobackup enabled? */
    protected boolean autoBackupsEnabled = true;

    /** The number of minutes to wait before defragmenting the database. */
    protected int defragDelay = 0;

    protected String password = "";

    /**
     * Set only after a successful startupInternal and cleared in shutdown's finally block, so
     * isRunning() depends on it alone.
     */
    protected CountingDataSource datasource;

    /**
     * True only when createInitialDatabase completed during this startup.
     */
    protected boolean newDatabase = false;

    protected Logger log;

    /**
     * Builds the URL from dbDir and dbName, and puts autobackups in an "autobackup" subdirectory
     * of dbDir. It rejects a missing or non-directory home with IllegalArgumentException and
     * starts nothing until startup() is called.
     */
    public HSQLDBManager(GatewayContext context, File dbDir, String dbName, String password) {
        this.context = context;
        this.dbDir = dbDir;
        this.dbName = dbName;
        this.password = password;
        this.autoBackupDir = GatewayUtils.getSubDir(dbDir, "autobackup");
        if (!dbDir.exists())
            throw new IllegalArgumentException(
                "Database home directory \"" + dbDir.getPath() + "\" doesn't exist.");
        else if (!dbDir.isDirectory())
            throw new IllegalArgumentException(
                "Database home directory \"" + dbDir.getPath() + "\" is not a directory.");
        log = newLogger();
    }

    /**
     * Static, so once one instance loads the driver, later instances skip initDriver in startup.
     */
    private static boolean driverInitialized = false; // Avoid needing to hit Class.forName each time.

    public void initDriver() throws DBStartupException {
        try {
            Class.forName("org.hsqldb.jdbcDriver").newInstance();
            driverInitialized = true;
        } catch (Exception e) {
            throw new DBStartupException("Unable to load HSQLDB JDBC Driver.", e);
        }
    }

    protected Logger newLogger() {
        // Includes dbName so that each managed database logs under its own logger name.
        return Logger.getLogger(getClass() + "/" + dbName);
    }

    /**
     * Appends a separator only when it is missing. For example, dbDir "/data/db" with dbName
     * "config" gives "jdbc:hsqldb:file:/data/db/config".
     */
    private String createURL() {
        String dbDirPath = dbDir.getPath();
        if (!dbDirPath.endsWith(File.separator))
            dbDirPath = dbDirPath + File.separator;
        return "jdbc:hsqldb:file:" + dbDirPath + dbName;
    }

    /**
     * Properties handed to context.createDataSource. They use the "sa" user with the configured
     * password, while dbExists and createInitialDatabase connect through DriverManager instead.
     */
    private Properties createConnectionProps() {
        Properties connectionProps = new Properties();
        connectionProps.put("username", "sa");
        connectionProps.put("password", password);
        connectionProps.put("url", createURL());
        connectionProps.put("driverClassName", "org.hsqldb.jdbcDriver");
        return connectionProps;
    }

    public void startup() throws DBStartupException {
        // Refuses a second start while datasource is set; call shutdown() first.
        if (isRunning())
            throw new IllegalStateException("Already running.");

        if (!driverInitialized)
            initDriver();

        try {
            startupInternal();
            log.info(desc() + " started up successfully.");
        } catch (Exception ex) {
            // Try to utilize a spare backup...
            boolean autoBackupsEnabled = this.autoBackupsEnabled;
            // Works on a local copy of autoBackupsEnabled, so disabling restores here does not
            // change the field or later startups.
            try {
                // Preserve backup, save a copy of what's faulted.
                backupFaultedAndClear();
            } catch (Exception e) {
                log.warn("Unable to clear faulty database \"" + desc() + "\", disabling autobackups.", e);
                autoBackupsEnabled = false;
            }

            // Newest first, because getAutoBackupFiles sorts names in descending order.
            File[] autoBackups = HSQLDBManager.getAutoBackupFiles(autoBackupDir);

            if (autoBackups.length < 1) {
                log.warn("Unable to restore from autobackups because none were found.");
                autoBackupsEnabled = false;
            }

            // With no way to recover, the original startup exception is wrapped and rethrown, and
            // no tasks are registered.
            if (!autoBackupsEnabled) {
                log.error("Startup of " + desc() + " failed, autobackups disabled.", ex);
                throw new DBStartupException("Error loading " + desc(), ex);
            } else {
                log.error("Startup of " + desc() + " failed, trying autobackups...", ex);
            }

            // Throw whatever the most recent error was...
            DBStartupException toThrow = null;

            // Tries backups in order. Each failure replaces toThrow, so the exception that escapes
            // belongs to the oldest backup tried.
            int i = 0;
            while (i < autoBackups.length) {
                File file = autoBackups[i];
                try {
                    restoreFromDBBackup(file);
                    startupInternal();
                    log.info("Autobackup \"" + file.getPath() + "\" loaded sucessfully.");
                    // Success clears any error from an earlier, newer backup that failed.
                    toThrow = null;
                    break; // we're done!
                } catch (Exception ex2) {
                    // Numbers are 1-based. The second of three backups failing reads "autobackup
                    // 2/3".
                    toThrow = new DBStartupException(String.format(
                        "Error loading " + desc() + " from autobackup %d/%d: \"%s\"",
                        i + 1, autoBackups.length, file.getPath()), ex2);
                    log.error(toThrow.getMessage(), toThrow);
                    i++;
                }
            }

            if (toThrow != null)
                throw toThrow;
        }

        // Daemon that periodically backups the database.
        if (autoBackupCount > 0) {
            // Registration depends on autoBackupCount rather than on autoBackupsEnabled, and it
            // runs on both the normal path and the restored path.
            log.info(String.format("Registering autobackup task [owner=%s, name=%s]",
                AUTO_BACKUP_OWNER, desc()));
            // The first run waits getAutoBackupDelay() minutes, which the setter keeps at 1 or
            // more.
            context.getExecutionManager().registerWithInitialDelay(AUTO_BACKUP_OWNER, desc(),
                new AutoBackupDaemon(), getAutoBackupDelay(), TimeUnit.MINUTES, 5);
        }

        // Zero, the default and the setter's floor, means no defragmentation task is registered.
        if (defragDelay > 0) {
            log.info(String.format("Registering defragmentation task [owner=%s, name=%s]",
                DEFRAG_OWNER, desc()));
            context.getExecutionManager().registerWithInitialDelay(DEFRAG_OWNER, desc(),
                new CheckpointDefragDaemon(), defragDelay, TimeUnit.MINUTES, 1);
        }
    }

    /**
     * Copies the database files into a "faulted" backup that keeps faultCount copies, then removes
     * them. A failed copy is only logged, but a failed clear propagates, because the caller must
     * know the directory may still hold the faulted files.
     */
    private void backupFaultedAndClear() throws Exception {
        try {
            GatewayUtils.autoBackupDirectory(dbDir, dbDir, faultCount, "faulted", newDBFileFilter());
        } catch (IOException e) {
            log.warn("Error creating fault backup of " + desc(), e);
        }
        forceClearDirectory(dbDir, newDBFileFilter());
    }

    /**
     * Returns the CountingDataSource wrapper, so callers' work goes through it.
     */
    public DataSource getDataSource() {
        if (!isRunning())
            throw new IllegalStateException("Not running.");
        return datasource;
    }

    /**
     * Each step throws on failure so that startup() can fall back to autobackups. The order is:
     * probe for the database, create it if absent, then open the pooled data source.
     */
    private void startupInternal() throws Exception {

        // Determine if we're starting up with a new database
        boolean dbExists = false;
        try {
            dbExists = dbExists();
        } catch (Exception ex) {
            // A database that exists but cannot be opened is only re-created from scratch when
            // there are no autobackups to restore instead.
            if (getAutoBackupFiles(autoBackupDir).length > 0) {
                throw ex; // Return and try autobackups.
            } else {
                // Clear it and we'll fall into the !dbExists clause, creating a new DB
                log.warn("... " + desc() + " corrupted, will re-create.", ex);
                try {
                    backupFaultedAndClear();
                } catch (Exception ex2) {
                    log.warn("Unable to clear faulted database.", ex2);
                    throw ex2;
                }
            }
        }

        // If not, create the initial database.
        if (!dbExists) {
            log.debug("No " + desc() + ". Creating...");
            createInitialDatabase();
        }

        // Then, startup for real
        DataSource datasource = null;
        try {
            // Quiets HSQLDB's persistence logger before the connection opens the files.
            setHSQLDBLogging(Level.WARN);
            datasource = context.createDataSource(createConnectionProps());
            // Subclass hook that runs before checkpoint and before the instance counts as running.
            // An exception here takes the shutdown path below.
            onConnected(datasource);
            checkpoint(datasource);
            // Assigned last, so a partial failure never leaves the manager looking like it is
            // running.
            this.datasource = new CountingDataSource(datasource);
        } catch (Exception ex) {
            // If the data source was created, SHUTDOWN IMMEDIATELY releases the database files
            // before the exception is rethrown. A later restore or retry can then clear and reuse
            // the directory.
            if (datasource != null) {
                try {
                    log.warn("Unable to connect to " + desc() + ", shutting down...");
                    Connection con = datasource.getConnection();
                    Statement stmt = con.createStatement();
                    stmt.executeUpdate("SHUTDOWN IMMEDIATELY");
                    DBUtilities.close(con, stmt);
                } catch (Exception ex2) {
                    log.warn("Unable to execute shutdown after failed connect.", ex2);
                }
            }
            throw ex;
        }
    }

    /** Sets the level of HSQLDB's persistence logger. */
    private void setHSQLDBLogging(Level level) {
        Enumeration<?> loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = (Logger) loggers.nextElement();
            // Matches by suffix, so a logger whose name ends in that class name is adjusted
            // whatever its prefix.
            if (logger.getName().endsWith("org.hsqldb.persist.Logger"))
                logger.setLevel(level);
        }
    }

    /**
     * Perform a quick checkpoint. Throws an IllegalStateException if the database is not running.
     */
    public void checkpoint() {
        if (isRunning()) {
            checkpoint(datasource);
        } else throw new IllegalStateException(
            "Cannot checkpoint when database is not connected.");
    }

    /**
     * Errors are logged, not thrown, so a failed CHECKPOINT during startup does not abort it.
     */
    private void checkpoint(DataSource datasource) {
        Connection con = null;
        Statement stmt = null;
        try {
            con = datasource.getConnection();
            stmt = con.createStatement();
            stmt.executeUpdate("CHECKPOINT");
        } catch (SQLException ex) {
            log.warn("Unable to issue CHECKPOINT on " + desc(), ex);
        } finally {
            DBUtilities.close(con, stmt);
        }
    }

    /** Checks if the database's files exist and can be opened. */
    private boolean dbExists() throws Exception {
        log.info("Looking for existing " + desc() + "...");

        // Looks only at plain files starting with dbName, and skips ".old" and ".rem" leftovers.
        File[] files = dbDir.listFiles(newDBFileFilter());
        if (files.length == 0) {
            log.info("... no files found, will create.");
            return false;
        }

        Properties info = new Properties();
        info.put("username", "sa");
        info.put("password", password);
        // ifexists makes the driver refuse to create a new database, so the connect only succeeds
        // for existing files and throws for unreadable ones.
        info.put("ifexists", "true");

        Connection con = null;
        try {
            String dbURL = createURL();
            con = DriverManager.getConnection(dbURL, info);
            log.info(con != null ? "... found existing." : "... none found");
            return con != null;
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Connects with an empty password, which suits a brand-new database, then sets the configured
     * one before the subclass creates its schema.
     */
    private void createInitialDatabase() throws SQLException {
        log.info("Creating new " + desc() + ".");
        Properties info = new Properties();
        info.put("username", "sa");
        info.put("password", "");

        // Stays false if SET PASSWORD or onCreateInitial throws. The finally block then shuts the
        // half-created database down before closing.
        boolean success = false;
        Connection con = null;
        Statement stmt = null;
        try {
            con = DriverManager.getConnection(createURL(), info);
            stmt = con.createStatement();
            // Escape quotes so the password stays a single SQL string literal
            stmt.execute("SET PASSWORD '" + String.valueOf(password).replace("'", "''") + "'");
            // Subclass hook for the initial schema, given the statement already used to set the
            // password.
            onCreateInitial(stmt);
            success = true;
            this.newDatabase = true;
        } finally {
            if (!success && con != null && stmt != null) {
                try {
                    log.warn("Unable to create new " + desc() + ", shutting down...");
                    stmt.executeUpdate("SHUTDOWN IMMEDIATELY");
                } catch (SQLException ex) {
                    log.warn("Unable to execute shutdown after failed creation.", ex);
                }
            }
            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Default does nothing, and the same holds for onConnected and onShutdown.
     */
    protected void onCreateInitial(Statement con) throws SQLException {
    }

    protected void onConnected(DataSource datasource) throws SQLException {
    }

    protected void onShutdown() {
    }

    protected String desc() {
        return "internal database \"" + dbName + "\"";
    }

    /**
     * Matches names such as db_YYYYMMDD_HHMMSS.tar.gz, the exact form AutoBackupDaemon writes.
     * Other files in the directory are neither restored nor pruned.
     */
    private static final Pattern _autobackupPattern = Pattern.compile("db_\\d{8}_\\d{6}\\.tar\\.gz");
    private static SimpleDateFormat _autobackupDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    // Returns the autobackup files sorted in descending order, newest first.
    private static File[] getAutoBackupFiles(File autoBackupDir) {
        // A missing directory yields an empty array, which startup treats as having no backups.
        if (!autoBackupDir.exists()) {
            return new File[0];
        }

        File[] files = autoBackupDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return _autobackupPattern.matcher(name).matches();
            }
        });

        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                // The digits are fixed-width, so sorting the names in reverse puts the newest
                // timestamp first.
                return o2.getName().compareToIgnoreCase(o1.getName());
            }
        });

        return files;
    }

    /**
     * Clears the current database files first so no stale files mix with the extracted ones.
     * HSQLDB's backup tool then unpacks the tarball into dbDir, overwriting what remains.
     * Malformed archives surface as IOException.
     */
    public void restoreFromDBBackup(File dbBackupTarball) throws IOException {
        forceClearDirectory(dbDir, newDBFileFilter());
        try {
            DbBackupMain.main(new String[] {"--extract", "--overwrite",
                dbBackupTarball.getPath(), dbDir.getPath()});
        } catch (TarMalformatException e) {
            throw new IOException(e);
        }
    }

    /**
     * Files that cannot be deleted, for example because they are held open, are renamed aside
     * instead. This lets the directory be treated as empty afterwards.
     */
    private static void forceClearDirectory(File dir, FileFilter filter) throws IOException {
        File[] files = dir.listFiles(filter);
        // Shared across files, so the suffix search for the next stuck file starts at the last
        // suffix used.
        int renameIter = 1;
        if (files != null) {
            for (File f : files) {
                boolean success = f.isDirectory() ? FileUtils.deleteQuietly(f) : f.delete();
                if (!success)
                    renameIter = _forceClearRename(f, renameIter);
            }
        }
    }

    /**
     * Finds the first free ".remN" name by recursion. If "config.log.rem1" exists,
     * "config.log.rem2" is tried next. It throws only when the rename itself fails.
     */
    private static int _forceClearRename(File f, int iteration) throws IOException {
        File dest = new File(f.getParentFile(), f.getName() + ".rem" + iteration);
        if (dest.exists()) {
            return _forceClearRename(f, iteration + 1);
        } else if (!f.renameTo(dest)) {
            throw new IOException("Unable to delete or rename file: " + f.getPath());
        } else {
            return iteration;
        }
    }

    /**
     * Selects the files that count as this database for faulting, clearing, existence checks and
     * size. Renamed ".rem" leftovers are excluded so they cannot be mistaken for live data.
     */
    private FileFilter newDBFileFilter() {
        return new FileFilter() {
            public boolean accept(File f) {
                String name = f.getName();
                // Only delete and fault files starting with the db name.
                // Skip ".old" files.
                // Skip files with ".rem", which were renamed after a failed delete.
                return f.isFile()
                    && name.startsWith(dbName)
                        && !name.endsWith(".old") && !name.contains(".rem");
            }
        };
    }

    public boolean isRunning() {
        return datasource != null;
    }

    /** Was this a new database when it started? */
    public boolean isNewDatabase() {
        return newDatabase;
    }

    public void shutdown() {
        shutdown(true);
    }

    /**
     * Sums the lengths of the files the database filter accepts.
     */
    public long getDatabaseSize() {
        File[] files = dbDir.listFiles(newDBFileFilter());
        long size = 0;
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
     *  Shut down the database and ensuring that all changes have been written to file.
     */
    public void shutdown(boolean compact) {
        // Shutting down twice throws, because the first call clears datasource.
        if (!isRunning())
            throw new IllegalStateException(
                "Cannot shutdown, " + desc() + " is not running.");

        long start = System.currentTimeMillis();
        log.info(desc() + " shutting down...");

        // Unregisters the scheduled tasks before the shutdown so they do not fire against a closed
        // database.
        context.getExecutionManager().unRegister(AUTO_BACKUP_OWNER, desc());
        context.getExecutionManager().unRegister(DEFRAG_OWNER, desc());

        Connection con = null;
        Statement stmt = null;

        try {
            // Uses the wrapped data source's connection rather than the wrapper.
            con = datasource.getDelegateDatasource().getConnection();
            stmt = con.createStatement();

            String shutdownCommand = "SHUTDOWN";
            // When this system property is "true", plain SHUTDOWN is issued. Otherwise compact
            // selects SHUTDOWN COMPACT, which rewrites the files, or SHUTDOWN IMMEDIATELY.
            if ("true".equals(System.getProperty("ignition.hsql.fullshutdown"))) {
                // Optionally issue a full shutdown of the database.
                log.warn("IMPORTANT: Environment variable 'ignition.hsql.fullshutdown' is "
                    + "enabled. The database will perform a full shutdown.");
            } else {
                shutdownCommand += compact ? " COMPACT" : " IMMEDIATELY";
            }

            stmt.execute(shutdownCommand);
        } catch (SQLException ex) {
            log.warn("Exception occurred while shutting down " + desc(), ex);
        } finally {
            // Runs even if SHUTDOWN failed, so the hook runs and the manager is marked stopped in
            // every case.
            DBUtilities.close(con, stmt);
            onShutdown();
            datasource = null;
        }
        log.info(desc() + " shut down in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Scheduled task that writes a tar.gz backup only when the update count has grown since the
     * last successful backup, then prunes old backups.
     */
    private class AutoBackupDaemon implements Runnable {
        String autoBackupDirPath;
        /**
         * Starts at 0, so the first run backs up only once at least one update has been counted.
         */
        long lastUpdate = 0;

        /**
         * Created during startup, which makes the backup directory exist before the first run.
         */
        AutoBackupDaemon() {
            if (!autoBackupDir.exists()) {
                autoBackupDir.mkdir();
            }
            // Format the path once; backslashes are escaped for use in the SQL statement.
            try {
                autoBackupDirPath = autoBackupDir.getCanonicalPath();
            } catch (IOException ex) {
                log.warn("Cannot get cannotical path for auto backup dir.", ex);
                autoBackupDirPath = autoBackupDir.getPath();
            }
            if (!autoBackupDirPath.endsWith(File.separator)) {
                autoBackupDirPath = autoBackupDirPath + File.separator;
            }
            // The path goes inside a SQL string literal, so each backslash is doubled.
            // C:\db\autobackup\ becomes C:\\db\\autobackup\\.
            autoBackupDirPath = autoBackupDirPath.replace("\\", "\\\\");
        }

        public void run() {
            if (!isRunning()) {
                log.warn("" + desc() + " is shutdown, but autobackup daemon is still running.");
                return;
            }

            // Skips quietly while the gateway context is not RUNNING; the next scheduled run tries
            // again.
            if (context.getState() != ContextState.RUNNING)
                return;

            // Read once, so updates that arrive during the backup are newer than the stored
            // lastUpdate and trigger the next backup.
            long updateCount = datasource.getUpdateCount();
            if (updateCount > lastUpdate) {
                Date now = new Date();
                // The timestamp format matches _autobackupPattern, so getAutoBackupFiles can find
                // and sort the result.
                String backupPath = autoBackupDirPath + "db_" + _autobackupDateFormat.format(now)
                    + ".tar.gz";
                Connection con = null;
                Statement stmt = null;
                try {
                    long start = System.currentTimeMillis();
                    log.info("Creating auto-backup of " + desc() + "...");
                    con = datasource.getDelegateDatasource().getConnection();
                    stmt = con.createStatement();
                    stmt.executeUpdate("BACKUP DATABASE TO '" + backupPath + "' BLOCKING");
                    // Advanced only on success, so a failed backup is retried on the next run.
                    lastUpdate = updateCount;
                    log.info("Created auto-backup of " + desc() + " in "
                        + FormatUtil.formatDurationSince(start));
                } catch (SQLException ex) {
                    log.error("Cannot create autobackup for " + desc() + ".", ex);
                } finally {
                    DBUtilities.close(con, stmt);
                }

                // Pruning runs even when the backup failed. With autoBackupCount 5 and 7 matching
                // files, indexes 5 and 6, the two oldest, are deleted.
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

    /**
     * Scheduled task that runs CHECKPOINT DEFRAG through the wrapped data source. Errors are
     * logged, not thrown, so the schedule continues.
     */
    private class CheckpointDefragDaemon implements Runnable {
        Connection con = null;
        Statement stmt = null;

        public void run() {
            try {
                long start = System.currentTimeMillis();
                log.info("Beginning defragmentation of " + desc() + "...");
                con = datasource.getDelegateDatasource().getConnection();
                stmt = con.createStatement();
                stmt.executeUpdate("CHECKPOINT DEFRAG");
                log.info("Defragmentation of " + desc() + " completed in "
                    + FormatUtil.formatDurationSince(start));
            } catch (SQLException ex) {
                log.error("Cannot defragment " + desc() + ".", ex);
            } finally {
                DBUtilities.close(con, stmt);
            }
        }
    }

    public File getAutoBackupDir() {
        return autoBackupDir;
    }

    public void setAutoBackupDir(File autoBackupDir) {
        this.autoBackupDir = autoBackupDir;
    }

    public int getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }

    public int getAutoBackupCount() {
        return autoBackupCount;
    }

    public void setAutoBackupCount(int autoBackupCount) {
        this.autoBackupCount = autoBackupCount;
    }

    public boolean isAutoBackupsEnabled() {
        return autoBackupsEnabled;
    }

    public void setAutoBackupsEnabled(boolean autoBackupsEnabled) {
        this.autoBackupsEnabled = autoBackupsEnabled;
    }

    public int getAutoBackupDelay() {
        return autoBackupDelay;
    }

    public void setAutoBackupDelay(int autoBackupDelay) {
        // Clamped to at least one minute. A request for 0 stores 1.
        this.autoBackupDelay = Math.max(1, autoBackupDelay);
    }

    public void setDefragDelay(int defragDelayMin) {
        // Negative values become 0, which turns the defragmentation task off at the next startup.
        this.defragDelay = Math.max(0, defragDelayMin);
    }

}
