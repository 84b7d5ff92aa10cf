/*
 * Returns an immutable list of the data items for a node id given as text.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.google.common.collect.ImmutableList;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;

public interface DeviceSubscriptionModel {

    ImmutableList<DataItem> getDataItems(String nodeId);
}
