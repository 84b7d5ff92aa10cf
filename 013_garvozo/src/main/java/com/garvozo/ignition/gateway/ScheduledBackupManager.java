/*
 * Runs gateway backups on a cron schedule taken from the system properties. startup keeps the
 * gateway and registers a property listener, so each change, and the current values once at
 * startup, go through reschedule. reschedule, holding scheduleLock, drops any registered task,
 * checks the path, times, retention and filename settings, and registers this object with the
 * execution manager. Each scheduled run writes a backup file into the destination folder when the
 * gateway is running and acts as master, then deletes the oldest backup files beyond the retention
 * count. shutdown unregisters the task and clears the context.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.SecurePathUtils;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;

import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Manages scheduled backups.
 */
public class ScheduledBackupManager implements Runnable {
  /**
   * Serialises reschedule, register and unregister so a property update and shutdown cannot change
   * taskId at the same time; the nested synchronized blocks are fine because Java monitors are
   * reentrant.
   */
  private final Object scheduleLock = new Object();

  /**
   * Id returned by the execution manager's schedule call; scheduled() treats any non-null value as
   * a registered task.
   */
  private String taskId;

  IgnitionGateway context;

  /**
   * destination, pattern, retention and filePattern are set by reschedule and read by run on the
   * scheduler's thread.
   */
  File destination;

  String pattern;

  int retention;

  String filePattern;

  Logger log = Logger.getLogger(getClass());

  public void startup(IgnitionGateway context) {
    this.context = context;

    log.debug("Scheduled backup manager starting up.");

    try {
      // Each properties update reschedules, so changed settings apply without a restart.
      context.getSystemPropertiesManager().addSystemPropsListener((gatewayProps) -> {
        log.debug("Received update notification for system properties.");
        reschedule(gatewayProps);
      });

      // Applies the values current at startup as well as later updates.
      reschedule(context.getSystemPropertiesManager().getPropertyValues());
    } catch (Exception e) {
      // Failures are logged and not rethrown, so startup always returns normally.
      log.error("Error starting scheduled backup manager.", e);
    }
  }

  private void reschedule(SystemPropertiesManager.PropertyMap settings) {
    synchronized (scheduleLock) {
      // Unregistering first means every early return below leaves no task running with outdated
      // settings.
      if (scheduled()) {
        unregister();
      }

      final boolean enabled = settings.get(GatewaySystemProperties.ScheduledBackupsEnabled);

      if (enabled) {
        String path = settings.get(GatewaySystemProperties.ScheduledBackupPath);
        String times = settings.get(GatewaySystemProperties.ScheduledBackupTimes);
        // Clamped to at least 1, e.g. a setting of 0 or -3 gives 1, so pruning always keeps at
        // least one backup.
        retention = Math.max(1, settings.get(GatewaySystemProperties.ScheduledBackupRetentionCount));
        filePattern = settings.get(GatewaySystemProperties.ScheduledBackupFilename);

        if (StringUtils.isBlank(path)) {
          log.error("Scheduled backups are enabled, but the target path has not been specified. Please check the settings.");
          return;
        }

        destination = new File(path);

        // An existing plain file at the path is rejected; a missing folder is created with its
        // parents next.
        if (destination.exists() && !destination.isDirectory()) {
          log.error(String.format("Scheduled backups config error: \"%s\" exists but is not a folder.", path));
          return;
        }

        if (!destination.exists() && !destination.mkdirs()) {
          log.error(String.format("Scheduled backups config error: unable to create directory \"%s\".", path));
          return;
        }

        if (StringUtils.isBlank(times)) {
          log.error("Scheduled backups config error: No backup times specified.");
          return;
        }

        if (!SchedulingPattern.validate(times)) {
          log.error(String.format("Scheduled backups config error: Schedule pattern \"%s\" is invalid.", times));
          return;
        }

        // Stored only after validation, so register never schedules a pattern cron4j rejected.
        pattern = times;

        register();
      }
    }
  }

  private boolean scheduled() {
    return taskId != null;
  }

  /**
   * Returns false when the gateway is stopped, not yet started, shut down, or not acting as
   * master, in which case run skips the backup.
   */
  private boolean valid() {
    GatewayContext context = this.context;

    return context != null
        && context.getExecutionManager() != null
        && context.getState() == ContextState.RUNNING
        && context.getRedundancyManager().getCurrentState().getRole().actsAsMaster();
  }

