/*
 * Runs periodic data-only gateway backups into a configured folder on a cron-style schedule, then
 * deletes the oldest backup files. startup stores the context, subscribes to system-properties
 * updates and calls reschedule. reschedule drops any existing task and, if backups are enabled and
 * the path and pattern check out, registers this object with the execution manager. Each scheduled
 * run backs up only on a running master gateway and then prunes old files. shutdown unregisters
 * the task and clears the context.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.servlets.BackupServlet;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages taking scheduled backups at times defined by a cron-style pattern.
 */
public class ScheduledBackupManager implements Runnable {
    /** Object used to make start/stop of the task thread-safe */
    private final Object scheduleLock = new Object();

    /**
     * This holds the id returned by the execution manager's schedule call. A non-null value means
     * a task is registered, and unregister sets it back to null.
     */
    private String taskId;
    SRContext context;
    File destination;
    String pattern;
    /**
     * This is the number of newest backup files that pruning keeps.
     */
    int retention;
    Logger log = Logger.getLogger(getClass());

    /**
     * The listener is added before the first reschedule so later property edits reschedule again.
     * Errors from either step are logged, not rethrown.
     */
    public void startup(SRContext context) {
        this.context = context;
        log.debug("Scheduled backup manager starting up.");

        try {
            SystemPropertiesRecord.META.addRecordListener(sysPropsListener);
            reschedule(context.getSystemProperties());
        } catch (Exception e) {
            log.error("Error starting scheduled backup manager.", e);
        }
    }

    /**
     * Every call unregisters first, so disabling backups or saving a bad setting stops the old
     * schedule. Each failed check returns with no task registered, and backups stay off until the
     * next properties update.
     */
    private void reschedule(SystemPropertiesRecord props) {
        synchronized (scheduleLock) {
            // First, unregister if the task is already scheduled
            if (scheduled()) {
                unregister();
            }

            // Second, check if the properties allow the job to be rescheduled again
            boolean enabled = props.getBoolean(SystemPropertiesRecord.ScheduledBackupsEnabled);

            if (enabled) {
                String path = props.getString(SystemPropertiesRecord.ScheduledBackupPath);
                String times = props.getString(SystemPropertiesRecord.ScheduledBackupTimes);
                // Non-positive counts are clamped, for example a configured 0 becomes 1, so
                // pruning never removes every backup.
                retention = Math.max(1, props.getInt(SystemPropertiesRecord.ScheduledBackupRetentionCount));

                if (StringUtils.isBlank(path)) {
                    log.error(
                            "Scheduled backups are enabled, but the target path has not been specified. " +
                            "Please check the settings.");

                    return;
                }

                destination = new File(path);

                if (destination.exists() && !destination.isDirectory()) {
                    log.error(String.format("Scheduled backups config error: \"%s\" exists but is not a folder.", path));
                    return;
                }

                // mkdirs also creates missing parent folders.
                if (!destination.exists() && !destination.mkdirs()) {
                    log.error(String.format("Scheduled backups config error: unable to create directory \"%s\".", path));
                    return;
                }

                if (StringUtils.isBlank(times)) {
                    log.error("Scheduled backups config error: No backup times specified.");
                    return;
                }

                // The pattern must be valid cron4j syntax, for example "0 2 * * *" for 02:00 every
                // day.
                if (!SchedulingPattern.validate(times)) {
                    log.error(String.format("Scheduled backups config error: Schedule pattern \"%s\" is invalid.", times));
                    return;
                }

                // The pattern is stored only after validation, because register reads it from this
                // field.
                pattern = times;
                register();
            }
        }
    }

    private boolean scheduled() {
        return taskId != null;
    }

    /**
     * This check runs on every execution rather than only at scheduling time. A node that is not
     * acting as master keeps its schedule but skips the backup. Copying context to a local keeps
     * all the checks on one object if shutdown clears the field meanwhile.
     */
    private boolean valid() {
        final GatewayContext context = this.context;

        // Only back up on a running gateway that currently acts as master
        return context != null &&
                context.getExecutionManager() != null &&
                context.getState() == ContextState.RUNNING &&
                context.getRedundancyManager().getCurrentState().getRole().actsAsMaster();
    }

