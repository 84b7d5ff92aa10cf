/*
 * A device is an OPC UA address space with a lifecycle and a status text.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import org.eclipse.milo.opcua.sdk.server.AddressSpace;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;

public interface Device extends AddressSpace, Lifecycle {

    String getStatus();
}
