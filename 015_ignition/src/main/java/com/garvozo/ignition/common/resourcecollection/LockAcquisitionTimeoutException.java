/*
 * Push failure raised when acquiring a lock times out.
 */
package com.garvozo.ignition.common.resourcecollection;

public class LockAcquisitionTimeoutException extends PushException {
    public LockAcquisitionTimeoutException() {
        super("Lock acquisition timed out");
    }
}
