package com.garvozo.ignition.common.licensing;

/**
 * How the platform or a module is running with respect to licensing.
 */
public enum LicenseMode {
    /**
     * Running in trial: fully functional until the trial period runs out.
     */
    Trial,
    /**
     * Covered by an activated license (or free of charge).
     */
    Activated,
    /**
     * Not allowed to run, e.g. not permitted by the edition.
     */
    Invalid
}
