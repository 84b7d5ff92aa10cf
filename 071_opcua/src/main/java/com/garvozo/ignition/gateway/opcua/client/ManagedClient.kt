package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.client.connection.DataTypeTree
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import java.security.cert.X509Certificate
import java.util.function.Supplier
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.apache.commons.lang3.StringUtils
import org.eclipse.milo.opcua.binaryschema.gson.JsonBsdParser
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.OpcUaClientConfig
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider
import org.eclipse.milo.opcua.sdk.client.identity.IdentityProvider
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider
import org.eclipse.milo.opcua.sdk.client.dtd.DataTypeDictionarySessionInitializer
import org.eclipse.milo.opcua.sdk.client.session.SessionFsm
import org.eclipse.milo.opcua.sdk.client.DiscoveryClient
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits
import org.eclipse.milo.opcua.stack.core.channel.MessageLimits
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.serialization.EncodingLimits as SerializationEncodingLimits
import org.eclipse.milo.opcua.stack.core.serialization.UaResponseMessage
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRequest
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil
import org.eclipse.milo.opcua.stack.core.util.Unit
import org.slf4j.LoggerFactory

/**
 * Logs are written under the ClientManager logger name so they group with that component's output.
 */
private const val LOGGER_NAME = "com.garvozo.ignition.gateway.opcua.client.ClientManager"

object ManagedClient {
    const val SESSION_DATA_TYPE_TREE = "ClientManager.DataTypeTree"
    const val SESSION_OPERATION_LIMITS = "ClientManager.OperationLimits"

    /**
     * The Managed wrapper runs initialize with this connection's name and settings, and hands the
     * created client to uninitialize.
     */
    fun create(coroutineScope: CoroutineScope, connectionName: String, clientSettings: ClientSettings): Managed<OpcUaClient> =
        Managed(coroutineScope,
            { initialize(connectionName, clientSettings) },
            { uninitialize(it) })
}

internal suspend fun initialize(
    coroutineScope: CoroutineScope,
    connectionName: String,
    clientSettings: ClientSettings
): OpcUaClient {
    // Every connection logs under the ClientManager logger name, tagged with its connection name.
    val logger = LoggerFactory.getLogger(LOGGER_NAME).toFixedContextLogger("connection-name" to connectionName)

    logger.debug("initializing $connectionName")
    logger.debug("configured discoveryUrl=${clientSettings.discoveryUrl}")
    logger.debug("configured endpointUrl=${clientSettings.endpointUrl}")
    logger.debug("configured securityPolicy=${clientSettings.securityPolicy}")
    logger.debug("configured securityMode=${clientSettings.securityMode}")
    logger.debug("configured hostOverride=${clientSettings.hostOverride}")

    // Discovery uses the same timeouts as the session connection, so an unreachable server fails
    // within the configured connect timeout.
    val endpoints = DiscoveryClient.getEndpoints(clientSettings.discoveryUrl) { b ->
        b.apply {
            setAcknowledgeTimeout(uint(clientSettings.acknowledgeTimeout))
            setConnectTimeout(uint(clientSettings.connectTimeout))
            setRequestTimeout(uint(clientSettings.requestTimeout))
        }
    }.await()

    // This logs every endpoint the server returned, including ones that will not match. It makes a
    // failed match diagnosable from the debug log.
    endpoints.forEachIndexed { i, endpoint ->
        val securityPolicy = SecurityPolicy
            .fromUriSafe(endpoint.securityPolicyUri)
            .map(ManagedClientInitializeSecurityPolicyClosure2x1)
            .orElse("n/a")

        val securityMode = endpoint.securityMode
        // Endpoints without identity tokens log an empty list instead of null.
        val userTokenTypes = endpoint.userIdentityTokens?.map { t -> t.tokenType } ?: listOf()

        logger.debug("endpoints[$i]: endpointUrl=${endpoint.endpointUrl} securityPolicy=$securityPolicy securityMode=$securityMode userTokenTypes=$userTokenTypes")
    }

    // The endpoint must match both the configured security policy and mode. A blank endpointUrl
    // accepts any URL. The first match after the host override wins.
    val endpoint = endpoints.asSequence()
        .filter { it.securityPolicyUri == clientSettings.securityPolicy.uri }
        .filter { it.securityMode == clientSettings.securityMode }
        .filter { StringUtils.isEmpty(clientSettings.endpointUrl) || clientSettings.endpointUrl == it.endpointUrl }
        .map { endpoint ->
            if (clientSettings.hostOverride.isEmpty()) {
                endpoint
            } else {
                try {
                    logger.debug("Using host override: {}", clientSettings.hostOverride)
                    endpoint.replaceHostnameInEndpointUrl(clientSettings.hostOverride)
                } catch (nfe: NumberFormatException) {
                    logger.warn("Error replacing host in endpoint URL.", nfe)
                    endpoint
                }
            }
        }
        .firstOrNull() ?: throw UaException(StatusCodes.Bad_ConfigurationError, "no matching endpoints found")

    val client = createClient(coroutineScope, connectionName, clientSettings, endpoint)

    return try {
        // If connect fails, the client is disconnected before the exception is rethrown, so a
        // half-open client is not left behind.
        client.connect().await() as OpcUaClient
    } catch (e: Exception) {
        client.disconnect().await()
        throw e
    }
}

