package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.client.ClientSettings
import com.garvozo.ignition.gateway.opcua.client.ManagedClient
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.AtomicProperty
import com.garvozo.ignition.gateway.opcua.util.DelaySequence
import com.garvozo.ignition.gateway.opcua.util.Managed
import com.garvozo.ignition.gateway.opcua.util.getValue
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger

import java.security.KeyPair
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentMap

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

import org.eclipse.milo.opcua.sdk.client.OpcUaClient
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener
import org.eclipse.milo.opcua.sdk.client.UaSession
import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaSubscription
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned.uint
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseDirection
import org.eclipse.milo.opcua.stack.core.types.enumerated.BrowseResultMask
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn
import org.eclipse.milo.opcua.stack.core.types.structured.BrowseDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class OpcUaConnection(
    private val context: GatewayContext,
    private val connectionName: String,
    internal val serverSettings: OPCServerSettingsRecord,
    internal val connectionSettings: OpcUaConnectionSettings,
    private val keyPair: KeyPair?,
    private val certificateChain: List<X509Certificate>?,
    private val certificateValidator: CertificateValidator
) : OpcConnection, OpcUaConnectionBrowse, OpcUaConnectionRead, OpcUaConnectionWrite {

    override fun self(): OpcUaConnection = this

    internal val logger: Logger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger("connection-name" to connectionName)

    internal val managedClient: Managed<OpcUaClient> by lazy {
        val systemName = context.systemPropertiesManager?.systemName
        val sessionName = OpcUaConnectionManagedClientSessionNameClosure2x1(systemName, this@OpcUaConnection)

        ManagedClient.create(
            coroutineScope,
            connectionName,
            with(connectionSettings) {
                ClientSettings(
                    discoveryUrl,
                    endpointUrl,
                    hostOverride,
                    securityPolicy,
                    securityMode,
                    sessionName,
                    sessionTimeout,
                    username,
                    password,
                    keyPair,
                    certificateChain,
                    certificateValidator,
                    typeDictionaryFragmentSize,
                    connectTimeout,
                    acknowledgeTimeout,
                    requestTimeout,
                    maxPerOperation,
                    maxReferencesPerNode,
                    maxPendingPublishRequests,
                    maxMessageSize,
                    maxArrayLength,
                    maxStringLength,
                    keepAliveFailuresAllowed,
                    keepAliveInterval,
                    keepAliveTimeout
                )
            }
        )
    }

    private data class ConnectionState(
        val shutdown: Boolean,
        val state: OpcConnection.State,
        val timestamp: LocalDateTime?,
        val error: Throwable?
    )

    private var connectionState by AtomicProperty(ConnectionState(false, OpcConnection.State.UNKNOWN, null, null))

    private val connectRetryDelay = DelaySequence(2, 32)

    private val subscriptionListener: UaSubscriptionManager.SubscriptionListener = MiloSubscriptionListener()
    private val sessionActivityListener: SessionActivityListener = MiloSessionActivityListener()

    private val supervisor: CompletableJob by lazy(OpcUaConnectionSupervisorClosure2)
    private val coroutineScope by lazy { CoroutineScope(supervisor + OpcUa.DISPATCHER) }
    internal val subscriptionModel by lazy {
        OpcUaSubscriptionModel(
            connectionName,
            managedClient,
            context.opcManager.subscriptionModel,
            coroutineScope
        )
    }
    private lateinit var connectJob: Job

    override fun startup(model: OpcSubscriptionModel) {
        // Registration happens before the enabled check, so disabled or already shut-down
        // connections can still be looked up by name for diagnostics.
        CONNECTION_MAP[connectionName] = this

        // A shut-down instance is never restarted. connectJob stays uninitialized in that case, as
        // it does when disabled.
        if (!isEnabled || connectionState.shutdown) return

        subscriptionModel.startup()

        connectJob = coroutineScope.launch {
            // keep retrying until a connection has been established
            do {
                try {
                    // Each attempt resets to CONNECTING and clears the prior timestamp and error,
                    // so getFault() only reports the failure of the latest attempt.
                    connectionState = connectionState.copy(
                        state = OpcConnection.State.CONNECTING,
                        timestamp = null,
                        error = null
                    )

                    // This suspends until the managed client is connected, or throws. Reaching the
                    // next line means the connection succeeded.
                    val client = managedClient.get()

                    connectionState = connectionState.copy(
                        state = OpcConnection.State.CONNECTED,
                        timestamp = LocalDateTime.now(), error = null
                    )

                    // Listeners are attached only after a successful connect. Session activity
                    // from this point on drives the state between CONNECTED and FAULTED.
                    client.addSessionActivityListener(sessionActivityListener)
                    client.subscriptionManager.addSubscriptionListener(subscriptionListener)
                } catch (e: Exception) {
                    // The UaException cause is unwrapped when one exists, so the stored fault and
                    // log show the underlying error rather than a wrapper. Otherwise the original
                    // exception is kept.
                    val error = UaException.extract(e).map(OpcUaConnectionStartupErrorClosure1x1).orElse(e)

                    connectionState = connectionState.copy(state = OpcConnection.State.FAULTED, error = error)

                    logger.debug("Unable to connect: ${error.message}", error)

                    // The delay grows from 2 up to a cap of 32 seconds between failed attempts,
                    // and is converted to milliseconds for delay().
                    val next = connectRetryDelay.next()

                    logger.debug("Delaying reconnect for +$next seconds")

                    delay(next * 1000)
                }
            } while (connectionState.state != OpcConnection.State.CONNECTED)
        }
    }

    override fun shutdown() {
        CONNECTION_MAP.remove(connectionName)

        // This mirrors the early return in startup(). A disabled connection never launched
        // connectJob, so joining it here would fail on the uninitialized lateinit.
        if (!isEnabled) return

        runBlocking {
            // The connect loop is stopped first so it cannot flip the state back to CONNECTING or
            // CONNECTED after it is marked CLOSED below.
            connectJob.cancelAndJoin()
        }

        // CLOSED must be set before the session goes inactive during teardown. onSessionInactive
        // checks for CLOSED and leaves the state alone instead of reporting FAULTED.
        connectionState = connectionState.copy(shutdown = true, state = OpcConnection.State.CLOSED)

        try {
            runBlocking {
                with(subscriptionModel) {
                    // Last known qualities are stored before the subscription model is shut down,
                    // so clients see the stored qualities rather than stale good values.
                    sendMessage(OpcUaSubscriptionModel.Message.StoreLastKnownQualities)
                }

                // Subscription model shutdown is bounded to 30 seconds. A timeout or other failure
                // is logged and teardown continues.
                withTimeout(30000L, OpcUaConnectionShutdownClosure2x1(this@OpcUaConnection))
            }
        } catch (t: Throwable) {
            logger.warn("SubscriptionModel shutdown took longer than 30 seconds", t)
        }

        try {
            runBlocking {
                // Client teardown gets its own 30 second bound, independent of the subscription
                // model step above.
                withTimeout(30000L, OpcUaConnectionShutdownClosure3x1(this@OpcUaConnection))
            }
        } catch (t: Throwable) {
            logger.warn("ClientManager uninitialization took longer than 30 seconds", t)
        }

        runBlocking {
            // The supervisor is cancelled last so the coroutines launched from coroutineScope
            // during the steps above still run until teardown finishes.
            supervisor.cancelAndJoin()
        }
    }

    override fun getName(): String = connectionName
    override fun getState(): OpcConnection.State {
        // A disabled connection reports DISABLED no matter what connectionState holds.
        if (!isEnabled) return OpcConnection.State.DISABLED
        return connectionState.state
    }
    override fun getFault(): Throwable? = connectionState.error
    override fun getAliases(): List<String> = emptyList()
    override fun getType(): String = "com.garvozo.OpcUaServerType"
    override fun isEnabled(): Boolean = connectionSettings.isEnabled
    override fun getConnectionTimestamp(): LocalDateTime? = connectionState.timestamp

    private inner class MiloSubscriptionListener : UaSubscriptionManager.SubscriptionListener {
        override fun onKeepAlive(subscription: UaSubscription, publishTime: DateTime) {
            logger.debug(
                "Received keep-alive, subscriptionId={}, publishTime={}",
                subscription.subscriptionId, publishTime.javaDate
            )
        }

        override fun onStatusChanged(subscription: UaSubscription, status: StatusCode) {
            logger.info("Subscription status changed, subscriptionId={}, status={}", subscription.subscriptionId, status)

            // A status change drops the subscription from the model. The flag differs from the
            // transfer-failed case below, which passes false.
            subscriptionModel
                .offerMessage(OpcUaSubscriptionModel.Message.RemoveSubscription(subscription, true))
        }

        override fun onPublishFailure(exception: UaException) {
            logger.debug("Publish failure: {}", exception.message, exception)
        }

        override fun onNotificationDataLost(subscription: UaSubscription) {
            val subscriptionId = subscription.subscriptionId

            logger.warn("Notification data lost on subscriptionId=$subscriptionId, calling ResendData...")

            // ResendData is issued asynchronously, so the listener callback returns without
            // waiting on a server round trip.
            coroutineScope.launch(
                block = OpcUaConnectionMiloSubscriptionListenerOnNotificationDataLostClosure2(
                    this@OpcUaConnection,
                    subscriptionId
                )
            )
        }

        override fun onSubscriptionTransferFailed(subscription: UaSubscription, statusCode: StatusCode) {
            logger.info("Subscription transfer failed, id={}, status={}", subscription.subscriptionId, statusCode)

            subscriptionModel
                .offerMessage(OpcUaSubscriptionModel.Message.RemoveSubscription(subscription, false))
        }

        override fun onSubscriptionWatchdogTimerElapsed(subscription: UaSubscription) {
            logger.warn("Subscription watchdog timer elapsed, id={}", subscription.subscriptionId)

            // The watchdog callback is launched in the background, and the removal message below
            // is queued without waiting for it.
            coroutineScope.launch(
                block = OpcUaConnectionMiloSubscriptionListenerOnSubscriptionWatchdogTimerElapsedClosure(
                    this@OpcUaConnection,
                    subscription
                )
            )

            subscriptionModel
                .offerMessage(OpcUaSubscriptionModel.Message.RemoveSubscription(subscription, true))
        }
    }

    private inner class MiloSessionActivityListener : SessionActivityListener {
        override fun onSessionActive(session: UaSession) {
            logger.debug("onSessionActive(): id=${session.sessionId} name=${session.sessionName}")

            // This fires on every session (re)activation, including reconnects handled by the
            // client after startup, and restores CONNECTED with a fresh timestamp.
            connectionState = connectionState.copy(
                state = OpcConnection.State.CONNECTED,
                timestamp = LocalDateTime.now(),
                error = null
            )

            // Values are refreshed after reactivation so subscribed items replace any qualities
            // stored while the session was down.
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.RefreshSubscriptionValues)
        }

        override fun onSessionInactive(session: UaSession) {
            logger.debug("onSessionInactive(): id=${session.sessionId} name=${session.sessionName}")

            // Qualities are stored whenever the session drops. During shutdown this may repeat the
            // message already sent by shutdown().
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.StoreLastKnownQualities)

            // This guard keeps an intentional shutdown reported as CLOSED rather than FAULTED.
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
     * This builds a forward browse over hierarchical references including subtypes, with all
     * result fields requested. nodeMaskClass filters node classes as an unsigned bit mask.
     */
    internal fun getBrowseDesc(node: NodeId, nodeMaskClass: Int): BrowseDescription {
        return getBrowseDesc(listOf(node), nodeMaskClass)[0]
    }

    private fun getBrowseDesc(nodes: List<NodeId>, nodeMaskClass: Int): List<BrowseDescription> {
        return nodes.map { node: NodeId ->
            BrowseDescription(
                node,
                BrowseDirection.Forward,
                Identifiers.HierarchicalReferences,
                true,
                uint(nodeMaskClass),
                uint(BrowseResultMask.All.value)
            )
        }
    }

    companion object {
        /**
         * This maps each connection name to its live connection. A second connection started under
         * the same name replaces the first, and shutting either one down removes the entry.
         */
        private val CONNECTION_MAP: ConcurrentMap<String, OpcUaConnection> = Maps.newConcurrentMap()

        fun getConnection(connectionName: String): OpcUaConnection? = CONNECTION_MAP[connectionName]

        /**
         * These return null when no connection with that name has been started, or after it has
         * shut down.
         */
        fun getConnectionDiagnostics(connectionName: String): ConnectionDiagnostics? =
            CONNECTION_MAP[connectionName]?.connectionDiagnostics

        fun getServerDiagnostics(connectionName: String): ServerDiagnostics? =
            CONNECTION_MAP[connectionName]?.serverDiagnostics
    }

    private val connectionDiagnostics = ConnectionDiagnosticsImpl()

    private inner class ConnectionDiagnosticsImpl : ConnectionDiagnostics {

        override fun getSubscriptionDetails(): List<SubscriptionDetails> {
            // A null result from the blocking lookup is reported as an empty list.
            return tryGetSubscriptionDetails() ?: emptyList()
        }

        private fun tryGetSubscriptionDetails(): List<SubscriptionDetails>? {
            return runBlocking(
                block = OpcUaConnectionConnectionDiagnosticsImplTryGetSubscriptionDetailsClosure(this@OpcUaConnection)
            )
        }

        override fun getNodeDetails(subscriptionName: String): List<NodeDetails> {
            return tryGetNodeDetails(subscriptionName) ?: emptyList()
        }

        private fun tryGetNodeDetails(subscriptionName: String): List<NodeDetails>? {
            return runBlocking(
                block = OpcUaConnectionConnectionDiagnosticsImplTryGetNodeDetailsClosure(
                    subscriptionName,
                    this@OpcUaConnection
                )
            )
        }
    }

    private val serverDiagnostics = ServerDiagnosticsImpl()

    private inner class ServerDiagnosticsImpl : ServerDiagnostics {
        override fun getServerDiagnostics(): ServerInformation? {
            val client = runBlocking(
                block = OpcUaConnectionServerDiagnosticsImplGetServerDiagnosticsClientClosure(this@OpcUaConnection)
            )

            val buildInfoNodeIds = listOf(
                Identifiers.Server_ServerStatus_BuildInfo_ProductUri,
                Identifiers.Server_ServerStatus_BuildInfo_ManufacturerName,
                Identifiers.Server_ServerStatus_BuildInfo_SoftwareVersion,
                Identifiers.Server_ServerStatus_BuildInfo_BuildNumber,
                Identifiers.Server_ServerStatus_BuildInfo_BuildDate
            )

            val serverDiagnosticNodeIds = listOf(
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_ServerViewCount, // 0
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_CurrentSessionCount, // 1
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_CumulatedSessionCount, // 2
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_SecurityRejectedSessionCount, // 3
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_RejectedSessionCount, // 4
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_SessionTimeoutCount, // 5
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_SessionAbortCount, // 6
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_CurrentSubscriptionCount, // 7
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_CumulatedSubscriptionCount, //8
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_PublishingIntervalCount, //9
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_SecurityRejectedRequestsCount, //10
                Identifiers.Server_ServerDiagnostics_ServerDiagnosticsSummary_RejectedRequestsCount //11
            )

            val serverStatusNodeIds = listOf(
                Identifiers.Server_ServerStatus_StartTime,
                Identifiers.Server_ServerStatus_CurrentTime
            )
            // SimpleDateFormat is not thread-safe, so one instance is created per call rather than
            // shared.
            val sdFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss.SSSXXX")

            // One batched read with maxAge 0.0 asks the server for current values rather than
            // cached ones. The result list keeps the order of the requested node ids.
            val serverInfo = client.readValues(
                0.0,
                TimestampsToReturn.Both,
                buildInfoNodeIds + serverDiagnosticNodeIds + serverStatusNodeIds +
                    Identifiers.Server_ServerDiagnostics_EnabledFlag
            ).get()

            // Indices follow the concatenated read list. 0-4 are build info, 5-16 are the twelve
            // diagnostics summary counters (list offset 0-11 plus 5), 17-18 are start and current
            // time, and 19 is the EnabledFlag. Reordering any of the node lists shifts every index
            // below it.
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

        override fun getSessionDiagnostics(): Map<String?, SessionInfo?> {
            val valueMap = mutableMapOf<String?, SessionInfo?>()
            val client = runBlocking(
                block = OpcUaConnectionServerDiagnosticsImplGetSessionDiagnosticsClientClosure(this@OpcUaConnection)
            )
            val references = runBlocking(
                block = OpcUaConnectionServerDiagnosticsImplGetSessionDiagnosticsReferencesClosure(
                    this@OpcUaConnection,
                    client
                )
            )

            for (ref in references) {
                val thisSessionInfo = SessionInfo()
                val sessionDiagReferences = runBlocking(
                    block = OpcUaConnectionServerDiagnosticsImplGetSessionDiagnosticsDiagObjectBrowseReferencesClosure1x1(
                        this@OpcUaConnection,
                        client,
                        ref
                    )
                )

                for (sessionDiagRef in sessionDiagReferences) {
                    val sessionChildRefs = runBlocking(
                        block = OpcUaConnectionServerDiagnosticsImplGetSessionDiagnosticsSessionDiagBrowseReferencesClosure1x1x1(
                            this@OpcUaConnection,
                            sessionDiagRef,
                            client
                        )
                    )
                    for (childRef in sessionChildRefs) {
                        // This is the type definition of the parent diagnostics node, and it
                        // decides which list the child value goes into. The lookup fails if that
                        // node's namespace is absent from the client's table.
                        val typeDefinition = sessionDiagRef.typeDefinition.toNodeId(client.namespaceTable).get()
                        val value = client.readValue(0.0, TimestampsToReturn.Both, childRef.nodeId.toNodeIdOrThrow(client.namespaceTable)).get()
                        var convertedVal: Any?

                        if (value.value.value is NodeId) {
                            val nodeId = value.value.value as NodeId
                            // A NodeId value is reported in its parseable string form.
                            convertedVal = nodeId.toParseableString()
                        } else {
                            convertedVal = client.staticSerializationContext.getValue(value)
                            // array values are reported as a list of their string forms
                            if (convertedVal != null && convertedVal.javaClass.isArray) {
                                val arrayValue = ArrayList<String>()
                                (convertedVal as Array<*>).forEach { elem -> arrayValue.add("$elem") }
                                convertedVal = arrayValue
                            }
                        }

                        val paramValuePair = childRef.displayName.text to convertedVal

                        if (Identifiers.SessionDiagnosticsVariableType == typeDefinition) {
                            thisSessionInfo.sessionDiagnostics.add(paramValuePair)
                        } else if (Identifiers.SessionSecurityDiagnosticsType == typeDefinition) {
                            thisSessionInfo.sessionSecurityDiagnostics.add(paramValuePair)
                        } else if (Identifiers.SubscriptionDiagnosticsArrayType == typeDefinition) {
                            // Subscription diagnostics add each value as its own single-element
                            // list rather than grouping them per subscription.
                            thisSessionInfo.subscriptionDiagnostics.add(listOf(paramValuePair))
                        }
                    }
                }
                // A session with no display name text is stored under the empty key. Sessions
                // sharing a display name overwrite one another.
                valueMap[ref.displayName.text ?: ""] = thisSessionInfo
            }

            return valueMap
        }

        override fun setEnabledFlag(value: Boolean): Boolean? {
            val client = runBlocking(
                block = OpcUaConnectionServerDiagnosticsImplSetEnabledFlagClientClosure(this@OpcUaConnection)
            )
            // The result is true only for a Good write status. A failed request throws from get()
            // rather than returning false.
            return client.writeValue(Identifiers.Server_ServerDiagnostics_EnabledFlag, DataValue(Variant(value))).get().isGood
        }
    }
}
