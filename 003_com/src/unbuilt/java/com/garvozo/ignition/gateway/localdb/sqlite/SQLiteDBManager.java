/*
 * Runs an SQLite internal database kept as the file dbName inside dbDir. startup loads the JDBC
 * driver, then opens or creates the database and wraps a single-connection data source in a
 * CountingDataSource. That field being non-null is what makes the manager running. If startup
 * fails, the faulty files are saved and cleared, and autobackups are tried newest first. While
 * running, an AutoBackupDaemon writes timestamped backups only when the update count has grown,
 * then prunes to autoBackupCount. shutdown unregisters the daemon and drops the data source.
 */
package com.garvozo.ignition.gateway.localdb.sqlite;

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
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.sqlite.SQLiteDataSource;

import fenmevik.sessionjdbc.SDriver;

public class SQLiteDBManager implements DBManager {

    /**
     * Loaded reflectively by initDriver so the driver can serve jdbc:sqlite: URLs through
     * DriverManager.
     */
    public static final String DRIVER_CLASS = "org.sqlite.JDBC";

    private static final String     AUTO_BACKUP_OWNER = "Internal DB Autobackup";
    private static final String     DEFRAG_OWNER      = "Internal DB Defrag";
    private static final String     VACUUM            = "VACUUM";
    private static final String     CONFIG_IDB        = "config.idb";
    /**
     * Matches only names built by AutoBackupDaemon, so other files in the backup directory are
     * never listed, restored or pruned.
     */
    private static final Pattern    _autobackupPattern       = Pattern.compile("configdb_\\d{8}_\\d{6}\\.idb");
    /**
     * Static, so one successful initDriver on any instance lets later startups skip loading the
     * driver.
     */
    private static boolean          driverInitialized        = false;
    /**
     * Fixed-width digit fields make name order match time order, which getAutoBackupFiles relies
     * on when sorting.
     */
    private static SimpleDateFormat _autobackupDateFormat    = new SimpleDateFormat("yyyyMMdd_HHmmss");

    protected GatewayContext        context;
    protected File                  dbDir;
    protected File                  autoBackupDir;
    protected String                dbName;


    /**
     * Passed to GatewayUtils.autoBackupDirectory when copying a faulty database aside before it is
     * cleared.
     */
    protected int                   faultCount        = 2;
    /**
     * Number of backups left after each daemon run; zero or less also keeps the daemon from being
     * registered in startup or unregistered in shutdown.
     */
    protected int                   autoBackupCount   = 5;
    /**
     * Initial delay in minutes for the autobackup task; setAutoBackupDelay never lets it drop
     * below 1.
     */
    protected int                   autoBackupDelay  = 2;
    protected int                   defragDelay      = 0;


    /**
     * When false, a failed startup throws at once instead of trying to restore from autobackups.
     */
    protected boolean               autoBackupsEnabled = true;

    protected CountingDataSource    datasource;
    /**
     * Set only when createInitialDatabase finishes creating the schema.
     */
    protected boolean               newDatabase       = false;
    protected LoggerEx              log               = LoggerEx.newBuilder().build("Platform.InternalDatabase");

    /**
     * Creates dbDir when missing and throws IllegalArgumentException if that fails or the path is
     * not a directory; the autobackup subdirectory is only resolved here and is created later by
     * the daemon.
     */
    public SQLiteDBManager(GatewayContext context, File dbDir, String dbName) {
        this.context = context;
        this.dbDir = dbDir;
        this.dbName = dbName;
        this.autoBackupDir = GatewayUtils.getSubDir(dbDir, "autobackup");

        if (!dbDir.exists()) {
            boolean created = dbDir.mkdirs();
            if (!created) {
                throw new IllegalArgumentException("Database home directory \"" + dbDir.getPath() + "\" doesn't exist and could not be created.");
            }
        }

        if (!dbDir.isDirectory()) {
            throw new IllegalArgumentException("Database home directory \"" + dbDir.getPath() + "\" is not a directory.");
        }
    }

