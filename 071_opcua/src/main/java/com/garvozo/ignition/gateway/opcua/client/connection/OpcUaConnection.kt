/*
 * Keeps one OPC UA client connection alive for the gateway and exposes server and session
 * diagnostics for it. startup() registers the instance in a process-wide map by name and launches
 * a coroutine that asks the lazily built managed client for a connection, retrying after a delay
 * until it succeeds. On the first success it creates the subscription manager. All status lives in
 * one immutable ConnectionState snapshot that the connect loop, the session listener and
 * shutdown() replace in turn. shutdown() runs in a fixed order: stop the loop, mark the connection
 * CLOSED, stop subscriptions, tear down the client within 30 seconds, then cancel the supervisor.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.client.ClientSettings
import com.garvozo.ignition.gateway.opcua.client.ManagedClient
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.atomic
import com.garvozo.ignition.gateway.opcua.util.DelaySequence
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.opcua.util.ktx.Variant.toRawValueUnsafe
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.secrets.SecretConfigKtx

import java.io.StringReader
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Optional
import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.openssl.PEMKeyPair
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener
import org.eclipse.milo.opcua.sdk.client.UaSession
import org.eclipse.milo.opcua.sdk.client.identity.AnonymousProvider
import org.eclipse.milo.opcua.sdk.client.identity.IdentityProvider
import org.eclipse.milo.opcua.sdk.client.identity.UsernameProvider
import org.eclipse.milo.opcua.sdk.client.identity.X509IdentityProvider
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.StatusCodes
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.eclipse.milo.opcua.stack.core.types.structured.ReferenceDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Implements the gateway's connection contract plus the browse, read and write interfaces. The key
 * material, certificate chain and validator passed in are handed unchanged to the client settings.
 */
