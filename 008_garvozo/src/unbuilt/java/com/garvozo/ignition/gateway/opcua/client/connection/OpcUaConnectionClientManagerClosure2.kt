/*
 * Builds a ClientManager for an OpcUaConnection on demand. Each invoke reads the connection's
 * current settings, key pair, certificate chain and validator at that moment. It packs them into a
 * ClientSettings and names the manager after the connection.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.opcua.client.ClientManager

internal class OpcUaConnectionClientManagerClosure2(
    private val connection: OpcUaConnection
) : () -> ClientManager {

    override fun invoke(): ClientManager {
        // If systemProperties is null, systemName is null, and the template below renders the text
        // null inside the brackets.
        val systemName = connection
            .context
            .systemProperties
            ?.systemName

        // This is a function rather than a string, so each evaluation stamps a fresh millisecond
        // time; system gw and connection plc1 give ignition[gw]_plc1_ followed by the millis.
        val sessionName: () -> String = {
            "ignition[$systemName]_${connection.connectionName}_${System.currentTimeMillis()}"
        }

        // The arguments are positional, so their order must match the ClientSettings parameter
        // order exactly. Swapping two of the same type, such as the timeouts, still compiles.
        val clientSettings: ClientManager.ClientSettings = ClientManager.ClientSettings(
            connection.connectionSettings.discoveryUrl,
            connection.connectionSettings.endpointUrl,
            connection.connectionSettings.hostOverride,
            connection.connectionSettings.securityPolicy,
            connection.connectionSettings.securityMode,
            sessionName,
            connection.connectionSettings.sessionTimeout,
            connection.connectionSettings.username,
            connection.connectionSettings.password,
            connection.keyPair,
            connection.certificateChain,
            connection.certificateValidator,
            connection.connectionSettings.typeDictionaryFragmentSize,
            connection.connectionSettings.connectTimeout,
            connection.connectionSettings.acknowledgeTimeout,
            connection.connectionSettings.requestTimeout,
            connection.connectionSettings.maxPerOperation,
            connection.connectionSettings.maxReferencesPerNode,
            connection.connectionSettings.maxPendingPublishRequests,
            connection.connectionSettings.maxMessageSize,
            connection.connectionSettings.maxArrayLength,
            connection.connectionSettings.maxStringLength,
            connection.connectionSettings.keepAliveFailuresAllowed,
            connection.connectionSettings.keepAliveInterval,
            connection.connectionSettings.keepAliveTimeout
        )

        return ClientManager(connection.connectionName, clientSettings)
    }
}
