package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Hidden
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret
import com.garvozo.ignition.gateway.opcua.client.TimestampSource
import com.garvozo.ignition.gateway.secrets.SecretConfig
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

/**
 * Nested sections group settings by concern; only authentication may be null, which upgrade never
 * leaves absent in an unversioned object config.
 */
data class OpcUaConnectionConfig(
    val endpoint: Endpoint,
    val authentication: Authentication?,
    val keepAlive: KeepAlive,
    val advanced: Advanced,
    val security: Security,
    val failover: Failover,
    @field:Hidden
    @field:DefaultValue("2")
    val configVersion: Int = CONFIG_VERSION,
) {
    /**
     * When authentication is null there is nothing to attach a password to, and the copy keeps
     * authentication null.
     */
    fun setPassword(password: SecretConfig): OpcUaConnectionConfig =
        copy(authentication = authentication?.copy(password = password))

    /**
     * Always replaces the alias password, even when keyStoreAliasPassword was null before.
     */
    fun setKeystoreAliasPassword(keyStoreAliasPassword: SecretConfig): OpcUaConnectionConfig =
        copy(security = security.copy(keyStoreAliasPassword = keyStoreAliasPassword))

    companion object {
        // Must match the DefaultValue annotation on configVersion; raise both together when adding
        // a new upgrade step.
        const val CONFIG_VERSION = 2

        // When just the username and password are present, infer the authentication type. Upgrade configVersion
        // to the current.
        fun upgrade(configJson: JsonElement): JsonElement {
            // Only configs lacking configVersion are rewritten; once upgraded, configVersion is
            // present, so running this again on the same JSON leaves it untouched.
            if (configJson is JsonObject && !configJson.has("configVersion")) {
                // A missing or JSON-null authentication is treated the same as one with no
                // credentials and ends up ANONYMOUS; a non-object value would make asJsonObject
                // throw.
                val authenticationObject = configJson.get("authentication")?.takeUnless { it.isJsonNull }?.asJsonObject
                val username = authenticationObject?.get("username")?.takeUnless { it.isJsonNull }?.asString
                val password = authenticationObject?.get("password")?.takeUnless { it.isJsonNull }?.asJsonObject
                // Both parts are required: a blank username, or a username without a password
                // object, falls back to ANONYMOUS rather than USERNAME.
                if (!username.isNullOrEmpty() && password != null) {
                    // The whole authentication object is replaced, so any other keys it held in
                    // the old config are dropped.
                    configJson.add("authentication", JsonObject().apply {
                        addProperty("authenticationType", AuthenticationType.USERNAME.name)
                        addProperty("username", username)
                        // The password element is reused as-is, keeping whatever secret form the
                        // old config stored.
                        add("password", password)
                    })
                } else {
                    configJson.add("authentication", JsonObject().apply {
                        addProperty("authenticationType", AuthenticationType.ANONYMOUS.name)
                    })
                }
                // Written last so the version marks a config whose authentication has already been
                // rewritten.
                configJson.addProperty("configVersion", CONFIG_VERSION)
            }
            // The same element is returned after in-place mutation; non-object input passes
            // through unchanged.
            return configJson
        }
    }

    data class Endpoint(
        // opc.tcp URL to discover from
        val discoveryUrl: String,

        // opc.tcp URL to connect to
        val endpointUrl: String,

        val securityPolicy: SecurityPolicy = SecurityPolicy.None,

        val securityMode: MessageSecurityMode = MessageSecurityMode.None,

        // Optional hostname to override the discoveryUrl/endpointUrl when discovering endpoints/connecting to
        // the server
        val hostOverride: String = "",
    )

    data class Authentication(
        val authenticationType: AuthenticationType = AuthenticationType.ANONYMOUS,
        val username: String?,
        val password: SecretConfig?,
        val certificatePem: String? = null,
        val privateKeyPem: SecretConfig? = null,
    )

    // N.B. This corresponds to UserTokenType in the OPC spec and the stack enum of the same name, but that type lacks
    // a certificate type.
    enum class AuthenticationType { ANONYMOUS, USERNAME, CERTIFICATE }

    /**
     * With the defaults, one missed keep-alive sent after 15 s of idle, waiting up to 10 s, marks
     * the connection bad.
     */
    data class KeepAlive(
        // Consecutive keep-alive failures before the connection is considered bad
        val failuresAllowed: Long = 1L,
        // Milliseconds between keep-alive requests when the session is idle
        val interval: Long = 15_000L,
        // Milliseconds to wait for a TCP response before considering the connection bad
        val timeout: Long = 10_000L,
    )

    /**
     * Timeouts are in milliseconds; requestTimeout of 60 s is half the 120 s sessionTimeout by
     * default.
     */
    data class Advanced(
        // Timeout in ms to complete a socket connection.
        val connectTimeout: Long = 5_000,
        // Timeout in ms to complete socket message handshake.
        val acknowledgeTimeout: Long = 5_000,
        // Timeout in ms for a request to be sent and receipt of response.
        val requestTimeout: Long = 60_000,
        // Client session timeout in ms.
        val sessionTimeout: Long = 120_000,
        // Maximum number of nodes and references to read per operation.
        val maxPerOperation: Int = 8192,
        // Maximum number of references to request per node.
        val maxReferencesPerNode: Int = 8192,
        // The server's maximum number of outstanding publish requests.
        val maxPendingPublishRequests: Int = 2,
        // The server's maximum number of notifications to send per publish response.
        val maxNotificationsPerPublish: Int = 65535,
        // Maximum message size to accept ingress.
        val maxMessageSize: Int = 1024 * 1024 * 32, // 32 MB
        // Maximum array length a server can encode.
        val maxArrayLength: Int = Int.MAX_VALUE,
        // Maximum string length a server can encode.
        val maxStringLength: Int = Int.MAX_VALUE,
        // Starting point for browse requests.
        val browseOrigin: BrowseOrigin = BrowseOrigin.OBJECTS_FOLDER,
        // Enable support for deprecated dictionary data types.
        val deprecatedDataTypeDictionarySupport: Boolean = false,
        // How timestamps will be sourced for new subscriptions.
        val timestampSource: TimestampSource = TimestampSource.OPC_PREFER_SOURCE,
    )

    data class Security(
        // Whether the client should validate the server certificate or throw an error.
        val certificateValidationEnabled: Boolean,

        // Existing key alias containing the client certificate to use.
        @field:NonSecret
        val keyStoreAlias: String,

        // Redacted; this value will not be returned by the API
        val keyStoreAliasPassword: SecretConfig?,
    )

    /**
     * With defaults, failover is off; when enabled, three consecutive connect failures promote the
     * mirror.
     */
    data class Failover(
        // Whether automatic mirror promotion after consecutive connect failures is enabled.
        val enabled: Boolean = false,
        // Consecutive connect failures across all endpoints before promoting the mirror
        val threshold: Int = 3,
        // Mirror discovery URL (opc.tcp://host:port)
        val discoveryUrl: String = "",
        // Mirror endpoint URL (opc.tcp://host:port) — optional; if blank, discovered from discoveryUrl
        val endpointUrl: String = "",
        // Mirror host override for the security handshake
        val hostOverride: String = "",
    )
}
