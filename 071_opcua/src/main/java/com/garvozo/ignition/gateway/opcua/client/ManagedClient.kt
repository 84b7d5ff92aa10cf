/*
 * Builds, connects and disconnects a Milo OPC UA client for one named connection described by
 * ClientSettings. initialize fetches endpoints from the discovery URL, logs them, and picks the
 * first one whose security policy, security mode and optional URL match the settings, applying any
 * host override. It then has createClient build the config and client, and connects. createClient
 * also registers a session initializer that reads operation limits, and readOperationLimits
 * performs that read and caps the results. ManagedClient.create hands initialize and uninitialize
 * to Managed as its pair of callbacks.
 */
package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import java.security.cert.X509Certificate
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.future.future
import org.apache.commons.lang3.StringUtils
import org.eclipse.milo.opcua.sdk.client.DiscoveryClient
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaClientConfig
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.session.SessionFsm
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.channel.EncodingLimits
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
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
import org.eclipse.milo.opcua.stack.transport.client.tcp.OpcTcpClientTransportConfigBuilder
import org.slf4j.LoggerFactory

/**
 * Every connection's logger uses this one name; connections are told apart by the connection-name
 * context that initialize and createClient attach.
 */
private const val LOGGER_NAME = "com.garvozo.ignition.gateway.opcua.client.ClientManager"

object ManagedClient {
    const val SESSION_OPERATION_LIMITS = "ClientManager.OperationLimits"

    /**
     * The scope is passed to Managed and also captured by initialize, where createClient uses it
     * to run the operation-limits session initializer.
     */
    fun create(coroutineScope: CoroutineScope, connectionName: String, clientSettings: ClientSettings): Managed<OpcUaClient> =
        Managed(coroutineScope,
            { initialize(coroutineScope, connectionName, clientSettings) },
            { uninitialize(it) })
}

/**
 * Returns a connected client or throws: discovery errors, a missing matching endpoint, missing key
 * material and connect errors all propagate to the caller.
 */
