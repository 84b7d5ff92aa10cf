/*
 * Reports the outcome of a resource lock request as one of three integer codes. The constructor is
 * private, so instances come only from the static factories, and callers read the code with
 * getResponseType.
 */
package com.garvozo.ignition.common.gateway.messages;

import java.io.Serializable;

public class ResourceLockRequestResponse implements Serializable {
    /**
     * The three codes are distinct, so callers can compare getResponseType against them directly.
     */
    public static final int LOCK_OBTAINED = 0;
    public static final int LOCK_NOT_AVAILABLE = 1;
    public static final int RESOURCE_OUT_OF_DATE = 2;

    public static ResourceLockRequestResponse createLockObtained() {
        return new ResourceLockRequestResponse(LOCK_OBTAINED);
    }

    public static ResourceLockRequestResponse createResourceOutOfDate() {
        return new ResourceLockRequestResponse(RESOURCE_OUT_OF_DATE);
    }

    /**
     * Only this factory sets lockOwner and lockHost, so both getters return null for the other two
     * outcomes.
     */
    public static ResourceLockRequestResponse createLockNotAvailable(String lockOwner, String lockHost) {
        ResourceLockRequestResponse r = new ResourceLockRequestResponse(LOCK_NOT_AVAILABLE);
        r.lockOwner = lockOwner;
        r.lockHost = lockHost;
        return r;
    }

    private int responseType;
    private String lockOwner;
    private String lockHost;

    private ResourceLockRequestResponse(int responseType) {
        this.responseType = responseType;
    }

    public String getLockOwner() {
        return lockOwner;
    }

    public String getLockHost() {
        return lockHost;
    }

    public int getResponseType() {
        return responseType;
    }
}
