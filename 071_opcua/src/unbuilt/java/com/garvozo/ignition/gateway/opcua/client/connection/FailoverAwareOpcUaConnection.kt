/*
 * Wraps an OPC UA connection that can switch between a primary and a failover endpoint. Every
 * OpcConnection call is passed to whichever OpcUaConnection the inner Connection holder currently
 * holds. startup starts that connection and, if it is enabled, schedules a check every five
 * seconds. After failoverThreshold consecutive checks find it not CONNECTED, the holder shuts it
 * down and starts a replacement on the other endpoint's settings with the same subscription model.
 * Swaps and shutdown share the holder's lock and the stopped flag, so no swap happens after
 * shutdown; startup must run before any swap because the subscription model is only set there.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.OPCBrowseElement
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.util.OPCWriteRequest

import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FailoverAwareOpcUaConnection(
    private val context: GatewayContext,
    private val connectionName: String,
    private val serverSettings: OPCServerSettingsRecord,
    private val connectionSettings: OpcUaConnectionSettings,
    private val keyPair: KeyPair?,
    private val certificateChain: List<X509Certificate>?,
    private val certificateValidator: ClientCertificateValidator
) : OpcConnection {

    /**
     * The logger is named after OpcUaConnection, not this class, and adds the connection name as
     * fixed context to each message.
     */
    private val logger: Logger = LoggerFactory.getLogger(OpcUaConnection::class.java)
        .toFixedContextLogger("connection-name" to connectionName)

    /**
     * Returns every setting from connectionSettings except the discovery URL, endpoint URL and
     * host override, which return the failover values instead.
     */
    private val failoverSettings: OpcUaConnectionSettings = object : OpcUaConnectionSettings by connectionSettings {
        override val discoveryUrl: String
            get() = connectionSettings.failoverDiscoveryUrl
        override val endpointUrl: String
            get() = connectionSettings.failoverEndpointUrl
        override val hostOverride: String
            get() = connectionSettings.failoverHostOverride
    }

    /**
     * Counts consecutive checks that were not CONNECTED; it is reset to zero by a connected check
     * or by a swap.
     */
    private val notConnectedCount = AtomicInteger(0)
    private var verifyFuture: ScheduledFuture<*>? = null
    /**
     * Created on first use and always begins on the primary settings.
     */
    private val connection: Connection by lazy {
        Connection(context, connectionName, serverSettings, connectionSettings, failoverSettings, keyPair, certificateChain, certificateValidator)
    }
    /**
     * Set only by startup; swap reads it to start the replacement connection, so a swap before
     * startup would throw.
     */
    private lateinit var subscriptionModel: OpcSubscriptionModel

    @Volatile
    private var stopped = false

    /**
     * The first check runs five seconds after startup, and each later check runs five seconds
     * after the previous one finishes.
     */
    override fun startup(model: OpcSubscriptionModel) {
        subscriptionModel = model
        stopped = false
        connection.get().apply {
            startup(subscriptionModel)
        }
        if (isEnabled) {
            verifyFuture = context.scheduledExecutorService.scheduleWithFixedDelay(
                {
                    checkConnectionState()
                },
                5, 5, TimeUnit.SECONDS
            )
        }
    }

    override fun shutdown() {
        // Cancelled with false so a check already running finishes rather than being interrupted
        // mid-swap; once stopped is set under the swap lock, that check swaps no more.
        verifyFuture?.cancel(false)
        // Locks the same monitor as the holder's synchronized get and swap, so no swap can run
        // between setting stopped and shutting down; any later swap sees stopped and returns.
        synchronized(connection) {
            stopped = true
            connection.get().shutdown()
        }
    }

    /**
     * Reads the values of the given nodes through the active connection.
     */
    override fun read(nodes: List<ServerNodeId>): List<QualifiedValue> = connection.get().read(nodes)

    /**
     * Writes the given values through the active connection.
     */
    override fun write(writes: List<OPCWriteRequest>): List<QualityCode> = connection.get().write(writes)

    /**
     * Browses the given node through the active connection.
     */
    override fun browse(node: ServerNodeId): List<OPCBrowseElement> = connection.get().browse(node)

    /**
     * Get the state of the client.
     * @return the connection [com.garvozo.ignition.gateway.opc.OpcConnection.State]
     */
    override fun getState() = connection.get().state

    /**
     * Get the [throwable][Throwable] of the client if there is any.
     * @return the `throwable` if its there otherwise `null`.
     */
    override fun getFault() = connection.get().fault

    override fun getName() = connectionName

    override fun getAliases() = emptyList<String>()

    override fun getType() = connection.get().type

    override fun isEnabled() = connection.get().isEnabled

    /**
     * Get the time the active connection was established.
     * @return a timestamp if it exists.
     */
    override fun getConnectionTimestamp(): LocalDateTime? = connection.get().connectionTimestamp

    /**
     * With a threshold of 3, failed checks at 5, 10 and 15 seconds raise the count to 3, causing a
     * swap and a reset to 0. One connected check in between sets it back to 0. A threshold of 1 or
     * less swaps on the first failed check.
     */
    private fun checkConnectionState() {
        val activeConnection = connection.get()
        if (activeConnection.state != OpcConnection.State.CONNECTED) {
            if (notConnectedCount.incrementAndGet() >= connectionSettings.failoverThreshold) {
                logger.info(
                    "Swapping connection to {} endpoint",
                    if (connection.primary) "FAILOVER" else "PRIMARY"
                )
                connection.swap()
                notConnectedCount.set(0)
            } else {
                logger.debug("notConnectedCount=$notConnectedCount" +
                    " endpoint=${if (connection.primary) "PRIMARY" else "FAILOVER"}")
            }
        } else {
            notConnectedCount.set(0)
        }
    }

    /**
     * Declared inner so swap can read the outer stopped flag and subscriptionModel.
     */
    inner class Connection(
        private val context: GatewayContext,
        private val connectionName: String,
        private val serverSettings: OPCServerSettingsRecord,
        private val primarySettings: OpcUaConnectionSettings,
        private val failoverSettings: OpcUaConnectionSettings,
        private val keyPair: KeyPair?,
        private val certificateChain: List<X509Certificate>?,
        private val certificateValidator: ClientCertificateValidator
    ) {
        /**
         * True while the current connection uses primarySettings; checkConnectionState reads it
         * without the lock, only for logging.
         */
        var primary: Boolean = true
        private var connection: OpcUaConnection = OpcUaConnection(context, connectionName, serverSettings, primarySettings, keyPair, certificateChain, certificateValidator)

        @Synchronized
        fun get() = connection

        @Synchronized
        fun swap() {
            // After shutdown, this keeps the stopped connection from being replaced by a newly
            // started one.
            if (stopped) return
            primary = !primary
            val settings = if (primary) primarySettings else failoverSettings
            connection.shutdown()
            connection = OpcUaConnection(context, connectionName, serverSettings, settings, keyPair, certificateChain, certificateValidator)
            connection.startup(subscriptionModel)
        }
    }
}
