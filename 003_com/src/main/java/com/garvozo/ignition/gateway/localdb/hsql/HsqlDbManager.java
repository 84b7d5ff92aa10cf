package com.garvozo.ignition.gateway.localdb.hsql;

import com.garvozo.ignition.common.FormatUtil;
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

import fenmevik.sessionjdbc.SDriver;

/**
 * Manages the internal HSQLDB database.
 */
public class HsqlDbManager implements DBManager {
    public static final String LOGGER_NAME = "gateway.InternalDatabaseManager.HSQL";


    private static final String AUTO_BACKUP_OWNER = "Internal DB Autobackup",
            DEFRAG_OWNER = "Internal DB Defrag";


    /**
     * This must match the names built in AutoBackupDaemon.run(). Only matching files are restored
     * or pruned by age, so any other file in the folder is ignored.
     */
    private static final Pattern _autobackupPattern = Pattern.compile("db_\\d{8}_\\d{6}\\.tar\\.gz");


    private static boolean driverInitialized = false;


    /**
     * SimpleDateFormat is not thread-safe. Here it is used only from AutoBackupDaemon.run().
     */
    private static SimpleDateFormat _autobackupDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");


    protected GatewayContext context;
    protected File dbDir;
    protected File autoBackupDir;
    protected String dbName;


    protected int faultCount = 2;
    protected int autoBackupCount = 5;
    protected int autoBackupDelay = 2;
    protected int defragDelay = 0;
    protected boolean autoBackupsEnabled = true;


    protected String password = "";


    protected CountingDataSource datasource;


    protected boolean newDatabase = false;


    protected LoggerEx log;


    /**
     * Constructor.
     *
     * @param context the context in which this database runs.
     * @param dbDir the folder which contains the database files.
     */
    public HsqlDbManager(GatewayContext context, File dbDir, String dbName, String password) {
        this.context = context;
        this.dbDir = dbDir;
        this.dbName = dbName;
        this.password = password;
        this.autoBackupDir = GatewayUtils.getSubDir(dbDir, "autobackup");


        // Validate the home directory. It must exist.
        if (!dbDir.exists()) {
            throw new IllegalArgumentException("Database home directory \"" + dbDir.getPath() +
                "\" doesn't exist.");
        } else if (!dbDir.isDirectory()) {
            throw new IllegalArgumentException("Database home directory \"" + dbDir.getPath() +
                "\" is not a directory.");
        }


        log = newLogger();
    }


