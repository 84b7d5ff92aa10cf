/*
 * Push failure carrying a caller-supplied reason describing the conflict.
 */
package com.garvozo.ignition.common.resourcecollection;

public class PushConflictException extends PushException {
    public PushConflictException(String reason) {
        super(reason);
    }
}
