/*
 * Holds the options for starting a gateway context: the context itself, an optional backup file
 * and three flags. The constructor sets every flag false, while backupFile and context stay null
 * until their setters run. The fields are package-private, so code in the same package can read or
 * write them directly as well as through the accessors.
 */
package com.garvozo.ignition.gateway;

import java.io.File;

public class ContextStartup {

    File backupFile;
    boolean startupDisabled;
    boolean useAutoBackups;
    boolean stateFromClusterJoin;
    IgnitionGateway context;

    public ContextStartup() {
        startupDisabled = false;
        useAutoBackups = false;
        stateFromClusterJoin = false;
    }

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
}
