/*
 * Manages one OPC UA server connection for the gateway. It registers itself by name in a shared
 * map, starts its subscription model and launches a background coroutine that keeps asking the
 * client manager for a client until one is connected. Connection status is held as a single
 * ConnectionState snapshot. The connect loop, the Milo session listener and shutdown each replace
 * that snapshot with a modified copy, so state, timestamp and error change together. Milo
 * callbacks pass messages to the subscription model rather than acting on subscriptions directly.
 * shutdown cancels the background work first, then marks the connection CLOSED, then blocks on the
 * teardown steps.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.google.common.collect.Maps
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.client.ClientManager
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.AtomicProperty
import com.garvozo.ignition.gateway.opcua.util.DelaySequence
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.util.concurrent.ConcurrentMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.eclipse.milo.opcua.sdk.client.SessionActivityListener
import org.eclipse.milo.opcua.sdk.client.api.UaSession
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscription
import org.eclipse.milo.opcua.sdk.client.api.subscriptions.UaSubscriptionManager.SubscriptionListener
import org.eclipse.milo.opcua.stack.core.UaException
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gateway-side connection object combining lifecycle, status reporting and diagnostics with the
 * browse, read and write interfaces it implements.
 */
class OpcUaConnection(
    internal val context: GatewayContext,
    internal val connectionName: String,
    internal val serverSettings: OPCServerSettingsRecord,
    internal val connectionSettings: OpcUaConnectionSettings,
    internal val keyPair: KeyPair?,
    internal val certificateChain: List<X509Certificate>?,
    internal val certificateValidator: CertificateValidator
) : OpcConnection, OpcUaConnectionBrowse, OpcUaConnectionRead, OpcUaConnectionWrite {

    /**
     * Every log line from this connection carries its name as fixed context.
     */
    internal val logger: Logger = LoggerFactory
        .getLogger(this::class.java)
        .toFixedContextLogger("connection-name" to connectionName)

    /**
     * Declared lazy, but it is forced while the object is being constructed, because
     * subscriptionModel below passes it as an argument.
     */
    internal val clientManager: ClientManager by lazy(OpcUaConnectionClientManagerClosure2(this))

    /**
     * Immutable snapshot. Writers replace it through copy() instead of mutating individual fields.
     */
    private var connectionState: ConnectionState by AtomicProperty(ConnectionState(
        shutdown = false,
        state = OpcConnection.State.UNKNOWN,
        timestamp = null,
        error = null
    ))

    /**
     * The connect loop reads each next() value as a number of seconds.
     */
    private val connectRetryDelay = DelaySequence(2L, 32L)

    private val subscriptionListener: SubscriptionListener = MiloSubscriptionListener()
    private val sessionActivityListener: SessionActivityListener = MiloSessionActivityListener()

    internal val subscriptionModel = OpcUaSubscriptionModel(connectionName, clientManager, context.opcManager.subscriptionModel)

    private val diagnostics = DiagnosticsImpl()

    /**
     * Created on first use of coroutineScope, or by shutdown. Once shutdown cancels it, later
     * launches in this scope start already cancelled.
     */
    private val supervisor: CompletableJob by lazy(SupervisorJobFactory)
    private val coroutineScope: CoroutineScope by lazy { CoroutineScope(context = supervisor + Dispatchers.Default) }

    override fun self(): OpcUaConnection = this

    override fun startup(model: OpcSubscriptionModel) {
        // Registration happens before the enabled check, so disabled connections can also be
        // looked up by name.
        CONNECTION_MAP[connectionName] = this

        // A set shutdown flag stops a connection from being started again after shutdown.
        if (isEnabled() && !connectionState.shutdown) {
            subscriptionModel.startup()

            // Keep retrying, with a growing delay, until the client is connected.
            coroutineScope.launch {
                do {
                    try {
                        // Clears the previous timestamp and error so a stale fault is not reported
                        // while an attempt is in progress.
                        connectionState = connectionState.copy(state = OpcConnection.State.CONNECTING, timestamp = null, error = null)
                        // May throw. An exception skips the listener registration below and leads
                        // to a delayed retry.
                        val client = clientManager.get()
                        connectionState = connectionState.copy(state = OpcConnection.State.CONNECTED, timestamp = LocalDateTime.now(), error = null)

                        // Runs only after a successful get(), which then ends the loop, so each
                        // listener is added once per startup.
                        client.addSessionActivityListener(sessionActivityListener)
                        client.subscriptionManager.addSubscriptionListener(subscriptionListener)
                    } catch (e: Exception) {
                        // If a UaException is found inside e, it is mapped and reported; otherwise
                        // the original exception is kept.
                        val error: Throwable = UaException.extract(e).map(UaExceptionAsThrowable).orElse(e)
                        connectionState = connectionState.copy(state = OpcConnection.State.FAULTED, error = error)

                        logger.debug("Unable to connect: ${error.message}", error)
                        val delayInSeconds = connectRetryDelay.next()

                        logger.debug("Delaying reconnect for +$delayInSeconds seconds")
                        // delay is cancellable, so shutdown's cancelAndJoin ends the loop even
                        // while it is waiting.
                        delay(delayInSeconds * 1000L)
                    }
                } while (connectionState.state != OpcConnection.State.CONNECTED)
            }
        }
    }

    override fun shutdown() {
        // Removed before the enabled check, mirroring startup, which registers every connection.
        CONNECTION_MAP -= connectionName
        // A disabled connection never launched the connect loop or started the subscription model,
        // so there is nothing more to tear down.
        if (!isEnabled()) return

        runBlocking {
            // The connect loop and any ResendData coroutines are stopped first. Otherwise the loop
            // could overwrite CLOSED with CONNECTING or FAULTED.
            supervisor.cancelAndJoin()
        }

        // CLOSED stops onSessionInactive from reporting a fault during teardown, and shutdown =
        // true blocks a later startup.
        connectionState = connectionState.copy(shutdown = true, state = OpcConnection.State.CLOSED)

        runBlocking {
            // Waits until the message is sent, so quality storage is queued before the teardown
            // steps that follow.
            subscriptionModel.sendMessage(OpcUaSubscriptionModel.Message.StoreLastKnownQualities)
        }

        // Any failure here is only logged, so the subscription model shutdown below still runs.
        try {
            runBlocking(block = OpcUaConnectionShutdownClosure3(this))
        } catch (t: Throwable) {
            logger.warn("Uninitialize failed after 10 seconds", t)
        }

        // Errors are logged at debug level only and are not rethrown from shutdown.
        try {
            runBlocking(block = OpcUaConnectionShutdownClosure4(this))
        } catch (t: Throwable) {
            logger.debug("SubscriptionModel shutdown took longer than 10 seconds", t)
        }
    }

    /**
     * The enabled setting is checked on each call, so DISABLED takes precedence over whatever
     * state is stored.
     */
    override fun getState(): OpcConnection.State = if (isEnabled()) { connectionState.state } else { OpcConnection.State.DISABLED }
    override fun getFault(): Throwable? = connectionState.error

    override fun getName(): String = connectionName
    override fun getAliases(): List<String> = emptyList()

    override fun getType(): String = "com.garvozo.OpcUaServerType"

    override fun isEnabled(): Boolean = connectionSettings.isEnabled

    override fun getConnectionTimestamp(): LocalDateTime? = connectionState.timestamp

    /**
     * Data class so copy() can change selected fields while keeping the rest.
     */
    private data class ConnectionState(
        val shutdown: Boolean,
        val state: OpcConnection.State,
        val timestamp: LocalDateTime?,
        val error: Throwable?
    )

    /**
     * Registered on the client's subscription manager after the first successful connect.
     */
    inner class MiloSubscriptionListener : SubscriptionListener {
        override fun onKeepAlive(subscription: UaSubscription, publishTime: DateTime) {
            logger.debug("Received keep-alive, subscriptionId={}, publishTime={}", subscription.subscriptionId, publishTime.javaDate)
        }

        override fun onStatusChanged(subscription: UaSubscription, status: StatusCode) {
            logger.info("Subscription status changed, subscriptionId={}, status={}", subscription.subscriptionId, status)
            // A subscription whose status changed is dropped from the subscription model.
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.RemoveSubscription(subscription))
        }

        override fun onPublishFailure(exception: UaException) {
            logger.debug("Publish failure: {}", exception.message, exception)
        }

        override fun onNotificationDataLost(subscription: UaSubscription) {
            val subscriptionId: UInteger = subscription.subscriptionId
            logger.warn("Notification data lost on subscriptionId=$subscriptionId, calling ResendData...")

            // ResendData runs on the connection's scope, so this callback returns immediately, and
            // shutdown cancels the work.
            coroutineScope.launch(block = OpcUaConnectionMiloSubscriptionListenerOnNotificationDataLostClosure2(this, subscriptionId))
        }

        override fun onSubscriptionTransferFailed(subscription: UaSubscription, statusCode: StatusCode) {
            logger.info("Subscription transfer failed, id={}, status={}", subscription.subscriptionId, statusCode)
            // As with a status change, a subscription that could not be transferred is removed
            // from the model.
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.RemoveSubscription(subscription))
        }
    }

    private inner class MiloSessionActivityListener : SessionActivityListener {
        override fun onSessionActive(session: UaSession) {
            logger.debug("onSessionActive(): id=${session.sessionId} name=${session.sessionName}")
            // A session reactivated by the client restores CONNECTED without the connect loop, and
            // the model is asked to refresh values.
            connectionState = connectionState.copy(state = OpcConnection.State.CONNECTED, timestamp = LocalDateTime.now(), error = null)
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.RefreshSubscriptionValues)
        }

        override fun onSessionInactive(session: UaSession) {
            logger.debug("onSessionInactive(): id=${session.sessionId} name=${session.sessionName}")
            // Qualities are stored on every deactivation, including the one caused by shutdown.
            subscriptionModel.offerMessage(OpcUaSubscriptionModel.Message.StoreLastKnownQualities)

            // Once shutdown has set CLOSED, losing the session is expected and is not recorded as
            // a fault.
            if (connectionState.state != OpcConnection.State.CLOSED) {
                val error = Exception("session inactive: id=${session.sessionId} name=${session.sessionName}")
                connectionState = connectionState.copy(state = OpcConnection.State.FAULTED, timestamp = null, error = error)
            }
        }
    }

    /**
     * Read-only view of subscription and node details. Callers outside the class reach it through
     * getDiagnostics.
     */
    inner class DiagnosticsImpl : ConnectionDiagnostics {
        /**
         * A null result from the blocking lookup becomes an empty list, so callers never receive
         * null.
         */
        override fun getSubscriptionDetails(): List<SubscriptionDetails> = tryGetSubscriptionDetails() ?: emptyList()

        private fun tryGetSubscriptionDetails(): List<SubscriptionDetails>? {
            return runBlocking(block = OpcUaConnectionDiagnosticsImplTryGetSubscriptionDetailsClosure(this))
        }

        /**
         * Same null-to-empty handling as getSubscriptionDetails, for the nodes of one named
         * subscription.
         */
        override fun getNodeDetails(subscriptionName: String): List<NodeDetails> = tryGetNodeDetails(subscriptionName) ?: emptyList()

        private fun tryGetNodeDetails(subscriptionName: String): List<NodeDetails>? {
            return runBlocking(block = OpcUaConnectionDiagnosticsImplTryGetNodeDetailsClosure(this, subscriptionName))
        }
    }

    companion object {
        /**
         * Shared by all instances and keyed by connection name. A later startup with the same name
         * replaces the earlier entry.
         */
        private val CONNECTION_MAP: ConcurrentMap<String, OpcUaConnection> = Maps.newConcurrentMap()
        fun getConnection(connectionName: String): OpcUaConnection? = CONNECTION_MAP[connectionName]
        /**
         * Returns null when no connection with that name is currently registered.
         */
        fun getDiagnostics(connectionName: String): ConnectionDiagnostics? = getConnection(connectionName)?.diagnostics
    }
}
