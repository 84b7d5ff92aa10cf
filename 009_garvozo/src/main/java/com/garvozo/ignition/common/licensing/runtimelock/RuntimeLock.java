package com.garvozo.ignition.common.licensing.runtimelock;

import java.io.Serializable;

/**
 * A runtime lock is a license feature that locks and unlocks resource data.
 */
public interface RuntimeLock extends Serializable {

    /**
     * This license detail names the lock type and is matched against the factory's "simple" and
     * "enhanced".
     */
    public static final String LICENSE_DETAIL = "rt-lock";

    public static final String LOCK_OWNER_NAME = "rt-lock-company";

    /**
     * The factory reads this detail as the edit permission of encrypted locks.
     */
    public static final String DETAIL_CAN_EDIT = "rt-lock-owner";
    
    /**
     * Some string representing this lock and, potentially, the owner.
     */
    String getLockId();

    boolean supportsEditing();

    byte[] lockResource(byte[] resource) throws Exception;

    byte[] unlockResource(byte[] resource) throws Exception;


}