private fun EndpointDescription.replaceHostnameInEndpointUrl(hostOverride: String): EndpointDescription {
    // "host:port" replaces both parts, and anything else replaces only the host. Text after a
    // second colon is ignored, because only ss[0] and ss[1] are used.
    return if (hostOverride.contains(":")) {
        val ss = hostOverride.split(":")
        val hostname = ss[0]
        val port = ss[1].toInt()
        EndpointUtil.updateUrl(this, hostname, port)
    } else {
        EndpointUtil.updateUrl(this, hostOverride)
    }
}

private fun createClient(
    coroutineScope: CoroutineScope,
    connectionName: String,
    settings: ClientSettings,
    endpoint: EndpointDescription
): OpcUaClient {

    val logger = LoggerFactory.getLogger(LOGGER_NAME).toFixedContextLogger("connection-name" to connectionName)

    // Both checks run even when the endpoint's policy is None. A client is therefore never built
    // without a key pair and certificate chain configured.
    if (settings.keyPair == null) {
        throw UaException(StatusCodes.Bad_ConfigurationError, "KeyPair not configured")
    }

    if (settings.certificateChain == null) {
        throw UaException(StatusCodes.Bad_ConfigurationError, "Certificate chain not configured")
    }

    endpoint.userIdentityTokens?.map { it.tokenType }?.let {
        logger.debug("Using endpoint '{}' security={}, userTokenTypes={}", endpoint.endpointUrl, SecurityPolicy.fromUri(endpoint.securityPolicyUri), it)
    }
    // An empty username selects anonymous login, and the password is then not used.
    val identityProvider: IdentityProvider = if (settings.username.isEmpty()) {
        AnonymousProvider()
    } else {
        UsernameProvider(
            settings.username,
            settings.password,
            settings.certificateValidator
        )
    }

    // Buffers are 65535 bytes (max value of unsigned short); allow twice as many chunks
    // as there are max-size buffers in one max-size message.
    val numberOfBuffersPerMessage = settings.maxMessageSize / 65535
    val numberOfBufferedWritesPerChannel = numberOfBuffersPerMessage * 2
    // Example: maxMessageSize 2097152 gives 32 buffers per message and 64 buffered writes. A
    // maxMessageSize below 65535 gives 0 for both, because the division is integer division.
    val encodingLimits = EncodingLimits(65535, numberOfBufferedWritesPerChannel, settings.maxMessageSize, 128)

    val clientConfig = OpcUaClientConfig
        .builder()
        .apply {
            setApplicationName(LocalizedText.english("Ignition OPC UA Client"))
            // The application URI is taken from the certificate's SAN URI. It is null when the
            // first certificate in the chain has none.
            setApplicationUri(getApplicationUri(settings.certificateChain!![0] as X509Certificate))
            setProductUri("https://links.garvozo.com/website-scada")
            setEndpoint(endpoint)

            // TODO: Ensure this can't overflow
            setConnectTimeout(uint(settings.connectTimeout))
            setAcknowledgeTimeout(uint(settings.acknowledgeTimeout))
            setRequestTimeout(uint(settings.requestTimeout))

            setSessionName(settings.sessionName)
            setSessionTimeout(uint(settings.sessionTimeout))
            setIdentityProvider(identityProvider)

            // TODO: Ensure that this can't overflow
            setMaxPendingPublishRequests(uint(settings.maxPendingPublishRequests))

            setEncodingLimits(encodingLimits)
            setCertificateValidator(settings.certificateValidator)
            this.setKeepAliveFailuresAllowed(uint(settings.keepAliveFailuresAllowed))
            this.setKeepAliveInterval(uint(settings.keepAliveInterval))
            this.setKeepAliveTimeout(uint(settings.keepAliveTimeout))

            // Share the threads
            setExecutor(OpcUa.SHARED_EXECUTOR)
            setScheduledExecutor(OpcUa.SHARED_SCHEDULED_EXECUTOR)

            // The key pair and certificates are set only for secured policies. With None, the
            // client presents no certificate.
            if (endpoint.securityPolicyUri != SecurityPolicy.None.uri) {
                setKeyPair(settings.keyPair)
                setCertificate(settings.certificateChain!![0] as X509Certificate)
                setCertificateChain(settings.certificateChain!!.toTypedArray())
            }
        }
        .build()

    val client = OpcUaClient.create(clientConfig)
    // Session initializers are registered in this order, and the data type dictionary initializer
    // is added last.
    client.addSessionInitializer { c, s ->
        coroutineScope.future(block = ManagedClientCreateClientClosure2x1(logger, c, s))
    }
    client.addSessionInitializer { c, s ->
        coroutineScope.future(block = ManagedClientCreateClientClosure3x1(logger, c, s, settings))
    }
    client.addSessionInitializer(DataTypeDictionarySessionInitializer(JsonBsdParser()))
    return client
}

