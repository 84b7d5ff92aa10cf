/*
 * Describes a tag provider's state. It extends the basic named information with scan class
 * details, a profile status, the last error and a tag count read from the properties.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.BasicInformation;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.util.List;

public class TagProviderInformation extends BasicInformation {
     
    private List<BasicInformation> scanClassInfo;
    private ProfileStatus status;
    private Throwable lastError;
    
    public TagProviderInformation(String name) {
        super(name);
    }
    
    public List<BasicInformation> getScanClassInfo() {
        return scanClassInfo;
    }

    public void setScanClassInfo(List<BasicInformation> scanClassInfo) {
        this.scanClassInfo = scanClassInfo;
    }

    @Deprecated
    public boolean isRunning() {
        // Requires setStatus to have been called first, since status starts null. Returns true
        // only when the state is Good.
        return status.getState() == ProfileStatus.State.Good;
    }

    public ProfileStatus getStatus() {
        return status;
    }

    public void setStatus(ProfileStatus status) {
        this.status = status;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public void setLastError(Throwable lastError) {
        this.lastError = lastError;
    }
    
    public int getTagCount () {
    	NamedValue<?> v = getProperties().get("tags");
    	// A missing tags property gives 0; otherwise the stored value goes through
    	// TypeUtilities.toInteger.
    	return v == null ? 0 : TypeUtilities.toInteger(v.getValue()).intValue();
    }    
}
