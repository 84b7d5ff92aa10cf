/*
 * Push failure raised when settings are modified on a backup node.
 */
package com.garvozo.ignition.common.resourcecollection;

public class NotPrimaryException extends PushException {
    public NotPrimaryException() {
        super("Cannot modify settings on backup node");
    }
}
