/*
 * Serializable outcome of a remote profile operation: a success flag with either a failure message
 * or an array of property sets.
 */
package com.garvozo.ignition.alarming.distributed.common;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.io.Serializable;

public class RemoteProfileResults implements Serializable {
    private static final long serialVersionUID = 1L;

    boolean success;
    LocalizedString msg;
    PropertySet[] diffs;

    /**
     * Protected so callers go through success or failure, which decide which of msg and diffs is
     * null.
     */
    protected RemoteProfileResults(boolean success, LocalizedString msg, PropertySet[] diffs) {
        this.success = success;
        this.msg = msg;
        this.diffs = diffs;
    }

    public static RemoteProfileResults success(PropertySet[] diffs) {
        return new RemoteProfileResults(true, null, diffs);
    }

    public static RemoteProfileResults failure(LocalizedString msg) {
        // A failure carries only the message, so getPropertyChanges returns null for it, while
        // getFailureMessage returns null for a success.
        return new RemoteProfileResults(false, msg, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public LocalizedString getFailureMessage() {
        return msg;
    }

    public PropertySet[] getPropertyChanges() {
        return diffs;
    }
}
