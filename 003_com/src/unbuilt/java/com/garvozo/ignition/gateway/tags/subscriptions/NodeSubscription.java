/*
 * Value listener contract that can detach its node and report whether it is leased.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.tags.QualifiedValueListener;

public interface NodeSubscription extends QualifiedValueListener
{

    void disconnectNode();

    boolean isLeased();
}
