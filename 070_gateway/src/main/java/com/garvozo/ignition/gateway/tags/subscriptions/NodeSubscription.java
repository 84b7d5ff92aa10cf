package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.tags.QualifiedValueListener;

/**
 * Specialized listener for node subscriptions
 */
public interface NodeSubscription extends QualifiedValueListener {

    /**
     * Should disconnect this listener from the TDS and clean up any necessary resources.
     */
    void disconnectNode();

    /**
     * Should disconnect this listener from the TDS for any nodes below this node and perform
     * any necessary cleanup. The implementation MAY disconnect itself.
     *
     * @param recursive whether or not to recursively disconnect any nested nodes.
     */
    default void disconnectNode(boolean recursive) {
        // Default ignores the flag and just disconnects this node; override to handle nested
        // nodes.
        disconnectNode();
    }

    boolean isLeased();
}