    /**
     * If createBackup throws, pruning is skipped, so old files are removed only after a successful
     * backup. Exceptions are logged rather than passed to the scheduler.
     */
    public void run() {
        try {
            if (valid()) {
                createBackup(destination);
                log.info("Created scheduled backup successfully.");

                int removed = removeOldBackups(destination);

                if (removed > 0) {
                    log.info("Removed " + removed + " old autobackup(s).");
                }
            }
        } catch (Exception ex) {
            log.error("Error while executing scheduled backup.", ex);
        }
    }

    private void createBackup(File destination) throws Exception {

        FileOutputStream os = null;
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMdd-HHmm");
            // The minute-resolution timestamp is passed as an argument to the bundle's filename
            // pattern.
            String backupName = BundleUtil.get().getString("PartialBackupFilename", df.format(new Date()));
            log.debug(String.format("Creating scheduled backup file \"%s\" in directory \"%s\"", backupName, destination.getPath()));
            File backupFile = new File(destination, backupName);
            os = new FileOutputStream(backupFile);
            BackupServlet.generateBackup(context, os, BackupRestoreDelegate.BackupType.DATA_ONLY);
        } finally {
            // The stream is closed even when generateBackup throws, and close errors are
            // suppressed.
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Only regular files with the system-backup extension count, matched without regard to case.
     * They are sorted oldest-first by modification time, and the first files.length minus
     * retention are deleted. For example, 7 files with retention 5 deletes indices 0 and 1. The
     * return value counts only successful deletions, and failed deletions are logged.
     */
    private int removeOldBackups(File dir) throws IOException {

        File[] files = dir.listFiles(new FileFilter() {

            public boolean accept(File f) {
                String sysBackupExt = BundleUtil.get().getString("Extensions.SystemBackup").toLowerCase();
                return f.isFile() && f.getName().toLowerCase().endsWith("." + sysBackupExt);
            }
        });

        if (files.length > retention) {
            Arrays.sort(files, new Comparator<File>() {

                public int compare(File o1, File o2) {
                    return new Long(o1.lastModified()).compareTo(o2.lastModified());
                }
            });

            int deleted = 0;
            for (int i = 0; i < files.length - retention; i++) {
                if (files[i].delete()) {
                    deleted++;
                    log.debug("Deleted old scheduled backup file: " + files[i].getPath());
                } else {
                    log.warn("Unable to delete old scheduled backup file: " + files[i].getPath());
                }
            }
            return deleted;
        } else {
            return 0;
        }
    }

    /**
     * The scheduled() guard prevents registering twice. This object is the Runnable, so each cron
     * match calls run.
     */
    private void register() {
        synchronized (scheduleLock) {
            if (!scheduled() && context != null && context.getExecutionManager() != null) {
                log.info("Registered scheduled backups for cron schedule: " + pattern);
                taskId = context.getExecutionManager().schedule("scheduled backups", this, pattern);
            }
        }
    }

    /**
     * If no task is registered, this does nothing.
     */
    private void unregister() {
        synchronized (scheduleLock) {
            if (scheduled() && context != null && context.getExecutionManager() != null) {
                log.debug("Un-scheduling scheduled backup manager.");
                context.getExecutionManager().unSchedule(taskId);
                taskId = null;
            }
        }
    }

    public void shutdown() {
        if (context != null) {
            log.debug("Scheduled backup manager shutting down.");
            // unregister runs before context is cleared because it needs the execution manager.
            unregister();
            context = null;
        }
    }

    /**
     * Only updates trigger rescheduling, using the updated record's values. Add and delete
     * notifications are ignored.
     */
    private IRecordListener<SystemPropertiesRecord> sysPropsListener = new IRecordListener<SystemPropertiesRecord>() {

        public void recordAdded(SystemPropertiesRecord record) {
        }

        public void recordUpdated(SystemPropertiesRecord record) {
            log.debug("Received record update notification for system properties record.");
            reschedule(record);
        }

        public void recordDeleted(KeyValue key) {
        }
    };
}
