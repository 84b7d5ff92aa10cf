/*
 * Holds a status snapshot for one tag provider, adding to the name and properties kept by
 * BasicInformation: availability and status text that can be changed later, an optional list of
 * per-group information, the last error seen, and a remote flag fixed at construction.
 */
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;

import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * General information about a tag provider.
 */
public class TagProviderInformation extends BasicInformation {

    private boolean isAvailable;
    private String status;
    /**
     * Stays null until setGroupInfo is called, and the getter returns the stored list itself.
     */
    List<BasicInformation> groupInfo;
    private Throwable lastError;
    private final boolean isRemote;

    /**
     * Always marks the provider as local; the four-argument form sets the remote flag.
     */
    public TagProviderInformation(@NonNull String name, @NonNull String status, boolean isAvailable) {
        super(name);
        this.status = status;
        this.isAvailable = isAvailable;
        this.isRemote = false;
    }

    public TagProviderInformation(@NonNull String name, @NonNull String status, boolean isAvailable, boolean isRemote) {
        super(name);
        this.status = status;
        this.isAvailable = isAvailable;
        this.isRemote = isRemote;
    }

    public List<BasicInformation> getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(List<BasicInformation> groupInfo) {
        this.groupInfo = groupInfo;
    }

    public @NonNull String getStatus() {
        return status;
    }

    public void setStatus(@NonNull String status) {
        this.status = status;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    /**
     * Reads the inherited property named "tags" and converts its value with
     * TypeUtilities.toInteger; a missing entry yields 0.
     */
    public int getTagCount() {
        NamedValue<?> v = getProperties().get("tags");
        return v == null ? 0 : TypeUtilities.toInteger(v.getValue());
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public boolean isRemote() {
        return isRemote;
    }
}
