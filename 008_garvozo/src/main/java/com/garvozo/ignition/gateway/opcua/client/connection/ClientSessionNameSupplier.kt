/*
 * Builds a session name such as ignition[gw]_plc1_ followed by System.currentTimeMillis(), from
 * the system and connection names.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

internal class ClientSessionNameSupplier(
    private val systemName: String,
    private val connection: OpcUaConnection,
) : () -> String {
    override fun invoke(): String =
        "ignition[$systemName]_${connection.connectionName}_${System.currentTimeMillis()}"
}
