/*
 * Holds mutable startup settings for a gateway: a backup file, three boolean flags that start
 * false, the gateway context and an optional backup type. A static per-thread slot lets one
 * instance be reached anywhere on the thread that set it.
 */
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;

import java.io.File;
import java.util.Optional;

public class ContextStartup {
    /**
     * Each thread sees only the instance it set itself; get() returns null on a thread that has
     * never called set().
     */
    public static final ThreadLocal<ContextStartup> CONTEXT_STARTUP_THREAD_LOCAL = new ThreadLocal<>();
    /**
     * Starts null, and no accessor here checks for null, so callers must handle an unset file.
     */
    File backupFile;
    boolean startupDisabled = false;
    boolean useAutoBackups = false;
    boolean stateFromClusterJoin = false;
    IgnitionGateway context;
    /**
     * Null means no type is known; passing null to setBackupType clears it back to that state.
     */
    BackupRestoreDelegate.BackupType backupType = null;

    public IgnitionGateway getContext() {
        return context;
    }

    public void setContext(IgnitionGateway context) {
        this.context = context;
    }

    public File getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(File backupFile) {
        this.backupFile = backupFile;
    }

    public boolean isStartupDisabled() {
        return startupDisabled;
    }

    public void setStartupDisabled(boolean startupDisabled) {
        this.startupDisabled = startupDisabled;
    }

    public boolean isUseAutoBackups() {
        return useAutoBackups;
    }

    public void setUseAutoBackups(boolean useAutoBackups) {
        this.useAutoBackups = useAutoBackups;
    }

    public boolean isStateFromClusterJoin() {
        return stateFromClusterJoin;
    }

    public void setStateFromClusterJoin(boolean stateFromClusterJoin) {
        this.stateFromClusterJoin = stateFromClusterJoin;
    }

    /**
     * Sets the type of the backup being restored.
     * @param backupType the type of backup detected
     */
    public void setBackupType(BackupRestoreDelegate.BackupType backupType) {
        this.backupType = backupType;
    }

    /**
     * @return the backup type of the current ContextStartup, or {@link Optional#empty} if none was set
     */
    public Optional<BackupRestoreDelegate.BackupType> getBackupType() {
        return Optional.ofNullable(backupType);
    }
}