  @Override
  public void run() {
    try {
      if (valid()) {
        createBackup(destination);
        log.info("Created scheduled backup successfully.");

        // Reached only if createBackup did not throw, so a failed backup never causes older
        // backups to be pruned.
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
      final Path pathToBaseDir = destination.toPath().normalize().toAbsolutePath();
      // The file name comes from filePattern after token substitution and is resolved against the
      // normalized absolute folder.
      final String backupName = BackupRoutes.substituteKnownTokens(filePattern);
      final File backupFile = SecurePathUtils.resolvePath(pathToBaseDir, backupName).toFile();

      log.debug(String.format("Creating scheduled backup file \"%s\" in directory \"%s\"",
          backupFile.getName(), backupFile.getParentFile().toPath().normalize()));

      os = new FileOutputStream(backupFile);
      BackupRoutes.generateBackup(context, os, false);
    } finally {
      // Closes the stream even when generation throws; a null stream, left if an earlier step
      // failed, is ignored by closeQuietly.
      IOUtils.closeQuietly(os);
    }
  }

  /**
   * @return  The number of old backup files deleted
   */
  private int removeOldBackups(File dir) {
    // An AtomicInteger is used because the lambda below cannot assign to a local int.
    AtomicInteger delete = new AtomicInteger();
    List<File> files = getFileList(dir);
    // With 7 backups and retention 5, the files are sorted oldest first by modification time and
    // the first 2 are deleted. A failed delete is logged and not counted, so the result can be
    // lower than the surplus.
    if (files.size() > retention) {
      files
        .stream()
        .sorted(Comparator.comparingLong(File::lastModified))
        .limit(files.size()-retention)
        .forEach(file -> {
          try {
            Files.delete(file.toPath());
            delete.getAndIncrement();
            log.debug("Deleted old scheduled backup file: " + file.getPath());
          } catch (IOException e) {
            log.warn("Unable to delete old scheduled backup file: " + file.getPath());
          }
        });
    }
    return delete.get();
  }

  /**
   * Lists entries that are not directories and whose name ends with "." plus the lowercased backup
   * extension from the bundle; the match is case-sensitive on the file name. If listing fails, the
   * list holds whatever was added before, so nothing or fewer files are pruned.
   */
  private List<File> getFileList( File dir) {
    ArrayList<File> fileList = new ArrayList<>();
    try(DirectoryStream<Path> stream =  Files.newDirectoryStream(dir.toPath(), p -> {
          String suffix = BundleUtil.get().getString("Extensions.SystemBackup").toLowerCase();
          return !Files.isDirectory(p) && (p.getFileName().toString().endsWith("." + suffix));
        })) {
        stream.forEach(path -> fileList.add(path.toFile()));
      }
      catch (FileSystemException e) {
        log.warn("Unable to delete old scheduled backup file. Listing of directory not permitted for: " + dir.getAbsolutePath());
      }
      catch (IOException e) {
        log.warn("Unable to delete old scheduled backup file. ", e);
      }
    return fileList;
  }

  private void register() {
    synchronized (scheduleLock) {
      // Registers at most one task, and only while a context with an execution manager exists.
      if (!scheduled() && context != null && context.getExecutionManager() != null) {
        log.info("Registered scheduled backups for cron schedule: " + pattern);
        // Passes this as the Runnable, so the scheduler calls run for each cron match.
        taskId = context.getExecutionManager().schedule("scheduled backups", this, pattern);
      }
    }
  }

  private void unregister() {
    synchronized (scheduleLock) {
      if (scheduled() && context != null && context.getExecutionManager() != null) {
        log.debug("Un-scheduling scheduled backup manager.");
        context.getExecutionManager().unSchedule(taskId);
        // Cleared so scheduled() reports false and a later register can schedule again.
        taskId = null;
      }
    }
  }

  /**
   * Does nothing before startup; afterwards the null context makes valid() false for any run still
   * in flight and blocks register.
   */
  public void shutdown() {
    if (context != null) {
      log.debug("Scheduled backup manager shutting down.");

      unregister();

      context = null;
    }
  }
}
