/*
 * Mutable status record for a tag provider: on top of the name held by BasicInformation it keeps a
 * list of per-scan-class entries, a running flag and the last recorded error, all filled in
 * through setters after construction.
 */
package com.garvozo.ignition.common.sqltags.model;

import java.util.List;

public class TagProviderInformation extends BasicInformation {
    private List<BasicInformation> scanClassInfo;
    private boolean running;
    private Throwable lastError;

    public TagProviderInformation(String name) {
        super(name);
    }

    public List<BasicInformation> getScanClassInfo() {
        return scanClassInfo;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list show through
     * getScanClassInfo.
     */
    public void setScanClassInfo(List<BasicInformation> scanClassInfo) {
        this.scanClassInfo = scanClassInfo;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }
}