    /**
     * @param autoBackupDir the directory to inspect for autobackups
     * @return a sorted list of autobakup files.
     */
    private static File[] getAutoBackupFiles(File autoBackupDir) {
        if (!autoBackupDir.exists()) {
            return new File[0];
        }


        // List the auto backup files, they must match db_YYYYMMDD_HHMMSS.tar.gz,
        // This avoids any junk files that don't belong.
        File[] files = autoBackupDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return _autobackupPattern.matcher(name).matches();
            }
        });


        // Sort the autobackups, reverse alpha-numeric (newest first)
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File o1, File o2) {
                return o2.getName().compareToIgnoreCase(o1.getName());
            }
        });


        return files;
    }


    /**
     * This deletes each matching entry. An entry that cannot be deleted is renamed with a ".remN"
     * suffix, and newDBFileFilter() skips such names, so later scans ignore it.
     */
    private static void forceClearDirectory(File dir, FileFilter filter) throws IOException {
        File[] files = dir.listFiles(filter);
        int renameIter = 1;


        if (files != null) {
            for (File f : files) {
                boolean success = f.isDirectory() ? FileUtils.deleteQuietly(f) : f.delete();
                if (!success) {
                    // The returned suffix number is passed on as the starting point for the next
                    // file, so it does not have to probe again from 1.
                    renameIter = forceClearRename(f, renameIter);
                }
            }
        }
    }


    /**
     * This tries ".rem1", ".rem2" and so on until a name is free, then renames the file to it. It
     * throws if the rename fails.
     */
    private static int forceClearRename(File f, int iteration) throws IOException {
        File dest = new File(f.getParentFile(), f.getName() + ".rem" + iteration);
        if (dest.exists()) {
            return forceClearRename(f, iteration + 1);
        } else if (!f.renameTo(dest)) {
            throw new IOException("Unable to delete or rename file: " + f.getPath());
        } else {
            return iteration;
        }
    }


    /**
     * Initializes the driver, but does not establish a connection to the db.
     *
     * @throws DBStartupException an exception
     */
    public void initDriver() throws DBStartupException {
        try {
            Class.forName("org.hsqldb.jdbcDriver").newInstance();
            driverInitialized = true;
        } catch (Exception e) {
            throw new DBStartupException("Unable to load HSQLDB JDBC Driver.", e);
        }
    }


    protected LoggerEx newLogger() {
        return LoggerEx.newBuilder().build(LOGGER_NAME);
    }


    private String createUrl() {
        String dbDirPath = dbDir.getPath();
        // A trailing separator is added so the database name becomes a file inside dbDir. For
        // example, "/data/db" and name "config" give "jdbc:hsqldb:file:/data/db/config".
        if (!dbDirPath.endsWith(File.separator))
            dbDirPath += File.separator;
        return "jdbc:hsqldb:file:" + dbDirPath + dbName;
    }


    protected Properties createConnectionProps() {
        Properties connectionProps = new Properties();
        connectionProps.put("username", "sa");
        connectionProps.put("password", password);
        connectionProps.put("url", createUrl());
        connectionProps.put("driverClassName", "org.hsqldb.jdbcDriver");
        return connectionProps;
    }


    /**
     * Starts up the database. This must be called before using any database methods or getting a
     * data source.
     *
     * @throws DBStartupException if an error occurs.
     */
    public void startup() throws DBStartupException {
        if (isRunning()) {
            throw new IllegalStateException("Already running.");
        }


        if (!driverInitialized) {
            initDriver();
        }


        try {
            startupInternal();
            log.info(desc() + " started up successfully.");


        } catch (Exception ex) {
            // This is a local copy so that a failed clear or an empty backup folder only stops
            // this restore attempt. The configured field is left as it is for later startups.
            boolean autoBackupsEnabled = this.autoBackupsEnabled;


            // error loading the database
            // first clear out the faulted database
            try {
                backupFaultedAndClear();


            } catch (Exception e) {


                log.warn("Unable to clear faulty database \"" + desc() + "\", disabling " +
                    "autobackups.", e);


                autoBackupsEnabled = false;
            }


            // now attempt to load from autobackups.
            File[] autoBackups = getAutoBackupFiles(autoBackupDir);
            // With no backups on disk, a restore cannot be tried, so the original startup error is
            // the one thrown.
            if (autoBackups.length < 1) {
                log.warn("Unable to restore from autobackups because none were found.");
                autoBackupsEnabled = false;
            }


            if (!autoBackupsEnabled) {


                log.error("Startup of " + desc() + " failed, autobackups disabled.", ex);
                throw new DBStartupException("Error loading " + desc(), ex);
            } else {


                log.error("Startup of " + desc() + " failed, trying autobackups...", ex);


                // This stays null only when a restore succeeds. If every backup fails, the error
                // from the oldest backup, which was tried last, is thrown.
                DBStartupException toThrow = null;


                // try each autobackup, newest first
                for (int i = 0; i < autoBackups.length; i++) {
                    File file = autoBackups[i];
                    try {
                        restoreFromDBBackup(file);
                        startupInternal();
                        log.info("Autobackup \"" + file.getPath() + "\" loaded sucessfully.");


                        // we've loaded successfully. Clear any previous exception
                        toThrow = null;


                        // break out of the for loop
                        break;
                    } catch (Exception ex2) {
                        toThrow = new DBStartupException(
                            String.format("Error loading " + desc() +
                                " from autobackup %d/%d: \"%s\"", i + 1, autoBackups.length, file.getPath()), ex2);
                        log.error(toThrow.getMessage(), toThrow);
                    }
                }


                if (toThrow != null) {
                    throw toThrow;
                }
            }
        }


        // registration
        if (autoBackupCount > 0) {
            // The task name is desc(), so shutdown() must unregister it with the same owner and
            // name.
            log.info(String.format("Registering autobackup task [owner=%s, name=%s]", AUTO_BACKUP_OWNER, desc()));
            context.getExecutionManager().registerWithInitialDelay(AUTO_BACKUP_OWNER, desc(),
                new AutoBackupDaemon(), getAutoBackupDelay(), TimeUnit.MINUTES, 5);
        }
        // A defragDelay of 0 means no defrag task is registered. shutdown() unregisters this
        // task.
        if (defragDelay > 0) {
            log.info(String.format("Registering defragmentation task [owner=%s, name=%s]", DEFRAG_OWNER, desc()));
            context.getExecutionManager().registerWithInitialDelay(DEFRAG_OWNER, desc(),
                new CheckpointDefragDaemon(), defragDelay, TimeUnit.MINUTES, 1);
        }
    }


    private void backupFaultedAndClear() throws Exception {
        archiveDatabaseTo("faulted", true, faultCount);
    }


    /**
     * Move the current database files to an archive folder.
     *
     * @param folderName the name of the subfolder to move things to
     * @param clear if the original files should be deleted
     * @throws Exception if the files couldn't be moved/deleted
     */
    public void archiveDatabaseTo(String folderName, boolean clear) throws Exception {
        archiveDatabaseTo(folderName, clear, 1);
    }


    private void archiveDatabaseTo(String folderName, boolean clear, int count) throws Exception {
        try {
            GatewayUtils.autoBackupDirectory(dbDir, dbDir, count, folderName, newDBFileFilter());
        } catch (IOException e) {
            log.warn("Error creating archive of " + desc(), e);
        }


        if (clear) {
            forceClearDirectory(dbDir, newDBFileFilter());
        }


    }


    /**
     * Only valid when running. Get the data source for this database instance. This is the
     * main data source that should be used for most database operations.
     *
     * @return the data source.
     */
    public DataSource getDataSource() {
        if (!isRunning()) {
            throw new IllegalStateException("Not running.");
        } else {
            return datasource;
        }
    }


    private void startupInternal() throws Exception {
        // If dbExists() throws and there are no autobackups, the faulted files are archived and
        // cleared. This stays false, so a fresh database is created below.
        boolean dbExists = false;
        try {


            dbExists = dbExists();
        } catch (Exception ex) {


            // If autobackups are available, rethrow so startup() can restore from them.
            File[] autoBackups = getAutoBackupFiles(autoBackupDir);
            // Rethrowing gives control to startup(), which archives the faulted files and restores
            // from a backup rather than creating an empty database.
            if (autoBackups.length > 0) {
                throw ex;
            } else {


                log.warn("... " + desc() + " corrupted, will re-create.", ex);


                // first clear out the faulted database
                try {


                    backupFaultedAndClear();
                } catch (Exception ex2) {


                    // we could not clear the database for some reason, which is bad...
                    // let's not mess with it anymore
                    log.warn("Unable to clear faulted database.", ex2);
                    throw ex2;
                }
            }
        }


        if (!dbExists) {
            log.debug("No " + desc() + ". Creating...");
            createInitialDatabase();
        }


        DataSource datasource = null;
        try {


            // Quiet the HSQLDB persistence logger.
            setHsqlDbLogging(Level.WARN);


            // The raw source is kept separately from the CountingDataSource. Until onConnected and
            // the checkpoint succeed, this.datasource stays null, so isRunning() stays false.
            datasource = context.createDataSource(createConnectionProps());
            onConnected(datasource);
            checkpoint(datasource);


            // Wrap the regular data source with one that increments the count when updates
            // occur.
            this.datasource = new CountingDataSource(datasource);
        } catch (Exception ex) {
            // Unable to connect to the db, try to shutdown
            if (datasource != null) {
                Connection con = null;
                Statement stmt = null;
                try {
                    log.warn("Unable to connect to " + desc() + ", shutting down...");
                    con = datasource.getConnection();
                    stmt = con.createStatement();
                    stmt.executeUpdate("SHUTDOWN IMMEDIATELY");
                } catch (Exception ex2) {
                    log.warn("Unable to execute shutdown after failed connect.", ex2);
                } finally {
                    DBUtilities.close(con, stmt);
                }
            }


            throw ex;
        }
    }


    private void setHsqlDbLogging(Level level) {


        @SuppressWarnings("rawtypes")
        Enumeration loggers = LogManager.getCurrentLoggers();
        while (loggers.hasMoreElements()) {
            Logger logger = (Logger) loggers.nextElement();
            // This matches by name suffix, so it also catches HSQLDB loggers registered under a
            // prefixed name.
            if (logger.getName().endsWith("org.hsqldb.persist.Logger")) {
                logger.setLevel(level);
            }
        }
    }


    /**
     * Only valid when running. Perform a checkpoint on the database.
     */
    public void checkpoint() {
        if (isRunning()) {
            checkpoint(datasource);
        } else {
            throw new IllegalStateException("Cannot checkpoint when database is not connected.");
        }
    }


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


    /**
     * @return <code>true</code> if the database is existing
     * @throws Exception if an error occurs.
     */
    private boolean dbExists() throws Exception {
        log.info("Looking for existing " + desc() + "...");


        File[] files = dbDir.listFiles(newDBFileFilter());
        // When there are no files, the result is false without opening a connection. Opening one
        // would create an empty database.
        if (files.length == 0) {
            log.info("... no files found, will create.");
            return false;
        }


        Properties info = new Properties();
        info.put("username", "sa");
        info.put("password", password);


        // We don't want to create it if it doesn't exist.
        info.put("ifexists", "true");


        Connection con = null;
        try {
            String dbUrl = createUrl();
            con = DriverManager.getConnection(dbUrl, info);
            log.info(con != null ? "... found existing." : "... none found");
            return con != null;
        } finally {
            DBUtilities.close(con);
        }
    }


    private void createInitialDatabase() throws SQLException {
        log.info("Creating new " + desc() + ".");


        boolean success = false;
        Connection con = null;
        Statement stmt = null;
        try {
            // A new database starts with user "sa" and an empty password. The real password is set
            // on the next statement.
            con = DriverManager.getConnection(createUrl(), "sa", "");
            stmt = con.createStatement();
            // Single quotes are doubled so the password stays a valid SQL string literal.
            stmt.execute("SET PASSWORD '" + String.valueOf(password).replace("'", "''") + "'");
            onCreateInitial(stmt);
            success = true;


            // This is set only after onCreateInitial succeeds, so isNewDatabase() is true only
            // when setup has finished.
            newDatabase = true;
        } finally {
            // If creation fails partway, the half-open database is shut down so its files are not
            // left locked.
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
     * Do any initial create operations on a new database. The default is to do nothing.
     *
     * @param stmt the jdbc statement which has access to the underlying database
     * @throws SQLException if an error occurs
     */
    protected void onCreateInitial(Statement stmt) throws SQLException {
    }


    protected void onConnected(DataSource datasource) throws SQLException {
    }


    protected void onShutdown() {
    }


    protected String desc() {
        return "internal database \"" + dbName + "\"";
    }


    public void restoreFromDBBackup(File dbBackupTarball) throws IOException {
        // Existing database files are cleared first so no file is left behind that the tarball
        // does not contain.
        forceClearDirectory(dbDir, newDBFileFilter());


        try {
            DbBackupMain.main(new String[]{"--extract", "--overwrite", dbBackupTarball.getPath(), dbDir.getPath()});
        } catch (TarMalformatException e) {
            throw new IOException(e);
        }
    }


    public File backupDatabase(File targetFolder, String baseFilename) throws IOException {
        Connection c = null;
        File ret;
        try {


            String backupPath = targetFolder.getCanonicalPath();
            String fileName = baseFilename + ".tar.gz";
            if (!backupPath.endsWith(File.separator))
                backupPath += File.separator;
            // Backslashes are doubled before the path is placed in the SQL literal, and the same
            // is done for autobackups. Single quotes are also doubled on the next use.
            backupPath = backupPath.replace("\\", "\\\\");
            backupPath = backupPath + fileName;
            ret = GatewayUtils.getSubFile(targetFolder, fileName);


            c = getDataSource().getConnection();
            // A defrag checkpoint runs before the backup, so the archive holds a compacted file
            // set.
            AbstractDBInterface.runUpdateQuery(c, "CHECKPOINT DEFRAG");
            AbstractDBInterface.runUpdateQuery(c, "BACKUP DATABASE TO '" + backupPath.replace("'", "''") + "' BLOCKING");
        } catch (Exception e) {
            throw new IOException("Error creating backup.", e);
        } finally {
            DBUtilities.close(c);
        }


        return ret;
    }


    private FileFilter newDBFileFilter() {
        return new FileFilter() {
            public boolean accept(File f) {
                String name = f.getName();
                // This matches only regular files whose names start with dbName. It skips ".old"
                // files and renamed ".remN" leftovers, so the directory branches in
                // getDatabaseSize never match.
                return f.isFile() && name.startsWith(dbName) && !name.endsWith(".old") &&
                        !name.contains(".rem");
            }
        };
    }


    /**
     * @return true if this database is running
     */
    public boolean isRunning() {
        return datasource != null;
    }


    /**
     * @return True if this database was created during startup.
     */
    public boolean isNewDatabase() {
        return newDatabase;
    }


    /**
     * @see {@link #shutdown(boolean)}. Defaults compact to true;
     */
    public void shutdown() {
        shutdown(true);
    }


    /**
     * Get the total size in bytes of the database files in the database directory.
     *
     * @return the total size of the database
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
     * Only valid when running. Shutdown the database. This is not done by closing the data
     * sources, but by issuing a SHUTDOWN statement. Unless the system property
     * 'ignition.hsql.fullshutdown' is "true", the shutdown uses COMPACT or IMMEDIATELY.
     *
     * @param compact If true, shutdown with the compact option.
     */
    public void shutdown(boolean compact) {
        if (!isRunning()) {
            throw new IllegalStateException("Cannot shutdown, " + desc() + " is not running.");
        }


        long start = System.currentTimeMillis();


        log.info(desc() + " shutting down...");


        if (autoBackupCount > 0) {
            // The owner and name must match the registration in startup(). The check on
            // autoBackupCount mirrors the condition used when registering.
            context.getExecutionManager().unRegister(AUTO_BACKUP_OWNER, desc());
        }
        if (defragDelay > 0) {
            context.getExecutionManager().unRegister(DEFRAG_OWNER, desc());
        }


        Connection con = null;
        Statement stmt = null;
        try {
            // This uses the delegate, so shutdown does not add to the update count.
            con = datasource.getDelegateDatasource().getConnection();
            stmt = con.createStatement();


            String shutdownCommand = "SHUTDOWN";


            if ("true".equals(System.getProperty("ignition.hsql.fullshutdown"))) {
                log.warn("IMPORTANT: Environment variable 'ignition.hsql.fullshutdown' is enabled. " +
                        "The database will perform a full shutdown.");
            } else {
                // When the full-shutdown property is set, plain SHUTDOWN is used and the compact
                // flag is ignored.
                shutdownCommand = shutdownCommand + (compact ? " COMPACT" : " IMMEDIATELY");
            }


            stmt.execute(shutdownCommand);
        } catch (SQLException ex) {
            log.warn("Exception occurred while shutting down " + desc(), ex);
        } finally {
            DBUtilities.close(con, stmt);


            // Do any other shutdown-related activities
            this.onShutdown();
            datasource = null;
        }


        log.info(desc() + " shut down in " + (System.currentTimeMillis() - start) + "ms");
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


    /**
     * Set the number of archives to create in an attempt to restore a corrupt database. Defaults
     * to 2. Only valid when not running.
     *
     * @param faultCount the max number of corrupt databases to archive
     */
    public void setFaultCount(int faultCount) {
        this.faultCount = faultCount;
    }


    public int getAutoBackupCount() {
        return autoBackupCount;
    }


    /**
     * Set the number of auto-backup archives to keep. Defaults to 5. Only valid when not running.
     *
     * @param autoBackupCount the max number of autobackups to save
     */
    public void setAutoBackupCount(int autoBackupCount) {
        this.autoBackupCount = autoBackupCount;
    }


    public boolean isAutoBackupsEnabled() {
        return autoBackupsEnabled;
    }


    /**
     * Sets if auto backups are enabled. Defaults to true. Only valid when not running.
     *
     * @param autoBackupsEnabled <code>true</code> to enable autobackups (if count > 0).
     */
    public void setAutoBackupsEnabled(boolean autoBackupsEnabled) {
        this.autoBackupsEnabled = autoBackupsEnabled;
    }


    public int getAutoBackupDelay() {
        return autoBackupDelay;
    }


    /**
     * Set the number of minutes before the autobackup daemon first runs. Minimum value is 1.
     * Defaults to 2. Only valid when not running.
     *
     * @param autoBackupDelay The minutes to wait before the first backup runs.
     */
    public void setAutoBackupDelay(int autoBackupDelay) {
        // The value is clamped to at least 1, so a value of 0 or less means a 1 minute first
        // delay.
        this.autoBackupDelay = Math.max(1, autoBackupDelay);
    }


    /**
     * Set the number of minutes between executing defragment operations on the database. A value
     * of 0 disables defragmentation. Defaults to 0.
     *
     * @param defragDelayMin the minutes between defragmentation operations
     */
    public void setDefragDelay(int defragDelayMin) {
        this.defragDelay = Math.max(0, defragDelayMin);
    }


    @Override
    public InternalDBFlavor getFlavor() {
        return InternalDBFlavor.HSQL;
    }


    @Override
    public SDriver getDriver() {
        return new HsqlDbDriver();
    }


    @Override
    public Table createTable() {
        return new HsqlTable();
    }


    /**
     * This is a periodic task that backs up the database only when the update count has grown
     * since the last successful backup. It then prunes the backups to autoBackupCount, newest
     * first.
     */
    private class AutoBackupDaemon implements Runnable {
        String autoBackupDirPath;
        long lastUpdate = 0;


        AutoBackupDaemon() {
            // Initialize the autobackup directory.
            if (!autoBackupDir.exists()) {
                autoBackupDir.mkdir();
            }


            try {
                autoBackupDirPath = autoBackupDir.getCanonicalPath();
            } catch (IOException ex) {


                log.warn("Cannot get cannotical path for auto backup dir.", ex);
                autoBackupDirPath = autoBackupDir.getPath();
            }


            // force ending back slash
            if (!autoBackupDirPath.endsWith(File.separator)) {
                autoBackupDirPath += File.separator;
            }


            // double that dang back slash..
            autoBackupDirPath = autoBackupDirPath.replace("\\", "\\\\");
        }


        public void run() {
            if (!isRunning()) {
                log.warn(desc() + " is shutdown, but autobackup daemon is still running.");
                return;
            }


            // Backups are skipped while the gateway is not in the RUNNING state, and they resume
            // on a later run.
            if (context.getState() != ContextState.RUNNING) {
                return;
            }


            long updateCount = datasource.getUpdateCount();
            if (updateCount > lastUpdate) {


                // Create the auto backup file name
                Date now = new Date();
                String backupPath = autoBackupDirPath + "db_" + _autobackupDateFormat.format(now) + ".tar.gz";


                Connection con = null;
                Statement stmt = null;
                try {
                    long start = System.currentTimeMillis();


                    log.info("Creating auto-backup of " + desc() + "...");
                    // This uses the delegate data source so that the backup itself does not raise
                    // the update count and cause another backup on the next run.
                    con = datasource.getDelegateDatasource().getConnection();
                    stmt = con.createStatement();
                    stmt.executeUpdate("BACKUP DATABASE TO '" + backupPath + "' BLOCKING");
                    // This advances only on success, so a failed backup is retried on the next
                    // run.
                    lastUpdate = updateCount;


                    log.info("Created auto-backup of " + desc() + " in "
                            + FormatUtil.formatDurationSince(start));
                } catch (SQLException ex) {


                    log.error("Cannot create autobackup for " + desc() + ".", ex);
                } finally {
                    DBUtilities.close(con, stmt);
                }


                // maintain a count of archives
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


    private class CheckpointDefragDaemon implements Runnable {
        /**
         * The connection and statement are fields, so this instance must not run on two threads at
         * once.
         */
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
}
