/*
 * Carries a module id and its updated license state from a source object to listeners; both values
 * are fixed when the event is built and can only be read back.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.EventObject;

public class LicenseStateUpdateEvent extends EventObject {
    private final String moduleId;
    private final LicenseState licenseState;

    public LicenseStateUpdateEvent(Object source, String moduleId, LicenseState licenseState) {
        super(source);
        this.moduleId = moduleId;
        this.licenseState = licenseState;
    }

    public String getModuleId() {
        return moduleId;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
