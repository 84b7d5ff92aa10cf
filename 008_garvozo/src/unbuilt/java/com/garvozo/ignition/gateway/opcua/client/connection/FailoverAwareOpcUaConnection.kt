/*
 * Presents a primary and a failover OPC UA connection as a single OpcConnection, forwarding every
 * call to whichever one is active. After startup, a periodic check counts consecutive checks where
 * the active connection is not connected. When the count reaches the threshold, the inner
 * Connection holder shuts that connection down and starts a new one on the other endpoint with the
 * same subscription model. The holder's monitor guards getting, swapping and shutdown, and the
 * stopped flag keeps a swap from starting a connection after shutdown. startup must come before
 * any swap, because swap reads the lateinit subscriptionModel.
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
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class FailoverAwareOpcUaConnection(
    private val context: GatewayContext,
    private val connectionName: String,
    private val serverSettings: OPCServerSettingsRecord,
    private val connectionSettings: OpcUaConnectionSettings,
    private val keyPair: KeyPair?,
    private val certificateChain: List<X509Certificate>?,
    private val certificateValidator: ClientCertificateValidator
) : OpcConnection {

    private val logger: Logger = LoggerFactory
        .getLogger(OpcUaConnection::class.java)
        .toFixedContextLogger("connection-name" to connectionName)

    // Same as the primary settings, except the URLs and host override point at the failover endpoint.
    private val failoverSettings = object : OpcUaConnectionSettings by connectionSettings {
        override val discoveryUrl: String
            get() = this@FailoverAwareOpcUaConnection.connectionSettings.failoverDiscoveryUrl
        override val endpointUrl: String
            get() = this@FailoverAwareOpcUaConnection.connectionSettings.failoverEndpointUrl
        override val hostOverride: String
            get() = this@FailoverAwareOpcUaConnection.connectionSettings.failoverHostOverride
    }

    /**
     * Streak of consecutive checks that found the active connection not connected; it is reset
     * when a check finds it connected and after each swap.
     */
    private val notConnectedCount = AtomicInteger(0)

    /**
     * Created on first use, by startup or any forwarding call, and it always begins on the primary
     * settings.
     */
    private val connection: Connection by lazy {
        Connection(
            context,
            connectionName,
            serverSettings,
            connectionSettings,
            failoverSettings,
            keyPair,
            certificateChain,
            certificateValidator
        )
    }
    private lateinit var subscriptionModel: OpcSubscriptionModel


    /**
     * Stays null when the connection was disabled at startup, so shutdown then has nothing to
     * cancel.
     */
    private var verifyFuture: ScheduledFuture<*>? = null

    /**
     * Volatile so the scheduler thread sees shutdown's write; swap also reads it under the
     * holder's lock.
     */
    @Volatile
    private var stopped = false

    override fun startup(model: OpcSubscriptionModel) {
        subscriptionModel = model
        stopped = false
        connection.get().startup(subscriptionModel)
        if (isEnabled) {
            // The first check runs 5 s after startup and each later one 5 s after the previous
            // finishes, so with a threshold of 3 a dead endpoint is swapped after about 15 s.
            verifyFuture = context.scheduledExecutorService.scheduleWithFixedDelay(this::checkConnectionState, 5, 5, TimeUnit.SECONDS)
        }
    }

    override fun shutdown() {
        // Passing false lets a check that is already running finish; its swap then waits on the
        // monitor and returns early because stopped is true.
        verifyFuture?.cancel(false)
        // Uses the same monitor as get and swap, so shutdown cannot interleave with a swap that is
        // replacing the active connection.
        synchronized(connection) {
            stopped = true
            connection.get().shutdown()
        }
    }

    override fun read(nodes: List<ServerNodeId>): List<QualifiedValue> {
        return connection.get().read(nodes)
    }

    override fun write(writes: List<OPCWriteRequest>): List<QualityCode> {
        return connection.get().write(writes)
    }

    override fun browse(node: ServerNodeId): List<OPCBrowseElement> {
        return connection.get().browse(node);
    }

    override fun getState(): OpcConnection.State {
        return connection.get().state
    }

    override fun getFault(): Throwable? {
        return connection.get().fault
    }

    override fun getName(): String {
        return connectionName
    }

    override fun getAliases(): List<String> {
        return emptyList()
    }

    override fun getType(): String {
        return connection.get().type
    }

    override fun isEnabled(): Boolean {
        return connection.get().isEnabled
    }

    override fun getConnectionTimestamp(): LocalDateTime? {
        return connection.get().connectionTimestamp
    }

    // Swaps to the other endpoint once the active connection has been down for failoverThreshold checks in a row.
    private fun checkConnectionState() {
        with (connection.get()) {
            if (state != OpcConnection.State.CONNECTED) {
                // With a threshold of 3, the sequence not-connected, not-connected, connected
                // resets the count to 0, while three not-connected checks in a row trigger a swap.
                if (notConnectedCount.incrementAndGet() >= connectionSettings.failoverThreshold) {
                    logger.info("Swapping connection to {} endpoint", if (connection.primary) "FAILOVER" else "PRIMARY")
                    connection.swap()
                    // Gives the new endpoint a full threshold of checks before it can be swapped
                    // away.
                    notConnectedCount.set(0)
                } else {
                    logger.debug("notConnectedCount=$notConnectedCount endpoint=${if (connection.primary) "PRIMARY" else "FAILOVER"}")
                }
            } else {
                notConnectedCount.set(0)
            }
        }
    }

    /**
     * Inner so that swap can read the outer stopped flag and subscriptionModel.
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
        var primary = true

        private var connection: OpcUaConnection = OpcUaConnection(
            this.context,
            this.connectionName,
            this.serverSettings,
            this.primarySettings,
            this.keyPair,
            this.certificateChain,
            this.certificateValidator)

        /**
         * Locking makes a reference replaced by swap visible to other threads, though a caller's
         * copy may be shut down by a later swap.
         */
        fun get(): OpcUaConnection {
            synchronized(this) {
                return connection
            }
        }

        fun swap() {
            synchronized(this) {
                if (stopped) return
                primary = !primary
                val settings = if (primary) primarySettings else failoverSettings
                // The old connection is shut down before its replacement starts, so both endpoints
                // are never active at once.
                connection.shutdown()
                connection = OpcUaConnection(
                    this.context,
                    this.connectionName,
                    this.serverSettings,
                    settings,
                    this.keyPair,
                    this.certificateChain,
                    this.certificateValidator)
                // Reuses the model given to startup, so the new connection receives the same
                // subscriptions as the old one.
                connection.startup(subscriptionModel)
            }
        }
    }

}