internal class OpcUaConnection(
    private val context: GatewayContext,
    private val opcSubscriptionModel: OpcSubscriptionModel,
    internal val connectionName: String,
    internal val profileConfig: OpcConnectionConfig,
    internal val extensionConfig: OpcUaConnectionConfig,
    private val keyPair: KeyPair?,
    private val certificateChain: List<X509Certificate>?,
    private val certificateValidator: CertificateValidator
) : OpcConnection, OpcUaConnectionBrowse, OpcUaConnectionRead, OpcUaConnectionWrite {

    /**
     * Satisfies the self member that a supertype requires, and returns this instance.
     */
    override val self: OpcUaConnection get() = this

    /**
     * Every log line from this connection carries its name as fixed context, so output from
     * several connections can be told apart.
     */
    internal val logger: Logger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("connection-name" to connectionName)

    /**
     * The client and its settings are built on first access, which happens inside the connect
     * loop. If building throws, for example on an unreadable secret, Kotlin's lazy stores nothing
     * and the next attempt builds again. After one successful build, later configuration edits are
     * not read.
     */
    internal val managedClient: Managed<OpcUaClient> by lazy {
        val systemName = context.systemPropertiesManager.systemName
        // The session name is supplied from the gateway's system name and this connection.
        val sessionName = ClientSessionNameSupplier(systemName, this@OpcUaConnection)

        ManagedClient.create(
            coroutineScope,
            connectionName,
            with(extensionConfig) {
                // Arguments are positional, so their order must match the ClientSettings
                // constructor exactly.
                ClientSettings(
                    endpoint.discoveryUrl,
                    endpoint.endpointUrl,
                    endpoint.hostOverride,
                    endpoint.securityPolicy,
                    endpoint.securityMode,
                    sessionName,
                    advanced.sessionTimeout,
                    createIdentityProvider(),
                    keyPair,
                    certificateChain,
                    certificateValidator,
                    advanced.connectTimeout,
                    advanced.acknowledgeTimeout,
                    advanced.requestTimeout,
                    advanced.maxPerOperation,
                    advanced.maxReferencesPerNode,
                    advanced.maxPendingPublishRequests,
                    advanced.maxMessageSize,
                    keepAlive.failuresAllowed,
                    keepAlive.interval,
                    keepAlive.timeout
                )
            }
        )
    }

    /**
     * The identity follows the configured authentication type; with no authentication section the
     * session is anonymous. Secrets are decrypted here, so a secret that cannot be read fails the
     * connect attempt.
     */
    private fun createIdentityProvider(): IdentityProvider {
        // A configuration with no authentication section falls back to an anonymous session.
        val authentication = extensionConfig.authentication
            ?: return AnonymousProvider()

        return when (authentication.authenticationType) {
            OpcUaConnectionConfig.AuthenticationType.ANONYMOUS -> AnonymousProvider()
            // A missing username or password becomes an empty string rather than an error.
            OpcUaConnectionConfig.AuthenticationType.USERNAME -> UsernameProvider(
                authentication.username.orEmpty(),
                authentication.password?.plaintext().orEmpty(),
                certificateValidator
            )
            // Certificate authentication needs both a certificate PEM and a decryptable private
            // key PEM. If either is missing, it throws Bad_ConfigurationError, and the connect
            // loop reports that as a fault.
            OpcUaConnectionConfig.AuthenticationType.CERTIFICATE -> {
                val certificatePem = authentication.certificatePem
                    ?: throw UaException(StatusCodes.Bad_ConfigurationError, "certificate not configured")
                val privateKeyPem = authentication.privateKeyPem?.plaintext()
                    ?: throw UaException(StatusCodes.Bad_ConfigurationError, "private key not configured")

                // generateCertificates reads every certificate in the PEM, so a full chain can be
                // supplied, leaf first.
                val certificates = CertificateFactory.getInstance("X.509")
                    .generateCertificates(certificatePem.byteInputStream())
                    .map { it as X509Certificate }

                // The parsed chain and key are passed together to X509IdentityProvider.
                X509IdentityProvider(certificates, readPrivateKey(privateKeyPem))
            }
        }
    }

    /**
     * getOrThrow turns a failed decryption into an exception. That exception reaches the connect
     * loop's catch block and leaves the connection FAULTED until the next retry.
     */
    private fun SecretConfig.plaintext(): String =
        with(SecretConfigKtx) { getPlaintextString(context) }.getOrThrow()

    /**
     * Only the first PEM object is read. A traditional key-pair block yields PEMKeyPair and an
     * unencrypted PKCS#8 block yields PrivateKeyInfo; anything else, such as an encrypted key, is
     * rejected as unsupported.
     */
    private fun readPrivateKey(pem: String): PrivateKey {
        val converter = JcaPEMKeyConverter()
        return PEMParser(StringReader(pem)).use { parser ->
            when (val o = parser.readObject()) {
                is PEMKeyPair -> converter.getPrivateKey(o.privateKeyInfo)
                is PrivateKeyInfo -> converter.getPrivateKey(o)
                else -> throw UaException(StatusCodes.Bad_ConfigurationError, "unsupported private key PEM")
            }
        }
    }

    /**
     * Holds the four status fields together. Updates go through copy(), so a reader never sees a
     * state paired with a timestamp or error from a different transition.
     */
    private data class ConnectionState(
        val shutdown: Boolean,
        val state: OpcConnection.State,
        val timestamp: LocalDateTime?,
        val error: Throwable?
    )

    /**
     * Starts as UNKNOWN with no timestamp or error. It is replaced whole by the connect coroutine,
     * the session listener thread and shutdown().
     */
    private var connectionState by atomic(ConnectionState(false, OpcConnection.State.UNKNOWN, null, null))

    /**
     * Supplies the wait between failed connect attempts. Each value is in seconds, because the
     * loop multiplies it by 1000 for delay().
     */
    private val connectRetryDelay = DelaySequence(2, 32)

    /**
     * A single listener instance is registered on the client. It keeps the state in step with
     * session activity after the connect loop has finished.
     */
    private val sessionActivityListener: SessionActivityListener = MiloSessionActivityListener()

    /**
     * Parent job for every coroutine started here. It is cancelled last in shutdown(), after the
     * client has been torn down.
     */
    private val supervisor: CompletableJob by lazy(SupervisorJobFactory)
    /**
     * Both the managed client and the connect loop run in this scope, on the OPC UA dispatcher.
     */
    private val coroutineScope by lazy { CoroutineScope(supervisor + OpcUa.DISPATCHER) }

    /**
     * Created once the client first connects; it keeps the client's subscriptions in step with the
     * gateway's tag group model for this connection from then on, across reconnects.
     */
    @Volatile
    internal var subscriptionManager: OpcUaSubscriptionManager? = null
    /**
     * Set only when startup() launches the loop. shutdown() checks isInitialized before touching
     * it.
     */
    private lateinit var connectJob: Job

    /**
     * Returns at once; the actual connecting happens in the launched coroutine.
     */
    override fun startup() {
        // Registration happens before the shutdown check, so already shut-down connections can
        // still be looked up by name for diagnostics.
        CONNECTION_MAP[connectionName] = this

        // A shut-down instance is never restarted. connectJob stays uninitialized in that case.
        if (connectionState.shutdown) return

        // The loop exits only after an attempt reaches CONNECTED. Until then each failure waits
        // and tries again, unless the job is cancelled.
        connectJob = coroutineScope.launch {
            // keep retrying until a connection has been established
            do {
                try {
                    // Each attempt clears the previous timestamp and error, so the diagnostics
                    // never show a stale fault as current.
                    connectionState = connectionState.copy(
                        state = OpcConnection.State.CONNECTING,
                        timestamp = null,
                        error = null
                    )

                    // Obtaining the client is the step that connects. Any exception thrown here
                    // skips the rest of the try block.
                    val client = managedClient.get()

                    connectionState = connectionState.copy(
                        state = OpcConnection.State.CONNECTED,
                        timestamp = LocalDateTime.now(), error = null
                    )

                    // The listener is attached only after the first success. The loop then ends,
                    // so it is added once per startup.
                    client.addSessionActivityListener(sessionActivityListener)
                    // The null check keeps a single subscription manager for the lifetime of this
                    // instance.
                    if (subscriptionManager == null) {
                        subscriptionManager = OpcUaSubscriptionManager(
                            client,
                            connectionName,
                            extensionConfig.advanced.timestampSource,
                            opcSubscriptionModel
                        ).also { it.startup() }
                    }
                } catch (e: Exception) {
                    // If a UaException is found among the exception's causes, it is converted
                    // through UaExceptionAsThrowable; otherwise the original exception is stored.
                    val error = UaException.extract(e).map(UaExceptionAsThrowable).orElse(e)

                    connectionState = connectionState.copy(state = OpcConnection.State.FAULTED, error = error)

                    logger.debug("Unable to connect: ${error.message}", error)

                    // For example, if next() returns 2, the loop waits 2000 ms before trying
                    // again.
                    val next = connectRetryDelay.next()

                    logger.debug("Delaying reconnect for +$next seconds")

                    // delay() can be cancelled, so shutdown()'s cancelAndJoin ends a pending wait
                    // immediately.
                    delay(next * 1000)
                }
            } while (connectionState.state != OpcConnection.State.CONNECTED)
        }
    }

    override fun shutdown() {
        // Removing the entry first means diagnostics lookups stop finding this instance while it
        // tears down.
        CONNECTION_MAP.remove(connectionName)

        // This mirrors the early return in startup(). A connection that never started has no
        // connectJob, so joining it here would fail on the uninitialized lateinit.
        if (!::connectJob.isInitialized) return

        // The loop is stopped and awaited before the state is set to CLOSED. Otherwise a late
        // attempt could overwrite CLOSED with CONNECTING or FAULTED.
        runBlocking {
            connectJob.cancelAndJoin()
        }

        // The shutdown flag makes any later startup() on this instance return early. The CLOSED
        // state stops the session listener from reporting a fault while the session ends.
        connectionState = connectionState.copy(shutdown = true, state = OpcConnection.State.CLOSED)

        // The subscription manager stops following the model before the client goes away; a
        // failure is logged and teardown continues.
        try {
            // The safe call covers a connection that never connected, because no manager exists in
            // that case.
            subscriptionManager?.shutdown()
        } catch (t: Throwable) {
            logger.warn("SubscriptionManager shutdown failed", t)
        }

        try {
            // withTimeout throws TimeoutCancellationException after 30000 ms. That exception lands
            // in the catch block below, so shutdown still continues.
            runBlocking {
                // Client teardown is bounded to 30 seconds.
                withTimeout(30000L, UninitializeClientTask(this@OpcUaConnection))
            }
        } catch (t: Throwable) {
            logger.warn("ClientManager uninitialization took longer than 30 seconds", t)
        }

        runBlocking {
            // Cancelling the supervisor last also stops any coroutines the client may still have
            // running in this scope.
            supervisor.cancelAndJoin()
        }
    }

    override fun getState(): OpcConnection.State = connectionState.state
    override fun getFault(): Optional<Throwable> = Optional.ofNullable(connectionState.error)
    /**
     * This connection defines no aliases.
     */
    override fun getAliases(): List<String> = emptyList()
    override fun getConnectionTimestamp(): Optional<LocalDateTime> = Optional.ofNullable(connectionState.timestamp)

    /**
     * Keeps the state in step with the client's own session reconnects, which happen without the
     * connect loop.
     */
    private inner class MiloSessionActivityListener : SessionActivityListener {
        override fun onSessionActive(session: UaSession) {
            logger.debug("onSessionActive(): id=${session.sessionId} name=${session.sessionName}")

            // A session that becomes active again sets CONNECTED with a fresh timestamp and clears
            // the earlier error.
            connectionState = connectionState.copy(
                state = OpcConnection.State.CONNECTED,
                timestamp = LocalDateTime.now(),
                error = null
            )
        }

        override fun onSessionInactive(session: UaSession) {
            logger.debug("onSessionInactive(): id=${session.sessionId} name=${session.sessionName}")

            // Without this guard, the session ending during shutdown would overwrite CLOSED with
            // FAULTED.
            if (connectionState.state != OpcConnection.State.CLOSED) {
                connectionState = connectionState.copy(
                    state = OpcConnection.State.FAULTED,
                    timestamp = null,
                    error = Exception("session inactive: id=${session.sessionId} name=${session.sessionName}")
                )
            }
        }
    }

    /**
     * Wraps the list version for a single node and returns its only element.
     */
    internal fun getBrowseDesc(node: NodeId, nodeMaskClass: Int): BrowseDescription {
        return getBrowseDesc(listOf(node), nodeMaskClass)[0]
    }

    /**
     * Each description browses forward along hierarchical references, including subtypes. It uses
     * nodeMaskClass as the node class filter and requests every result field.
     */
    private fun getBrowseDesc(nodes: List<NodeId>, nodeMaskClass: Int): List<BrowseDescription> {
        return nodes.map { node: NodeId ->
            BrowseDescription(
                node,
                BrowseDirection.Forward,
                NodeIds.HierarchicalReferences,
                true,
                uint(nodeMaskClass),
                uint(BrowseResultMask.All.value)
            )
        }
    }

    /**
     * Browses one description with all its continuation points; the diagnostics closures call this
     * with the client they already hold.
     */
    internal suspend fun browse(
        client: OpcUaClient,
        browseDescription: BrowseDescription,
        maxReferencesPerNode: UInteger
    ): List<ReferenceDescription> = client.browse(browseDescription, maxReferencesPerNode)

    companion object {
        // Keyed by connection name. A later startup() under the same name replaces the earlier
        // entry.
        private val CONNECTION_MAP: ConcurrentMap<String, OpcUaConnection> = Maps.newConcurrentMap()

        fun getConnection(connectionName: String): OpcUaConnection? = CONNECTION_MAP[connectionName]

        // Both lookups return null when no connection with that name is registered.
        fun getConnectionDiagnostics(connectionName: String): ConnectionDiagnostics? =
            CONNECTION_MAP[connectionName]?.connectionDiagnostics

        fun getServerDiagnostics(connectionName: String): ServerDiagnostics? =
            CONNECTION_MAP[connectionName]?.serverDiagnostics
    }

    private val connectionDiagnostics = ConnectionDiagnosticsImpl()

    private inner class ConnectionDiagnosticsImpl : ConnectionDiagnostics {

        // Before the first connect there is no subscription manager, which is reported as an
        // empty list.
        override val subscriptionDetails: List<SubscriptionDetails>
            get() = subscriptionManager?.getSubscriptionDetails() ?: emptyList()

        // Like the property above, this returns an empty list until the subscription manager
        // exists.
        override fun getNodeDetails(subscriptionName: String): List<NodeDetails> {
            return subscriptionManager?.getNodeDetails(subscriptionName) ?: emptyList()
        }
    }

    private val serverDiagnostics = ServerDiagnosticsImpl()

    private inner class ServerDiagnosticsImpl : ServerDiagnostics {
        // Blocks the calling thread while ServerDiagnosticsClientTask obtains the client. It then
        // reads all values in a single request.
        override fun getServerDiagnostics(): ServerInformation? {
            val client = runBlocking(
                block = ServerDiagnosticsClientTask(this@OpcUaConnection)
            )

            val buildInfoNodeIds = listOf(
                NodeIds.Server_ServerStatus_BuildInfo_ProductUri,
                NodeIds.Server_ServerStatus_BuildInfo_ManufacturerName,
                NodeIds.Server_ServerStatus_BuildInfo_SoftwareVersion,
                NodeIds.Server_ServerStatus_BuildInfo_BuildNumber,
                NodeIds.Server_ServerStatus_BuildInfo_BuildDate
            )

            // The trailing index comments count within this list. In the combined read, each index
            // is shifted by 5 because the build-info values come first. For example,
            // CurrentSessionCount is 1 here and serverInfo[6] below.
            val serverDiagnosticNodeIds = listOf(
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_ServerViewCount, // 0
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_CurrentSessionCount, // 1
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_CumulatedSessionCount, // 2
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_SecurityRejectedSessionCount, // 3
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_RejectedSessionCount, // 4
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_SessionTimeoutCount, // 5
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_SessionAbortCount, // 6
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_CurrentSubscriptionCount, // 7
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_CumulatedSubscriptionCount, //8
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_PublishingIntervalCount, //9
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_SecurityRejectedRequestsCount, //10
                NodeIds.Server_ServerDiagnostics_ServerDiagnosticsSummary_RejectedRequestsCount //11
            )

            val serverStatusNodeIds = listOf(
                NodeIds.Server_ServerStatus_StartTime,
                NodeIds.Server_ServerStatus_CurrentTime
            )
            val sdFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX")

            // A max age of 0.0 asks the server for current values, not cached ones. The combined
            // list holds 5 build-info, 12 counter, 2 time and 1 flag entry, so it spans indices 0
            // to 19.
            val serverInfo = client.readValues(
                0.0,
                TimestampsToReturn.Both,
                buildInfoNodeIds + serverDiagnosticNodeIds + serverStatusNodeIds +
                    NodeIds.Server_ServerDiagnostics_EnabledFlag
            )

            // Each entry is unwrapped from DataValue to Variant to its raw value. The casts assume
            // the server returns the standard types for these nodes.
            return ServerInformation(
                arrayListOf(
                    "productUri" to serverInfo[0].value.value as String?,
                    "manufacturerName" to serverInfo[1].value.value as String?,
                    "softwareVersion" to serverInfo[2].value.value as String?,
                    "buildNumber" to serverInfo[3].value.value as String?,
                    "buildDate" to sdFormat.format((serverInfo[4].value.value as DateTime?)?.javaDate)
                ),
                arrayListOf(
                    "serverViewCount" to serverInfo[5].value.value as UInteger?,
                    "currentSessionCount" to serverInfo[6].value.value as UInteger?,
                    "cumulatedSessionCount" to serverInfo[7].value.value as UInteger?,
                    "securityRejectedSessionCount" to serverInfo[8].value.value as UInteger?,
                    "rejectedSessionCount" to serverInfo[9].value.value as UInteger?,
                    "sessionTimeoutCount" to serverInfo[10].value.value as UInteger?,
                    "sessionAbortCount" to serverInfo[11].value.value as UInteger?,
                    "currentSubscriptionCount" to serverInfo[12].value.value as UInteger?,
                    "cumulatedSubscriptionCount" to serverInfo[13].value.value as UInteger?,
                    "publishingIntervalCount" to serverInfo[14].value.value as UInteger?,
                    "securityRejectedRequestsCount" to serverInfo[15].value.value as UInteger?,
                    "rejectedRequestsCount" to serverInfo[16].value.value as UInteger?
                ),
                arrayListOf(
                    "startTime" to sdFormat.format((serverInfo[17].value.value as DateTime?)?.javaDate),
                    "currentTime" to sdFormat.format((serverInfo[18].value.value as DateTime?)?.javaDate),
                    "state" to connectionState.state.name
                ),
                serverInfo[19].value.value as Boolean
            )
        }

        // Walks three browse levels: the sessions under the diagnostics summary, then each
        // session's diagnostic objects, then each object's variables. Every variable is read one
        // at a time, and each browse runs in its own blocking call.
        override fun getSessionDiagnostics(): Map<String, SessionInfo> {
            val valueMap = mutableMapOf<String, SessionInfo>()
            val client = runBlocking(
                block = SessionDiagnosticsClientTask(this@OpcUaConnection)
            )
            val references = runBlocking(
                block = SessionSummaryBrowseTask(
                    this@OpcUaConnection,
                    client
                )
            )

            for (ref in references) {
                val thisSessionInfo = SessionInfo()
                val sessionDiagReferences = runBlocking(
                    block = SessionObjectVariablesBrowseTask(
                        this@OpcUaConnection,
                        client,
                        ref
                    )
                )

                for (sessionDiagRef in sessionDiagReferences) {
                    val sessionChildRefs = runBlocking(
                        block = SessionDiagnosticsVariablesBrowseTask(
                            this@OpcUaConnection,
                            sessionDiagRef,
                            client
                        )
                    )
                    for (childRef in sessionChildRefs) {
                        // The parent object's type definition decides which SessionInfo list the
                        // child's value joins.
                        val typeDefinition = sessionDiagRef.typeDefinition.toNodeId(client.namespaceTable).get()
                        // The child's expanded node id is resolved against the client's namespace
                        // table before the read.
                        val value = client.readValue(0.0, TimestampsToReturn.Both, childRef.nodeId.toNodeIdOrThrow(client.namespaceTable))
                        var convertedVal: Any?

                        if (value.value.value is NodeId) {
                            val nodeId = value.value.value as NodeId
                            convertedVal = nodeId.toParseableString()
                        } else {
                            // Other values are decoded with the client's static encoding context.
                            convertedVal = value.value.toRawValueUnsafe(client.staticEncodingContext)
                            // array values are reported as a list of their string forms
                            if (convertedVal != null && convertedVal.javaClass.isArray) {
                                val arrayValue = ArrayList<String>()
                                (convertedVal as Array<*>).forEach { elem -> arrayValue.add("$elem") }
                                convertedVal = arrayValue
                            }
                        }

                        // The child's display name becomes the key, or an empty string when it has
                        // no text.
                        val paramValuePair = (childRef.displayName.text ?: "") to convertedVal

                        // Children of any other parent type are read but not stored. Subscription
                        // diagnostics entries are each wrapped in their own single-element list.
                        if (NodeIds.SessionDiagnosticsVariableType == typeDefinition) {
                            thisSessionInfo.sessionDiagnostics.add(paramValuePair)
                        } else if (NodeIds.SessionSecurityDiagnosticsType == typeDefinition) {
                            thisSessionInfo.sessionSecurityDiagnostics.add(paramValuePair)
                        } else if (NodeIds.SubscriptionDiagnosticsArrayType == typeDefinition) {
                            thisSessionInfo.subscriptionDiagnostics.add(listOf(paramValuePair))
                        }
                    }
                }
                // Sessions are keyed by display name, so two sessions with the same name leave
                // only the last one in the map.
                valueMap[ref.displayName.text ?: ""] = thisSessionInfo
            }

            return valueMap
        }

        // Writes the server's diagnostics EnabledFlag. It returns whether the single write's
        // status code was good.
        override fun setEnabledFlag(value: Boolean): Boolean? {
            val client = runBlocking(
                block = EnabledFlagClientTask(this@OpcUaConnection)
            )
            return client.writeValues(listOf(NodeIds.Server_ServerDiagnostics_EnabledFlag), listOf(DataValue(Variant(value))))[0].isGood
        }
    }
}