/**
 * Returns null when the certificate has no SAN URI; the config then gets a null application URI.
 */
private fun getApplicationUri(certificate: X509Certificate): String? {
    return CertificateUtil.getSanUri(certificate).orElse(null)
}

suspend fun uninitialize(client: OpcUaClient) {
    client.disconnect().await()
}

// Reads the server's operation limits, capped by maxPerOperation when it is positive.
suspend fun readOperationLimits(client: UaStackClient, session: OpcUaSession, maxPerOperation: Int): OperationLimits {
    val readRequest = ReadRequest(
        client.newRequestHeader(session.authenticationToken), // header
        0.0,                                    // maxAge
        TimestampsToReturn.Neither,             // timestampsToReturn
        arrayOf(                                // nodesToRead
            ReadValueId(
                Identifiers.Server_ServerCapabilities_OperationLimits_MaxNodesPerRead,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
            ReadValueId(
                Identifiers.Server_ServerCapabilities_OperationLimits_MaxNodesPerWrite,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
            ReadValueId(
                Identifiers.Server_ServerCapabilities_OperationLimits_MaxMonitoredItemsPerCall,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
        )
    )

    // The request is sent on the raw stack client, using the given session's authentication token.
    val values = client.sendRequest<UaResponseMessage>(readRequest)
        .thenApply(ManagedClientReadOperationLimitsValuesClosure)
        .thenApply(ManagedClientReadOperationLimitsValuesClosure2)
        .await()

    // A non-positive maxPerOperation means no caller cap. The min() calls below then pass the
    // server values through unchanged.
    val maxInt = if (maxPerOperation <= 0) Int.MAX_VALUE else maxPerOperation

    // A missing or non-UInteger value falls back to maxInt; a non-positive one means no limit.
    val maxNodesPerRead = ((values[0].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    val maxNodesPerWrite = ((values[1].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    val maxMonitoredItemsPerCall = ((values[2].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    return OperationLimits(
        min(maxNodesPerRead, maxInt),
        min(maxNodesPerWrite, maxInt),
        min(maxMonitoredItemsPerCall, maxInt)
    )
}

internal suspend fun initialize(
    connectionName: String,
    clientSettings: ClientSettings
): OpcUaClient {
    val logger = LoggerFactory
        .getLogger(LOGGER_NAME)
        .toFixedContextLogger("connection-name" to connectionName)

    logger.debug("initializing $connectionName")

    logger.debug("configured discoveryUrl=${clientSettings.discoveryUrl}")
    logger.debug("configured endpointUrl=${clientSettings.endpointUrl}")
    logger.debug("configured securityPolicy=${clientSettings.securityPolicy}")
    logger.debug("configured securityMode=${clientSettings.securityMode}")
    logger.debug("configured hostOverride=${clientSettings.hostOverride}")

    val endpoints = DiscoveryClient.getEndpoints(clientSettings.discoveryUrl).await()

    endpoints.forEachIndexed { i, endpoint ->
        val securityPolicy = SecurityPolicy.fromUriSafe(endpoint.securityPolicyUri)
            .map { it.toString() }
            .orElse("n/a")

        val securityMode = endpoint.securityMode
        val userTokenTypes = endpoint.userIdentityTokens?.map { it.tokenType } ?: emptyList()

        logger.debug(
            "endpoints[$i]: endpointUrl=${endpoint.endpointUrl} securityPolicy=$securityPolicy securityMode=$securityMode userTokenTypes=$userTokenTypes"
        )
    }

    // The first endpoint matching policy, mode and, when configured, the exact endpoint URL wins;
    // an empty endpointUrl accepts any URL. No match raises Bad_ConfigurationError.
    val endpoint = endpoints.asSequence()
        .filter { e -> e.securityPolicyUri == clientSettings.securityPolicy.uri }
        .filter { e -> e.securityMode == clientSettings.securityMode }
        .filter { e -> (StringUtils.isEmpty(clientSettings.endpointUrl) || e.endpointUrl == clientSettings.endpointUrl) }
        .map { e ->
            val hostOverride = clientSettings.hostOverride

            if (hostOverride.isEmpty()) {
                e
            } else {
                // Only a non-numeric port in the override is caught; the endpoint is then used as
                // the server reported it.
                try {
                    logger.debug("Using host override: {}", hostOverride)
                    replaceHostnameInEndpointUrl(e, hostOverride)
                } catch (nfe: NumberFormatException) {
                    logger.warn("Error replacing host in endpoint URL.", nfe)
                    e
                }
            }
        }.firstOrNull() ?: throw UaException(StatusCodes.Bad_ConfigurationError, "no matching endpoints found")

    val client = createClient(connectionName, clientSettings, endpoint)

    // If connecting fails the client is disconnected before rethrowing, so a failed attempt does
    // not leave resources open.
    try {
        return client.connect().await() as OpcUaClient
    } catch (e: Exception) {
        client.disconnect().await()
        throw e
    }
}

private fun createClient(connectionName: String, settings: ClientSettings, endpoint: EndpointDescription): OpcUaClient {
    val logger = LoggerFactory
        .getLogger(LOGGER_NAME)
        .toFixedContextLogger("connection-name" to connectionName)

    // Both the key pair and the chain are required even for unsecured endpoints, and
    // certificateChain[0] is used for the application URI, so an empty chain fails there.
    val keyPair = (settings.keyPair
        ?: throw UaException(StatusCodes.Bad_ConfigurationError, "KeyPair not configured"))

    val certificateChain = (settings.certificateChain
        ?: throw UaException(StatusCodes.Bad_ConfigurationError, "Certificate chain not configured"))

    val userTokenTypes = endpoint.userIdentityTokens?.map { it.tokenType }
    if (userTokenTypes != null) {
        logger.debug(
            "Using endpoint '{}' security={}, userTokenTypes={}",
            endpoint.endpointUrl,
            SecurityPolicy.fromUri(endpoint.securityPolicyUri),
            userTokenTypes
        )
    }

    // An empty username selects anonymous login; otherwise the password and certificate validator
    // go to UsernameProvider.
    val identityProvider = if (settings.username.isEmpty()) {
        AnonymousProvider()
    } else {
        UsernameProvider(
            settings.username,
            settings.password,
            settings.certificateValidator
        )
    }

    val maxMessageSize = settings.maxMessageSize
    // Chunk count is derived from the 65535-byte chunk size with a factor of two headroom. For
    // example, maxMessageSize 2097152 gives 2097152 / 65535 = 32, times 2 = 64 chunks. A
    // maxMessageSize below 65535 yields zero chunks.
    val maxChunkCount = (maxMessageSize / 65535) * 2
    val messageLimits = MessageLimits(65535, maxChunkCount, maxMessageSize)
    // The third limit, 128, is a fixed value not taken from settings.
    val encodingLimits = SerializationEncodingLimits(settings.maxArrayLength, settings.maxStringLength, 128)

    val builder = OpcUaClientConfig.builder()
        .setApplicationName(LocalizedText.english("Ignition OPC UA Client"))
        .setApplicationUri(getApplicationUri(certificateChain[0]))
        .setProductUri("https://links.garvozo.com/website-scada")
        .setEndpoint(endpoint)
        .setConnectTimeout(uint(settings.connectTimeout))
        .setAcknowledgeTimeout(uint(settings.acknowledgeTimeout))
        .setRequestTimeout(uint(settings.requestTimeout))
        .setSessionName(
            settings.sessionName?.let { Supplier(it) }
        )
        .setSessionTimeout(uint(settings.sessionTimeout))
        .setIdentityProvider(identityProvider)
        .setMaxPendingPublishRequests(uint(settings.maxPendingPublishRequests))
        .setMessageLimits(messageLimits)
        .setEncodingLimits(encodingLimits)
        .setCertificateValidator(settings.certificateValidator)
        .setKeepAliveFailuresAllowed(uint(settings.keepAliveFailuresAllowed))
        .setKeepAliveInterval(uint(settings.keepAliveInterval))
        .setKeepAliveTimeout(uint(settings.keepAliveTimeout))

    // Key pair and certificates are only set on secured endpoints; with SecurityPolicy.None they
    // are left off the config even though both were required above.
    if (endpoint.securityPolicyUri != SecurityPolicy.None.uri) {
        builder.setKeyPair(keyPair)
            .setCertificate(certificateChain[0])
        builder.setCertificateChain(certificateChain.toTypedArray())
    }

    val config = builder.build()
    val client = OpcUaClient.create(config)

    // Session initializers store their results as session attributes under these keys; readers
    // elsewhere must use the same strings.
    client.addSessionInitializer(
        SessionFsm.SessionInitializer { stackClient: UaStackClient, session: OpcUaSession ->
            GlobalScope.future {
                logger.debug("SessionInitializer: DataTypeTree")

                val tree = DataTypeTree.create(stackClient, session)
                // The attribute key must match what consumers of the DataTypeTree look up.
                session.setAttribute("ClientManager.DataTypeTree", tree)
                Unit.VALUE
            }
        }
    )

    client.addSessionInitializer(
        SessionFsm.SessionInitializer { stackClient: UaStackClient, session: OpcUaSession ->
            GlobalScope.future {
                logger.debug("SessionInitializer: OperationLimits")

                val maxPerOperation = settings.maxPerOperation
                val limits = readOperationLimits(stackClient, session, maxPerOperation)
                // The attribute key must match what consumers of OperationLimits look up.
                session.setAttribute("ClientManager.OperationLimits", limits)
                Unit.VALUE
            }
        }
    )

    client.addSessionInitializer(
        DataTypeDictionarySessionInitializer(JsonBsdParser())
    )

    return client
}

@JvmName("replaceHostnameInEndpointUrlOf")
private fun replaceHostnameInEndpointUrl(endpoint: EndpointDescription, hostOverride: String): EndpointDescription {
    // "host:port" splits on the first colon and ignores anything after a second one; a bare host
    // keeps the endpoint's port.
    return if (hostOverride.contains(":")) {
        val ss = hostOverride.split(":")
        val hostname = ss[0]
        val port = ss[1].toInt()
        EndpointUtil.updateUrl(endpoint, hostname, port)
    } else {
        EndpointUtil.updateUrl(endpoint, hostOverride)
    }
}
