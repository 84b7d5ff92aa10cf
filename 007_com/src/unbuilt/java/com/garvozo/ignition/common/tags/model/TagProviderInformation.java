/*
 * Mutable status record for one tag provider. It is created with a name and an availability flag.
 * Status text, last error and group information start as null and are filled in through setters.
 */
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;

import java.util.List;

/**
 * Status information about a tag provider.
 */
public class TagProviderInformation extends BasicInformation {

    private boolean isAvailable;
    private String status;
    private Throwable lastError;

    public TagProviderInformation(String name, boolean isAvailable) {
        super(name);
        this.isAvailable = isAvailable;
    }

    /**
     * Package-visible and null until setGroupInfo is called.
     */
    List<BasicInformation> groupInfo;

    public List<BasicInformation> getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(List<BasicInformation> groupInfo) {
        this.groupInfo = groupInfo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }

    /**
     * Reads the inherited property entry "tags" and converts its value with
     * TypeUtilities.toInteger. With no entry it returns 0; an entry that is not a NamedValue
     * throws ClassCastException.
     */
    public int getTagCount() {
        NamedValue<?> v = (NamedValue<?>) getProperties().get("tags");
        return v == null ? 0 : TypeUtilities.toInteger(v.getValue());
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }
}