    /**
     * Returns backups newest first. The names differ only in their fixed-width timestamp, so a
     * reversed case-insensitive name comparison gives reverse time order. A missing directory
     * yields an empty array.
     */
    private static File[] getAutoBackupFiles(File autoBackupDir) {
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
                return o2.getName().compareToIgnoreCase(o1.getName());
            }
        });
        return files;
    }

    /**
     * Deletes each entry the filter accepts and renames any that cannot be deleted, so the renamed
     * files drop out of the database filter. renameIter carries across files, so each rename
     * starts at the last suffix number that worked.
     */
    private static void forceClearDirectory(File dir, FileFilter filter) throws IOException {
        final File[] files = dir.listFiles(filter);
        int renameIter = 1;
        if (files != null) {
            for (File f : files) {
                boolean success = f.isDirectory() ? FileUtils.deleteQuietly(f) : f.delete();
                if (!success) {
                    renameIter = forceClearRename(f, renameIter);
                }
            }
        }
    }

    /**
     * Tries the suffix .rem followed by iteration, counting up while that name is taken; for
     * example, if x.rem1 exists it tries x.rem2. It throws IOException when the rename itself
     * fails.
     */
    private static int forceClearRename(File f, int iteration) throws IOException {
        File dest = new File(f.getParentFile(), f.getName() + ".rem" + iteration);
        if (dest.exists()) {
            return forceClearRename(f, iteration + 1);
        } else if (!f.renameTo(dest)) {
            throw new IOException("Unable to delete or rename file: " + f.getPath());
        }
        return iteration;
    }

    public void initDriver() throws DBStartupException {
        try {
            Class.forName(DRIVER_CLASS).newInstance();
            driverInitialized = true;
        } catch (Exception e) {
            throw new DBStartupException("Unable to load SQLite JDBC Driver.", e);
        }
    }

    /**
     * For example, with a / separator, dbDir data/db and dbName config.idb give
     * jdbc:sqlite:data/db/config.idb; the separator is added only when the path lacks one.
     */
    private String createUrl() {
        String dbDirPath = dbDir.getPath();
        if (!dbDirPath.endsWith(File.separator)) {
            dbDirPath += File.separator;
        }
        return "jdbc:sqlite:" + dbDirPath + dbName;
    }

    /**
     * Throws IllegalStateException if already running; on any failure the manager stays not
     * running and a DBStartupException is thrown.
     */
    public void startup() throws DBStartupException {
        if (isRunning()) {
            throw new IllegalStateException("Already running.");
        }

        if (!driverInitialized)
            initDriver();

        try {
            startupInternal();
            log.info(desc() + " started up successfully.");
        } catch (Exception ex) {
            /**
             * Startup failed. We will attempt to restore from an autobackup if it is enabled and there are any.
             */

            boolean autoBackupsEnabled = this.autoBackupsEnabled;

            /**
             * Attempt to clear out a possibly faulty database.
             */
            try {
                // A local copy of the flag is used, so a failed clear or an empty backup list
                // stops restoration for this attempt without changing the configured setting.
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

            // Holds the error from the latest failed backup and is reset on success, so only the
            // last attempt decides whether startup fails.
            DBStartupException toThrow = null;
            for (int i = 0; i < autoBackups.length; i++) {
                File file = autoBackups[i];
                try {
                    // The manager is not running here, so restoreFromDBBackup moves the backup
                    // file into place; a tried backup leaves the backup directory.
                    restoreFromDBBackup(file);
                    startupInternal();

                    /**
                     * Success!
                     */
                    log.info("Autobackup \"" + file.getPath() + "\" loaded sucessfully.");
                    toThrow = null;
                    break;
                } catch (Exception ex2) {
                    toThrow = new DBStartupException(String.format("Error loading " + desc() + " from autobackup %d/%d: \"%s\"", i + 1, autoBackups.length,
                            file.getPath()), ex2);
                    log.error(toThrow.getMessage(), toThrow);
                }
            }

            if (toThrow != null)
                throw toThrow;

        }

        /**
         * We successfully started up.  Now register our daemons.
         */

        if (autoBackupCount > 0) {
            // Reached only after a direct or restored start has succeeded, since every failure
            // path above throws.
            log.info(String.format("Registering autobackup task [owner=%s, name=%s]", AUTO_BACKUP_OWNER, desc()));
            context.getExecutionManager().registerWithInitialDelay(AUTO_BACKUP_OWNER, desc(), new AutoBackupDaemon(), getAutoBackupDelay(), TimeUnit.MINUTES,
                    5);
        }
    }

    /**
     * Copies the current database files aside as faulted, then deletes them; a failed copy is only
     * logged so clearing still runs, while a failed clear propagates.
     */
    private void backupFaultedAndClear() throws Exception {
        try {
            GatewayUtils.autoBackupDirectory(dbDir, dbDir, faultCount, "faulted", newDBFileFilter());
        } catch (IOException e) {
            //	No fault backup. :(
            log.warn("Error creating fault backup of " + desc(), e);
        }
        forceClearDirectory(dbDir, newDBFileFilter());
    }

    public DataSource getDataSource() {
        if (!isRunning()) {
            throw new IllegalStateException("Not running.");
        }

        return datasource;
    }

    /**
     * If probing throws while autobackups exist, the error goes up so startup can restore one;
     * with none, the files are saved and cleared, and because dbExists stays false, a fresh
     * database is created.
     */
    private void startupInternal() throws Exception {
        boolean dbExists = false;

        try {
            dbExists = dbExists();
        } catch (Exception ex) {
            if (getAutoBackupFiles(autoBackupDir).length > 0) {
                throw ex;
            }
            log.warn("... " + desc() + " corrupted, will re-create.", ex);
            try {
                backupFaultedAndClear();
            } catch (Exception ex2) {
                log.warn("Unable to clear faulted database.", ex2);
                throw ex2;
            }
        }

        if (!dbExists) {
            log.debug("No " + desc() + ". Creating...");
            createInitialDatabase();
        }

        DataSource datasource = null;
        try {
            // wrap in SingleConnectionDatasource
        	SQLiteDataSource slds = new SQLiteDataSource();
        	slds.setUrl(createUrl());
            // The counting wrapper is assigned only after onConnected succeeds, so isRunning turns
            // true only once the connection is usable.
            datasource = new SingleConnectionDatasource(slds);
        	onConnected(datasource);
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

    /**
     * No files matching the database filter means no database; otherwise a connection is opened to
     * confirm it can be reached, and a connect failure throws to startupInternal.
     */
    private boolean dbExists() throws Exception {
        log.info("Looking for existing " + desc() + "...");
        File[] files = dbDir.listFiles(newDBFileFilter());

        if (files.length == 0) {
            log.info("... no files found, will create.");
            return false;
        }

        Connection con = null;
        try {
            String dbUrl = createUrl();
            con = DriverManager.getConnection(dbUrl, new Properties());
            log.info(con != null ? "... found existing." : "... none found");
            return con != null;
        } finally {
            DBUtilities.close(con);
        }
    }

    /**
     * Opening a connection to the URL lets the SQLite driver create the file, and onCreateInitial
     * then builds the schema; errors propagate after the connection and statement are closed.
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
            newDatabase = true;

        } finally {
            if (!success) {
                if (con != null && stmt != null) {
                	log.warn("Unable to create new " + desc() + ", shutting down...");
                }
            }

            DBUtilities.close(con, stmt);
        }
    }

    /**
     * Subclasses overriding this must still create the SEQUENCES table, because
     * SQLiteDriver.generateKeySequence reads from it.
     */
    protected void onCreateInitial(Statement stmt) throws SQLException {
        //  Always create the sequences table.
        stmt.executeUpdate(String.format("CREATE TABLE %s (%s TEXT NOT NULL, %s INTEGER NOT NULL, %s TEXT, PRIMARY KEY (%s))",
                SQLiteDriver.SequenceTable.TABLE_NAME,
                SQLiteDriver.SequenceTable.COL_NAME,
                SQLiteDriver.SequenceTable.COL_VALUE,
                SQLiteDriver.SequenceTable.COL_SRC_TABLE,
                SQLiteDriver.SequenceTable.COL_NAME));
    }

    /**
     * Hook that runs before the manager counts as running; an exception here aborts startup.
     */
    protected void onConnected(DataSource datasource) throws SQLException {
    }

    /**
     * Hook that runs during shutdown before the data source is dropped.
     */
    protected void onShutdown() {
    }

    protected String desc() {
        return "internal database \"" + dbName + "\"";
    }

    /**
     * When running, the live connection runs SQLite's restore from command with backslashes in the
     * path doubled. When stopped, the existing file is deleted and the backup is moved, not
     * copied, into its place. Either failure becomes IOException.
     */
    public void restoreFromDBBackup(File dbFile) throws IOException {
        if (isRunning()) {
            log.info("Starting online internal database restoration");
            Connection c = null;
            try {
                c = getDataSource().getConnection();
                String backupPath = dbFile.getCanonicalPath();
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
            if (target.exists()) {
                log.info("Deleting existing database...");
                if (!target.delete())
                    throw new IOException("Unable to delete existing file.");

            }
            try {
                Files.move(dbFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                throw new IOException(String.format("Unable to move file '%s' to '%s'. ", dbFile.getCanonicalPath(), target.getCanonicalPath()), e);
            }
        }
    }

    /**
     * Create a database backup file in the given directory with an .idb extension.
     */
    public File backupDatabase(File targetFolder, String baseFilename) throws IOException {
        // Requires a running manager, since getDataSource throws otherwise, and that error is
        // wrapped in IOException. The connection is closed before vacuuming, which opens its own
        // connection to the new file. closed keeps the finally block from closing the connection
        // twice.
        boolean closed = false;
        File ret;
        Connection c = null;

        try {
            String backupPath = targetFolder.getCanonicalPath();
            String fileName = baseFilename + "_sqlite.idb";
            if (!backupPath.endsWith(File.separator)) {
                backupPath += File.separator;
            }
            backupPath = backupPath.replace("\\", "\\\\");
            backupPath = backupPath + fileName;
            
            ret = GatewayUtils.getSubFile(targetFolder, fileName);
            c = getDataSource().getConnection();
            AbstractDBInterface.runUpdateQuery(c, "backup to '" + backupPath + "'");
            DBUtilities.close(c);
            closed = true;
            
            vacuumDBFile(backupPath);
        } catch (Exception e) {
            throw new IOException("Error creating backup.", e);
        } finally {
            if (!closed)
                DBUtilities.close(c);
        }
        
        return ret;
    }
    
    /**
     * Compact a database file. This is similar to a defrag, it will rebuild
     * the database in order to reclaim unused space.
     * @param dbFilePath The full path of the sqlite database file to vacuum
     */
    private void vacuumDBFile(String dbFilePath){
    	// Compact backup .idb file
		SQLiteDataSource slds = new SQLiteDataSource();
		// Uses its own connection straight to the file rather than the managed data source; errors
		// are logged and swallowed, so a backup that cannot be compacted is still returned.
		slds.setUrl("jdbc:sqlite:" + dbFilePath);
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
				} catch (SQLException ignored) {
				}
			}
		}    	
    }

    
    /**
     * Accepts regular files whose names start with dbName, rejecting .old files and anything
     * renamed with .rem by forceClearRename.
     */
    private FileFilter newDBFileFilter() {
        return new FileFilter() {
            public boolean accept(File f) {
                String name = f.getName();
                return f.isFile() && name.startsWith(dbName)
                        && !name.endsWith(".old") && !name.contains(".rem");
            }
        };
    }

    public boolean isRunning() {
        return datasource != null;
    }

    public boolean isNewDatabase() {
        return newDatabase;
    }

    public void shutdown() {
    	this.shutdown(true);
    }
    
    /**
     * Sums the lengths of every entry the database filter accepts; with no matches the result is
     * 0.
     */
    public long getDatabaseSize() {
    	File[] files = dbDir.listFiles(newDBFileFilter());
    	long size = 0L;
    	for (File f: files) {
    		if (f.isFile()) 
    			size += f.length();
    		else if (f.isDirectory())
    			size += FileUtils.sizeOfDirectory(f);
    	}
    	
    	return size;
    }
    
    /**
     * Throws IllegalStateException when not running. The daemon is unregistered under the same
     * autoBackupCount condition used to register it, and clearing datasource last makes isRunning
     * false.
     */
    public void shutdown(boolean compact) {
        if (!isRunning()) {
            throw new IllegalStateException("Cannot shutdown, " + desc() + " is not running.");
        }

        long start = System.currentTimeMillis();
        log.info(desc() + " shutting down...");
        if (autoBackupCount > 0) {
            context.getExecutionManager().unRegister(AUTO_BACKUP_OWNER, desc());
        }
        onShutdown();

       datasource = null;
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
        // Values below 1 are raised to 1; for example, 0 becomes 1 minute.
        this.autoBackupDelay = Math.max(1, autoBackupDelay);
    }

    public void setDefragDelay(int defragDelayMin) {
        // Negative values become 0.
        this.defragDelay = Math.max(0, defragDelayMin);
    }

    private class AutoBackupDaemon implements Runnable {

        String autoBackupDirPath;
        long lastUpdate = 0;

        /**
         * Creates the directory if needed and prepares its path once, with a trailing separator
         * and doubled backslashes, ready to prefix file names in the backup SQL.
         */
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
            if (!autoBackupDirPath.endsWith(File.separator)) {
                autoBackupDirPath += File.separator;
            }
            autoBackupDirPath = autoBackupDirPath.replace("\\", "\\\\");
        }

        /**
         * Skips work when the manager is stopped or the gateway context is not RUNNING. lastUpdate
         * advances only after a successful backup, so a failed run is retried on the next tick if
         * the count is still higher.
         */
        public void run() {
            if (!isRunning()) {
                log.warn(desc() + " is shutdown, but autobackup daemon is still running.");
                return;
            }

            if (context.getState() != ContextState.RUNNING) {
                return;
            }

            long updateCount = datasource.getUpdateCount();

            if (updateCount > lastUpdate) {
                Date now = new Date();

                String backupPath = autoBackupDirPath + "configdb_" + _autobackupDateFormat.format(now) + ".idb";

                Connection con = null;
                Statement stmt = null;
                try {
                    long start = System.currentTimeMillis();
                    log.info("Creating auto-backup of " + desc() + "...");
                    con = datasource.getDelegateDatasource().getConnection();
                    stmt = con.createStatement();
                    stmt.executeUpdate("backup to '" + backupPath + "'");
                    vacuumDBFile(backupPath);
                    lastUpdate = updateCount;
                    log.info("Created auto-backup of " + desc() + " in " + FormatUtil.formatDurationSince(start));
                } catch (SQLException ex) {
                	log.error("Cannot create autobackup for " + desc() + ".", ex);
                } finally {
                    DBUtilities.close(con, stmt);
                }

                // Files are sorted newest first, so indices from autoBackupCount onward are the
                // oldest; with 5 kept and 7 present, entries 5 and 6 are deleted. Pruning runs
                // even when this backup failed.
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

	@Override
	public InternalDBFlavor getFlavor() {
		return InternalDBFlavor.SQLITE;
	}

	@Override
	public SDriver getDriver() {
		// Each call returns a new driver, but all of them share SequenceTable's static lock.
		return new SQLiteDriver();
	}
	
	@Override
	public Table createTable() {
		return new SQLiteTable();
	}

}
