/*
 * Checked exception that carries only a message text and adds no fields.
 */
package com.garvozo.ignition.gateway.cluster;

public class ClusterNotMasterException extends Exception {
    public ClusterNotMasterException(String msg) {
        super(msg);
    }
}
