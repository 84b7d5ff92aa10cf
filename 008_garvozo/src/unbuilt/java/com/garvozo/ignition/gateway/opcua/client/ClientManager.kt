/*
 * Connects to a remote OPC UA server by overriding the initialize and uninitialize hooks of its
 * managed-object base class: discovery fetches the endpoints, the first endpoint that passes three
 * filters and a mapping step is chosen, and the server certificate is checked when a security
 * policy is configured. createClient turns the chosen endpoint and ClientSettings into an
 * OpcUaClient, and initializeObject then connects it. uninitializeObject awaits disconnect on the
 * client that initializeObject returned. readOperationLimits reads three server capability values
 * and clamps them to a per-operation maximum.
 */
package com.garvozo.ignition.gateway.opcua.client

import com.garvozo.ignition.gateway.opcua.server.api.OpcUaCtx
import com.garvozo.ignition.gateway.opcua.util.ManagedObject
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import java.net.InetAddress
import java.net.URI
import java.net.URISyntaxException
import java.net.UnknownHostException
import java.security.KeyPair
import java.security.cert.X509Certificate
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.future.await
import org.eclipse.milo.opcua.binaryschema.gson.JsonBsdParser
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.OpcUaSession
import org.eclipse.milo.opcua.sdk.client.api.config.OpcUaClientConfig
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider
import org.eclipse.milo.opcua.stack.client.DiscoveryClient
import org.eclipse.milo.opcua.stack.client.UaStackClient
import org.eclipse.milo.opcua.stack.core.AttributeId
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.channel.MessageLimits
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.serialization.EncodingLimits
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.ApplicationDescription
import org.eclipse.milo.opcua.stack.core.types.structured.EndpointDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ReadRequest
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId
import org.eclipse.milo.opcua.stack.core.util.CertificateUtil
import org.eclipse.milo.opcua.stack.core.util.CertificateValidationUtil
import org.eclipse.milo.opcua.stack.core.util.EndpointUtil
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Responsible for maintaining a connection to a remote server.
 *
 */
