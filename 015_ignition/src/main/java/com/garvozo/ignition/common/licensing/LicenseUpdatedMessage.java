package com.garvozo.ignition.common.licensing;

import java.io.Serializable;

/**
 * Pushed from the gateway to its sessions when the license state of the platform (module id "") or of a module
 * changes.
 *
 * @param moduleId the module whose state changed, or "" for the platform
 * @param license the new license state
 */
public record LicenseUpdatedMessage(String moduleId, LicenseState license) implements Serializable {
}
