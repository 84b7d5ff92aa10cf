/*
 * Describes a read-only set of connection settings for an OPC UA client: whether it is enabled,
 * the discovery and endpoint URLs with a host override, keep-alive and timeout values, request and
 * message size limits, security policy and mode, user credentials, a failover endpoint with its
 * own threshold, the browse origin, and a certificate validation flag. The interface has only
 * properties and no behavior, so an implementation decides where the values come from.
 */
package com.garvozo.ignition.gateway.opcua.client.connection.settings

import com.garvozo.ignition.gateway.opcua.client.connection.BrowseOrigin
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

interface OpcUaConnectionSettings {
    val isEnabled: Boolean
    val hostOverride: String
    val keepAliveFailuresAllowed: Long
    val keepAliveInterval: Long
    val keepAliveTimeout: Long
    val discoveryUrl: String
    val endpointUrl: String
    val connectTimeout: Long
    val acknowledgeTimeout: Long
    val requestTimeout: Long
    val sessionTimeout: Long
    val maxPerOperation: Int
    val maxReferencesPerNode: Int
    val maxPendingPublishRequests: Int
    val maxNotificationsPerPublish: Int
    val maxMessageSize: Int
    val maxArrayLength: Int
    val maxStringLength: Int
    val securityPolicy: SecurityPolicy
    val securityMode: MessageSecurityMode
    val typeDictionaryFragmentSize: Int
    val username: String
    val password: String
    val isFailoverEnabled: Boolean
    val failoverThreshold: Int
    val failoverDiscoveryUrl: String
    val failoverEndpointUrl: String
    val failoverHostOverride: String
    val browseOrigin: BrowseOrigin
    val certificateValidationEnabled: Boolean
}