class ClientManager(
  private val connectionName: String,
  internal val clientSettings: ClientSettings
) : ManagedObject<OpcUaClient>() {

  companion object {

    // ClientManager specific session data keys
    const val SESSION_DATA_TYPE_TREE = "ClientManager.DataTypeTree"
    /**
     * Both keys begin with the class name, which keeps them apart from session data keys that do
     * not share that prefix.
     */
    const val SESSION_OPERATION_LIMITS = "ClientManager.OperationLimits"

  }

  override fun coroutineContext(): CoroutineContext = OpcUaCtx

  /**
   * Every message from this logger carries the connection name from the constructor as fixed
   * context.
   */
  internal val logger: Logger = LoggerFactory.getLogger(javaClass)
    .toFixedContextLogger("connection-name" to connectionName)

  /**
   * Discovery, endpoint selection, certificate checks, client creation and connect happen in that
   * order, and any exception thrown along the way leaves initialization failed.
   */
  override suspend fun initializeObject(): OpcUaClient {
    logger.debug("initializing $connectionName")
    // Discovery uses discoveryUrl, not endpointUrl, and suspends until the endpoint list arrives;
    // a discovery failure propagates out of this method.
    val endpoints = DiscoveryClient.getEndpoints(clientSettings.discoveryUrl).await()
    endpoints.forEachIndexed { i, endpoint ->
      val security = SecurityPolicy.fromUriSafe(endpoint.securityPolicyUri)
        .map(ClientManagerSecurityPolicyText)
        .orElse("n/a")
      // A null token list is logged as an empty list rather than failing the loop.
      val tokenTypes = endpoint.userIdentityTokens?.map { it.tokenType } ?: emptyList()
      logger.debug("endpoints[$i]: security=$security userTokenTypes=$tokenTypes")
    }

    // first endpoint that passes the configured filters, mapped to its final form
    val endpoint = endpoints.asSequence()
      .filter(ClientManagerInitializeObjectEndpointClosure(this))
      .filter(ClientManagerInitializeObjectEndpointClosure2(this))
      .filter(ClientManagerInitializeObjectEndpointClosure3(this))
      .map(ClientManagerInitializeObjectEndpointClosure4(this))
      .firstOrNull() ?: throw UaException(StatusCodes.Bad_ConfigurationError, "no matching endpoints found")

    // The gate tests the configured policy, not the chosen endpoint's policy, so these checks are
    // skipped only when settings ask for None.
    if (clientSettings.securityPolicy != SecurityPolicy.None) {
      // A mismatch between the certificate's application URI and the server's applicationUri
      // throws from validateApplicationUri before the try block, so it aborts initialization.
      val serverCertificate: X509Certificate = CertificateUtil.decodeCertificate(endpoint.serverCertificate.bytesOrEmpty())
      val applicationDescription: ApplicationDescription = endpoint.server
      CertificateValidationUtil.validateApplicationUri(serverCertificate, applicationDescription.applicationUri)

      // Hostname problems only produce warnings; the connection still goes ahead with the same
      // endpoint.
      try {
        // parseServerAuthority throws URISyntaxException when the authority cannot be read as host
        // and port, which is caught below.
        val uri = URI(endpoint.endpointUrl).parseServerAuthority()
        val hostname = uri.host
        val address = InetAddress.getByName(hostname)
        if (!address.isAnyLocalAddress && !address.isLoopbackAddress) {
          CertificateValidationUtil.validateHostnameOrIpAddress(
            serverCertificate,
            hostname,
            address.hostAddress,
            address.canonicalHostName
          )
        }
      } catch (x: UaException) {
        logger.warn("Server Hostname/IP not present in certificate", x)
      } catch (x: URISyntaxException) {
        logger.warn("Error parsing endpoint URL: {}", endpoint.endpointUrl, x)
      } catch (x: UnknownHostException) {
        logger.warn("Unknown host in endpoint URL: {}", endpoint.endpointUrl, x)
      }
    }

    // This throws before any connect attempt when the key pair or certificate chain is missing.
    val client = createClient(endpoint, clientSettings)

    try {
      // The connect future completes with the client itself, and that client becomes the managed
      // value later passed to uninitializeObject.
      return client.connect().await() as OpcUaClient
    } catch (x: Exception) {
      // Disconnect is started so a half-opened client is not left behind, but it is not awaited
      // before the original exception is rethrown.
      client.disconnect()
      throw x
    }
  }

  override suspend fun uninitializeObject(value: OpcUaClient) {
    logger.debug("uninitializing $connectionName")

    // Awaiting the disconnect means uninitialization finishes only after the client has closed.
    value.disconnect().await()
  }

  private fun createClient(endpoint: EndpointDescription, clientSettings: ClientSettings): OpcUaClient {
    // Both credentials are required even for a None endpoint, because the first certificate also
    // supplies the application URI.
    if (clientSettings.keyPair == null) {
      throw UaException(StatusCodes.Bad_ConfigurationError, "KeyPair not configured")
    }

    if (clientSettings.certificateChain == null) {
      throw UaException(StatusCodes.Bad_ConfigurationError, "Certificate chain not configured")
    }

    endpoint.userIdentityTokens?.let { tokenTypes ->

      logger.debug(
        "Using endpoint '{}' security={}, userTokenTypes={}",
        endpoint.endpointUrl,
        SecurityPolicy.fromUri(endpoint.securityPolicyUri),
        tokenTypes.map { it.tokenType }
      )
    }

    // An empty username selects anonymous login; otherwise the password and the configured
    // certificate validator go to the username provider.
    val identityProvider: IdentityProvider = if (clientSettings.username.isEmpty()) {
      AnonymousProvider()
    } else {
      UsernameProvider(
        clientSettings.username,
        clientSettings.password,
        clientSettings.certificateValidator
      )
    }

    // The chunk count allows twice the chunks a full message needs: with maxMessageSize 2,097,152,
    // integer division by 65535 gives 32, so 64 chunks are allowed.
    val transportLimits = MessageLimits(
      65535,
      clientSettings.maxMessageSize / 65535 * 2,
      clientSettings.maxMessageSize
    )

    // The first two limits come from settings, while the third argument is fixed at 128.
    val encodingLimits = EncodingLimits(
      clientSettings.maxArrayLength,
      clientSettings.maxStringLength,
      128
    )

    // The application URI comes from the SAN URI of the first certificate in the chain and is null
    // when the certificate has none.
    val config = OpcUaClientConfig.builder()
      .setApplicationName(LocalizedText.english("Ignition OPC UA Client"))
      .setApplicationUri(clientSettings.certificateChain[0].getApplicationUri())
      .setProductUri("https://vendor.example/scada-software/")
      .setEndpoint(endpoint)
      .setConnectTimeout(Unsigned.uint(clientSettings.connectTimeout))
      .setAcknowledgeTimeout(Unsigned.uint(clientSettings.acknowledgeTimeout))
      .setRequestTimeout(Unsigned.uint(clientSettings.requestTimeout))
      .setSessionName(clientSettings.sessionName)
      .setSessionTimeout(Unsigned.uint(clientSettings.sessionTimeout))
      .setIdentityProvider(identityProvider)
      .setBsdParser(JsonBsdParser())
      .setMaxPendingPublishRequests(Unsigned.uint(clientSettings.maxPendingPublishRequests))
      .setMessageLimits(transportLimits)
      .setEncodingLimits(encodingLimits)
      .setCertificateValidator(clientSettings.certificateValidator)
      .setKeepAliveFailuresAllowed(Unsigned.uint(clientSettings.keepAliveFailuresAllowed))
      .setKeepAliveInterval(Unsigned.uint(clientSettings.keepAliveInterval))
      .setKeepAliveTimeout(Unsigned.uint(clientSettings.keepAliveTimeout))
      .apply {
        // This tests the chosen endpoint's policy, so the key pair and certificates are attached
        // only when that endpoint is secured.
        if (endpoint.securityPolicyUri != SecurityPolicy.None.uri) {
          setKeyPair(clientSettings.keyPair).setCertificate(clientSettings.certificateChain[0])
          setCertificateChain(clientSettings.certificateChain.toTypedArray())
        }
      }
      .build()

    // The initializers are registered right after creation and before initializeObject calls
    // connect, so they are in place for the first session.
    return OpcUaClient.create(config).apply {
      addSessionInitializer(ClientManagerCreateClientClosure2(this@ClientManager))
      addSessionInitializer(ClientManagerCreateClientClosure3(this@ClientManager, clientSettings))
    }
  }

  /**
   * Reads the values of the OperationLimits properties from the server and
   * returns them in an [OperationLimits] instance.
   *
   * Clamps results to be within [1, max], where max is `maxPerOperation`,
   * or [Int.MAX_VALUE] if `maxPerOperation` is not positive.
   *
   * @param client          The client.
   * @param session         The session.
   * @param maxPerOperation The maximum number of values to return per operation.
   * @return Max operation limits.
   */
  internal suspend fun readOperationLimits(
    client: UaStackClient,
    session: OpcUaSession,
    maxPerOperation: Int
  ): OperationLimits {

    // The array order sets the result indexes used below: 0 is read, 1 is write, 2 is monitored
    // items.
    val properties = arrayOf(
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
      )
    )

    // A max age of 0.0 asks the server for current values, and Neither leaves timestamps out of
    // the reply.
    val request = ReadRequest(
      client.newRequestHeader(session.authenticationToken, Unsigned.uint(5000)),
      0.0,
      TimestampsToReturn.Neither,
      properties
    )

    // The request goes through the stack client with the session's authentication token, and the
    // results come back in the same order as the nodes that were read.
    val results = client.sendRequest(request)
      .thenApply(ClientManagerReadOperationLimitsValuesClosure)
      .thenApply(ClientManagerReadResultsList)
      .await()

    // A maxPerOperation of 0 or below means no cap of its own, so only the server's values limit
    // the result.
    val max = if (maxPerOperation <= 0) {
      Int.MAX_VALUE
    } else {
      maxPerOperation
    }

    // A missing, non-UInteger or non-positive server value falls back to max; for example, a
    // server value of 0 with maxPerOperation 500 gives 500, 1000 with 500 gives 500, and 2000 with
    // maxPerOperation 0 gives 2000.
    fun getMaxNodesPerRead() = (results[0].value?.value as? UInteger)
      ?.toInt()
      ?.takeUnless { i -> i <= 0 } ?: max
    val maxNodesPerRead = minOf(getMaxNodesPerRead(), max)

    fun getMaxNodesPerWrite() = (results[1].value?.value as? UInteger)
      ?.toInt()
      ?.takeUnless { i -> i <= 0 } ?: max
    val maxNodesPerWrite = minOf(getMaxNodesPerWrite(), max)

    fun getMaxMonitoredItemsPerCall() = (results[2].value?.value as? UInteger)
      ?.toInt()
      ?.takeUnless { i -> i <= 0 } ?: max
    val maxMonitoredItemsPerCall = minOf(getMaxMonitoredItemsPerCall(), max)

    return OperationLimits(
      maxNodesPerRead,
      maxNodesPerWrite,
      maxMonitoredItemsPerCall
    )
  }

  /**
   * This returns null when the certificate carries no SAN URI.
   */
  private fun X509Certificate.getApplicationUri(): String? {
    return CertificateUtil.getSanUri(this).orElse(null)
  }

  /**
   * Creates a new instance of [EndpointDescription] from `endpoint` using the `hostOverride` in the URL.
   *
   * @param endpoint the endpoint to copy.
   * @param hostOverride _hostname_ or _hostname:port_ to use.
   * @return a new instance of [EndpointDescription] using `hostOverride`.
   */
  internal fun replaceHostnameInEndpointUrl(endpoint: EndpointDescription, hostOverride: String): EndpointDescription {
    // "plant-host:4840" splits into host "plant-host" and port 4840; only the first two pieces are
    // used, and a non-numeric port makes toInt throw.
    if (hostOverride.contains(":")) {
      val ss = hostOverride.split(":")
      val hostname = ss[0]
      val port = ss[1].toInt()
      return EndpointUtil.updateUrl(endpoint, hostname, port)
    } else {
      // With no colon, only the host changes and the port already in the endpoint URL is kept.
      return EndpointUtil.updateUrl(endpoint, hostOverride)
    }
  }

  /**
   * Bundles together settings that are used when configuring an [OpcUaClient].
   */
  data class ClientSettings(

    val discoveryUrl: String,
    val endpointUrl: String,
    val hostOverride: String,
    val securityPolicy: SecurityPolicy,
    val securityMode: MessageSecurityMode,

    val sessionName: () -> String,
    val sessionTimeout: Long,

    val username: String,
    val password: String,

    val keyPair: KeyPair?,
    val certificateChain: List<X509Certificate>?,
    val certificateValidator: CertificateValidator,

    val typeDictionaryFragmentSize: Int,

    val connectTimeout: Long,
    val acknowledgeTimeout: Long,
    val requestTimeout: Long,

    val maxPerOperation: Int,
    val maxReferencesPerNode: Int,
    val maxPendingPublishRequests: Int,

    val maxMessageSize: Int,
    val maxArrayLength: Int,
    val maxStringLength: Int,

    val keepAliveFailuresAllowed: Long,
    val keepAliveInterval: Long,
    val keepAliveTimeout: Long
  )

}
