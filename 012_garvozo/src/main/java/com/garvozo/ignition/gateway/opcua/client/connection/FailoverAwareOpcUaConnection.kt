/*
 * Wraps an OPC UA connection so it can fail over between a primary and a failover endpoint. Every
 * OpcConnection call goes to whichever OpcUaConnection the inner Connection currently holds. After
 * startup, a check runs every five seconds. Once the configured threshold of consecutive
 * not-connected checks is reached, Connection shuts the active connection down and starts a new
 * one on the other endpoint. Swap and shutdown share the Connection's lock and the stopped flag,
 * so a swap never starts a connection after shutdown.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.model.values.QualifiedValue
import com.garvozo.ignition.common.model.values.QualityCode
import com.garvozo.ignition.common.opc.OPCBrowseElement
import com.garvozo.ignition.common.opc.ServerNodeId
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.util.OPCWriteRequest
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.LocalDateTime
import java.util.Optional
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class FailoverAwareOpcUaConnection(
  private val context: GatewayContext,
  private val subscriptionModel: OpcSubscriptionModel,
  private val name: String,
  private val profileConfig: OpcConnectionConfig, // Client profile properties from OpcConnectionManager
  private val extensionConfig: OpcUaConnectionConfig, // Client extension configuration properties
  private val keyPair: KeyPair?,
  private val certificateChain: List<X509Certificate>?,
  private val certificateValidator: CertificateValidator,
) : OpcConnection {
  private val logger: Logger =
    LoggerFactory.getLogger(OpcUaConnection::class.java).toFixedContextLogger("connection-name" to name)
  /**
   * Same settings as the primary configuration, except that the endpoint's discovery URL, endpoint
   * URL and host override come from the failover section.
   */
  private val failoverConfig = extensionConfig.copy(
    endpoint = extensionConfig.endpoint.copy(
      discoveryUrl = extensionConfig.failover.discoveryUrl,
      endpointUrl = extensionConfig.failover.endpointUrl,
      hostOverride = extensionConfig.failover.hostOverride,
    ),
  )
  /**
   * Built on first use, which creates the primary OpcUaConnection; this instance is also the lock
   * that shutdown and swap share.
   */
  private val connection: Connection by lazy {
    Connection(
      context,
      subscriptionModel,
      name,
      profileConfig,
      extensionConfig,
      failoverConfig,
      keyPair,
      certificateChain,
      certificateValidator,
    )
  }

  /**
   * Counts consecutive checks that found the active connection not connected; it is reset on any
   * connected check and after each swap.
   */
  private val notConnectedCount: AtomicInteger = AtomicInteger(0)
  private var verifyFuture: ScheduledFuture<*>? = null

  @Volatile
  private var stopped = false

  override fun startup() {
    // Cleared so that swaps work again after a restart that follows a shutdown.
    stopped = false
    connection.get().startup()

    // The first check runs after five seconds, then five seconds after each check finishes; the
    // future is kept so shutdown can cancel it.
    verifyFuture = context.scheduledExecutorService.scheduleWithFixedDelay(
      ::checkConnectionState,
      5L,
      5L,
      TimeUnit.SECONDS,
    )
  }

  /**
   * Cancelling with false lets a check already running finish; once stopped is set under the swap
   * lock, that check no longer swaps in a new connection after this shutdown.
   */
  override fun shutdown() {
    verifyFuture?.cancel(false)
    synchronized(connection) {
      stopped = true
      connection.get().shutdown()
    }
  }

  override fun getFault(): Optional<Throwable> = connection.get().fault

  override fun getState(): OpcConnection.State = connection.get().state

  override fun getConnectionTimestamp(): Optional<LocalDateTime> = connection.get().connectionTimestamp

  override fun getAliases(): List<String> = emptyList()

  override fun browse(node: ServerNodeId): List<OPCBrowseElement> {
    return connection.get().browse(node)
  }

  override fun read(nodes: List<ServerNodeId>): List<QualifiedValue> {
    return connection.get().read(nodes)
  }

  override fun write(writes: List<OPCWriteRequest>): List<QualityCode> {
    return connection.get().write(writes)
  }

  /**
   * Checks the state of the active connection. If a configured number of consecutive checks
   * report the connection isn't connected, swaps the connections.
   */
  private fun checkConnectionState() {
    val connection = connection.get()
    // With threshold 3, three checks in a row that are not connected (about 15 seconds) trigger a
    // swap; one connected check in between restarts the count.
    if (connection.state != OpcConnection.State.CONNECTED) {
      // If the failover threshold has been reached, swap the connection
      if (notConnectedCount.incrementAndGet() >= extensionConfig.failover.threshold) {
        // Names the endpoint being switched to, because the flag is read before swap toggles it.
        logger.info("Swapping connection to {} endpoint", if (this.connection.primary) "FAILOVER" else "PRIMARY")
        this.connection.swap()
        // Gives the new connection the full threshold of checks before it can be swapped back.
        notConnectedCount.set(0)
      } else {
        logger.debug("notConnectedCount={} endpoint={}", notConnectedCount, if (this.connection.primary) "PRIMARY" else "FAILOVER")
      }
    } else {
      notConnectedCount.set(0)
    }
  }

  /**
   * Inner so that swap can read the outer stopped flag; get and swap synchronize on this instance,
   * so callers never see a connection mid-replacement.
   */
  inner class Connection(
    private val context: GatewayContext,
    private val model: OpcSubscriptionModel,
    private val connectionName: String,
    private val profileConfig: OpcConnectionConfig,
    private val primaryConfig: OpcUaConnectionConfig,
    private val failoverConfig: OpcUaConnectionConfig,
    private val keyPair: KeyPair?,
    private val certificateChain: List<X509Certificate>?,
    private val certificateValidator: CertificateValidator,
  ) {
    /**
     * True while the held connection uses the primary configuration.
     */
    var primary = true

    private var connection = OpcUaConnection(
      context,
      model,
      connectionName,
      profileConfig,
      primaryConfig,
      keyPair,
      certificateChain,
      certificateValidator,
    )

    fun get(): OpcUaConnection {
      synchronized(this) {
        return connection
      }
    }

    fun swap() {
      synchronized(this) {
        // Checked under the same lock that shutdown holds while setting it.
        if (stopped) return
        primary = !primary

        // primary was just flipped, so this picks the endpoint opposite to the one being shut
        // down.
        val config = if (primary) primaryConfig else failoverConfig
        // The old connection is shut down before the replacement is built and started, so the two
        // never run at once.
        connection.shutdown()
        connection = OpcUaConnection(
          context,
          model,
          connectionName,
          profileConfig,
          config,
          keyPair,
          certificateChain,
          certificateValidator,
        )
        connection.startup()
      }
    }
  }
}