internal suspend fun initialize(
    coroutineScope: CoroutineScope,
    connectionName: String,
    clientSettings: ClientSettings
): OpcUaClient {
    val logger = LoggerFactory.getLogger(LOGGER_NAME).toFixedContextLogger("connection-name" to connectionName)

    logger.debug("initializing $connectionName")
    logger.debug("configured discoveryUrl=${clientSettings.discoveryUrl}")
    logger.debug("configured endpointUrl=${clientSettings.endpointUrl}")
    logger.debug("configured securityPolicy=${clientSettings.securityPolicy}")
    logger.debug("configured securityMode=${clientSettings.securityMode}")
    logger.debug("configured hostOverride=${clientSettings.hostOverride}")

    // Discovery uses the same transport timeouts as the session connection, so an unreachable
    // server fails within the configured connect timeout.
    val endpoints = DiscoveryClient.getEndpoints(clientSettings.discoveryUrl) { b ->
        b.configureTransport(clientSettings)
    }.await()

    // Logging only; this loop does not affect which endpoint is chosen, and policy URIs that
    // SecurityPolicy does not recognise print as n/a.
    endpoints.forEachIndexed { i, endpoint ->
        val securityPolicy = SecurityPolicy
            .fromUriSafe(endpoint.securityPolicyUri)
            .map(ManagedClientSecurityPolicyText)
            .orElse("n/a")

        val securityMode = endpoint.securityMode
        // A server may omit userIdentityTokens, which is then logged as an empty list.
        val userTokenTypes = endpoint.userIdentityTokens?.map { t -> t.tokenType } ?: listOf()

        logger.debug("endpoints[$i]: endpointUrl=${endpoint.endpointUrl} securityPolicy=$securityPolicy securityMode=$securityMode userTokenTypes=$userTokenTypes")
    }

    // The sequence keeps the server's endpoint order and firstOrNull stops at the first match, so
    // when several endpoints match, the earliest listed wins. A null or empty endpointUrl accepts
    // any URL; otherwise it must equal the URL the server reported, compared before any host
    // override is applied.
    val endpoint = endpoints.asSequence()
        .filter { it.securityPolicyUri == clientSettings.securityPolicy.uri }
        .filter { it.securityMode == clientSettings.securityMode }
        .filter { StringUtils.isEmpty(clientSettings.endpointUrl) || clientSettings.endpointUrl == it.endpointUrl }
        .map { endpoint ->
            if (clientSettings.hostOverride.isEmpty()) {
                endpoint
            } else {
                // A port that is not a number, e.g. 'plc:abc', throws NumberFormatException here,
                // and the endpoint is kept unchanged with a warning.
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

    // If connecting fails, the client is disconnected before the original exception is rethrown,
    // so a half-built client is not left behind.
    return try {
        client.connectAsync().await()
    } catch (e: Exception) {
        client.disconnectAsync().await()
        throw e
    }
}

/**
 * Applied to both the discovery client and the session client, so both get the same connect and
 * acknowledge timeouts and run on the OpcUa shared executors, event loop and wheel timer.
 */
private fun OpcTcpClientTransportConfigBuilder.configureTransport(settings: ClientSettings) {
    setConnectTimeout(uint(settings.connectTimeout))
    setAcknowledgeTimeout(uint(settings.acknowledgeTimeout))
    // Share the threads
    setExecutor(OpcUa.SHARED_EXECUTOR)
    setScheduledExecutor(OpcUa.SHARED_SCHEDULED_EXECUTOR)
    setEventLoop(OpcUa.SHARED_EVENT_LOOP)
    setWheelTimer(OpcUa.SHARED_WHEEL_TIMER)
}

/**
 * With a colon, the text is split into host and port, e.g. 'server:4841' gives host 'server' and
 * port 4841; without one, only the hostname is passed to EndpointUtil.
 */
private fun EndpointDescription.replaceHostnameInEndpointUrl(hostOverride: String): EndpointDescription {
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

    // The key pair and certificate chain are required even for a SecurityPolicy None endpoint,
    // because the chain's first certificate also supplies the application URI below; the chain
    // must therefore be non-empty.
    val keyPair = settings.keyPair
        ?: throw UaException(StatusCodes.Bad_ConfigurationError, "KeyPair not configured")

    val certificateChain = settings.certificateChain
        ?: throw UaException(StatusCodes.Bad_ConfigurationError, "Certificate chain not configured")

    endpoint.userIdentityTokens?.map { it.tokenType }?.let {
        logger.debug("Using endpoint '{}' security={}, userTokenTypes={}", endpoint.endpointUrl, SecurityPolicy.fromUri(endpoint.securityPolicyUri), it)
    }

    // Buffers are 65535 bytes (max value of unsigned short); allow twice as many chunks
    // as there are max-size buffers in one max-size message.
    val numberOfBuffersPerMessage = settings.maxMessageSize / 65535
    // Example: maxMessageSize 2,097,152 divided by 65535 gives 32 by integer division, so 64
    // buffered writes are allowed per channel.
    val numberOfBufferedWritesPerChannel = numberOfBuffersPerMessage * 2
    val encodingLimits = EncodingLimits(65535, numberOfBufferedWritesPerChannel, settings.maxMessageSize, 128)

    val clientConfig = OpcUaClientConfig
        .builder()
        .apply {
            setApplicationName(LocalizedText.english("Ignition OPC UA Client"))
            // Null when the first certificate carries no SAN URI.
            setApplicationUri(getApplicationUri(certificateChain[0]))
            setProductUri("https://links.garvozo.com/website-scada")
            setEndpoint(endpoint)

            setRequestTimeout(uint(settings.requestTimeout))

            // Passed as a lambda, so sessionName() is evaluated when the builder's supplier is
            // called rather than once here.
            setSessionName { settings.sessionName() }
            setSessionTimeout(uint(settings.sessionTimeout))
            setIdentityProvider(settings.identityProvider)

            setMaxPendingPublishRequests(uint(settings.maxPendingPublishRequests))

            setEncodingLimits(encodingLimits)
            setMaxResponseMessageSize(uint(settings.maxMessageSize))
            setCertificateValidator(settings.certificateValidator)
            setKeepAliveFailuresAllowed(uint(settings.keepAliveFailuresAllowed))
            setKeepAliveInterval(uint(settings.keepAliveInterval))
            setKeepAliveTimeout(uint(settings.keepAliveTimeout))

            // With SecurityPolicy None no client certificate is configured; otherwise the whole
            // chain is set, with its first entry as the client certificate.
            if (endpoint.securityPolicyUri != SecurityPolicy.None.uri) {
                setKeyPair(keyPair)
                setCertificate(certificateChain[0])
                setCertificateChain(certificateChain.toTypedArray())
            }
        }
        .build()

    // The session transport uses the same configureTransport as discovery. The session initializer
    // runs OperationLimitsSessionInitializer as a future in the managed scope and maps its result
    // to Milo's Unit, the value type that SessionInitializer futures carry.
    val client = OpcUaClient.create(clientConfig) { b -> b.configureTransport(settings) }
    // The data type tree comes from the client itself (OpcUaClient.getDataTypeTree()); only the
    // operation limits are read by a session initializer.
    client.addSessionInitializer(
        SessionFsm.SessionInitializer { c: OpcUaClient, s: OpcUaSession ->
            coroutineScope.future(block = OperationLimitsSessionInitializer(logger, c, s, settings))
                .thenApply { org.eclipse.milo.opcua.stack.core.util.Unit.VALUE }
        }
    )
    return client
}

/**
 * Reads the URI from the certificate's subject alternative names.
 */
private fun getApplicationUri(certificate: X509Certificate): String? {
    return CertificateUtil.getSanUri(certificate).orElse(null)
}

/**
 * Used as the teardown callback in ManagedClient.create; it suspends until the disconnect future
 * completes.
 */
suspend fun uninitialize(client: OpcUaClient) {
    client.disconnectAsync().await()
}

// Reads the server's operation limits, capped by maxPerOperation when it is positive.
suspend fun OpcUaClient.readOperationLimits(session: OpcUaSession, maxPerOperation: Int): OperationLimits {
    // Values come back in nodesToRead order, which the indices 0, 1 and 2 below rely on. A maxAge
    // of 0 asks the server for current values, and no timestamps are requested because only values
    // are used.
    val readRequest = ReadRequest(
        newRequestHeader(session.authenticationToken), // header
        0.0,                                    // maxAge
        TimestampsToReturn.Neither,             // timestampsToReturn
        arrayOf(                                // nodesToRead
            ReadValueId(
                NodeIds.Server_ServerCapabilities_OperationLimits_MaxNodesPerRead,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
            ReadValueId(
                NodeIds.Server_ServerCapabilities_OperationLimits_MaxNodesPerWrite,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
            ReadValueId(
                NodeIds.Server_ServerCapabilities_OperationLimits_MaxMonitoredItemsPerCall,
                AttributeId.Value.uid(),
                null,
                QualifiedName.NULL_VALUE
            ),
        )
    )

    // The request is sent with the given session's authentication token.
    val values = sendRequestAsync(readRequest)
        .thenApply(ManagedClientReadResponseCast)
        .thenApply(ManagedClientReadResultsList)
        .await()

    // Example: with maxPerOperation 0, maxInt is Int.MAX_VALUE and a server limit of 1000 stays
    // 1000. With maxPerOperation 500, a server limit of 1000 becomes 500; a reported 0 becomes
    // Int.MAX_VALUE, then 500; a missing value becomes 500.
    val maxInt = if (maxPerOperation <= 0) Int.MAX_VALUE else maxPerOperation

    // A missing or non-UInteger value falls back to maxInt; a non-positive one means no limit.
    val maxNodesPerRead = ((values[0].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    val maxNodesPerWrite = ((values[1].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    val maxMonitoredItemsPerCall = ((values[2].value?.value as? UInteger)?.toInt() ?: maxInt)
        .let { if (it > 0) it else Int.MAX_VALUE }

    // Applying min a second time keeps a positive server value larger than maxPerOperation from
    // passing through uncapped.
    return OperationLimits(
        min(maxNodesPerRead, maxInt),
        min(maxNodesPerWrite, maxInt),
        min(maxMonitoredItemsPerCall, maxInt)
    )
}
