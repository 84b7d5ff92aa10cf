/*
 * Groups the settings for one OPC UA client connection into immutable nested data classes:
 * endpoint, optional authentication, keep-alive, advanced limits, security and failover. Many
 * fields carry defaults, but the URLs, Authentication, Security and the top-level sections have
 * none and must be given explicitly.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import com.garvozo.ignition.gateway.secrets.SecretConfig
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

data class OpcUaConnectionConfig(
    val endpoint: Endpoint,
    val authentication: Authentication?,
    val keepAlive: KeepAlive,
    val advanced: Advanced,
    val security: Security,
    val failover: Failover,
) {
    /**
     * By default the endpoint uses Milo's None security policy and None message mode, with an
     * empty host override.
     */
    data class Endpoint(
        val discoveryUrl: String,
        val endpointUrl: String,
        val securityPolicy: SecurityPolicy = SecurityPolicy.None,
        val securityMode: MessageSecurityMode = MessageSecurityMode.None,
        val hostOverride: String = "",
    )

    data class Authentication(
        val username: String?,
        val password: SecretConfig?,
    )

    data class KeepAlive(
        val failuresAllowed: Long = 1,
        val interval: Long = 15000,
        val timeout: Long = 10000,
    )

    data class Advanced(
        val connectTimeout: Long = 5000,
        val acknowledgeTimeout: Long = 5000,
        val requestTimeout: Long = 60000,
        val sessionTimeout: Long = 120000,
        val maxPerOperation: Int = 8192,
        val maxReferencesPerNode: Int = 8192,
        val maxPendingPublishRequests: Int = 2,
        val maxNotificationsPerPublish: Int = 65535,
        val maxMessageSize: Int = 32 * 1024 * 1024,
        val maxArrayLength: Int = Int.MAX_VALUE,
        val maxStringLength: Int = Int.MAX_VALUE,
        val browseOrigin: BrowseOrigin = BrowseOrigin.OBJECTS_FOLDER,
        val deprecatedDataTypeDictionarySupport: Boolean = false,
        val timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    )

    data class Security(
        val certificateValidationEnabled: Boolean,
        @field:NonSecret
        val keyStoreAlias: String,
        val keyStoreAliasPassword: SecretConfig,
    )

    /**
     * Off by default, with a threshold of 3 and empty URLs.
     */
    data class Failover(
        val enabled: Boolean = false,
        val threshold: Int = 3,
        val discoveryUrl: String = "",
        val endpointUrl: String = "",
        val hostOverride: String = "",
    )
}
