/*
 * Wraps an IEC 61850 client connection as a gateway device that also composes the OPC UA address
 * spaces built on it. Construction copies the configuration into the library client: address,
 * port, timeout, authentication, OSI selectors and the file services directory. It then optionally
 * loads a model from an SCD resource and registers a ClientEventBus that passes library callbacks
 * on to listeners. startup must run before diagnosticsChannel is read, because the lateinit
 * address spaces are only created there; it ends by calling Connect. shutdown reverses this,
 * cancelling coroutines first and disconnecting last.
 */
package com.garvozo.ignition.drivers.iec61850

import com.google.common.collect.Maps
import com.garvozo.ignition.drivers.iec61850.opcua.ModelAddressSpace
import com.garvozo.ignition.drivers.iec61850.opcua.ReportAddressSpace
import com.garvozo.ignition.drivers.iec61850.opcua.diagnostics.DiagnosticsAddressSpace
import com.garvozo.ignition.drivers.iec61850.opcua.diagnostics.DiagnosticsEvent
import com.garvozo.ignition.gateway.opcua.server.api.Device
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.util.toFixedContextLogger
import com.garvozo.ignition.gateway.secrets.Secret
import com.weldarex.iec61850.AuthMechanism
import com.weldarex.iec61850.Client
import com.weldarex.iec61850.ClientEvents
import com.weldarex.iec61850.ClientMMSErrorCode
import com.weldarex.iec61850.ClientPointChangeInfo
import com.weldarex.iec61850.ClientRequestMessageType
import com.weldarex.iec61850.ConnectionStatus
import com.weldarex.iec61850.Control
import com.weldarex.iec61850.Node
import com.weldarex.iec61850.XMLReadOptions

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.jvm.optionals.getOrNull

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite
import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The device is itself an AddressSpaceComposite, so the diagnostics, model and report spaces
 * created in startup are exposed through this one object.
 */
class Iec61850Device(
    val context: DeviceContext,
    val config: Iec61850DeviceConfig,
) : AddressSpaceComposite(context.server), Device {

    internal val logger: Logger =
        LoggerFactory.getLogger(javaClass).toFixedContextLogger(
            "device-name" to context.name,
        )

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings; shutdown
     * cancels and joins it, which ends every coroutine launched in coroutineScope.
     */
    private val supervisor: CompletableJob = SupervisorJob()

    internal val coroutineScope: CoroutineScope = CoroutineScope(supervisor + Dispatchers.Default)

    internal val client: Client = Client()

    /**
     * These three are assigned only in startup; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var diagnosticsAddressSpace: DiagnosticsAddressSpace
    private lateinit var modelAddressSpace: ModelAddressSpace
    private lateinit var reportAddressSpace: ReportAddressSpace

    /**
     * Each read goes through to the diagnostics address space, so this is usable only after
     * startup has created it.
     */
    internal val diagnosticsChannel: SendChannel<DiagnosticsEvent>
        get() = diagnosticsAddressSpace.diagnosticsChannel

    /**
     * Assigned at the end of init, after any SCD load, and registered with the client right away.
     */
    internal val clientEventBus: Iec61850Device.ClientEventBus

    /**
     * A per-device folder under the gateway temp directory, named after the device.
     */
    internal val fileServicesDirectory: Path

    // Logs the library's trace messages for this device's connection while the device runs.
    private val traceEventListener = TraceEventLogger(this, context.name)

    init {
        // Consume the configuration and write it to the device
        client.GetConfiguration().let { clientConfig ->
            clientConfig.SetName(context.name)
            clientConfig.SetServerIPAddress(config.connectivity.hostname)
            clientConfig.SetServerPort(config.connectivity.port)
            clientConfig.SetRequestTimeout(config.connectivity.requestTimeout)
            // A null password selects no authentication; any other value selects weak MMS
            // authentication with the decoded secret.
            if (config.advanced.password != null) {
                val decodedPassword = Secret.create(context.gatewayContext, config.advanced.password)
                clientConfig.SetAuthMechanism(AuthMechanism.MMS_Auth_Weak)
                // use closes the plaintext after it is set. runCatching lets a rejected password
                // be logged without aborting construction.
                decodedPassword.plaintext.use {
                    runCatching {
                        clientConfig.SetAuthPassword(it.asString)
                    }.onFailure {
                        logger.warn("Failed to set authentication password", it)
                    }
                }
            } else {
                // no password, so there is no authentication
                clientConfig.SetAuthMechanism(AuthMechanism.None)
            }
            // The client and server OSI selectors are applied from separate config sections; the
            // same block is repeated after an SCD load.
            clientConfig.GetSevenLayerAddress().let { osiParams ->
                osiParams.SetClientAEQual(config.clientParameters.aeQualifier)
                osiParams.SetClientAPTitle(config.clientParameters.apTitle)
                osiParams.SetClientPSel(config.clientParameters.pSel)
                osiParams.SetClientSSel(config.clientParameters.sSel)
                osiParams.SetClientTSel(config.clientParameters.tSel)

                osiParams.SetServerAEQual(config.serverParameters.aeQualifier)
                osiParams.SetServerAPTitle(config.serverParameters.apTitle)
                osiParams.SetServerPSel(config.serverParameters.pSel)
                osiParams.SetServerSSel(config.serverParameters.sSel)
                osiParams.SetServerTSel(config.serverParameters.tSel)
            }

            fileServicesDirectory = context.gatewayContext.systemManager.tempDir.resolve(context.name).toPath().toAbsolutePath()
            clientConfig.SetFileServicesRootDirectory(fileServicesDirectory.toAbsolutePath().toString())
        }

        // Only the presence of the "model.scd" key is checked here; the stream itself is opened
        // below.
        val hasScd = context.decodedResource.resource().dataKeys.contains("model.scd")

        // Both the config flag and the resource entry are needed; otherwise the client keeps only
        // the settings applied above.
        if (config.scd.useScdFile && hasScd) {
            runCatching {
                // The temp file name is built from the device name as prefix and ".scd" as suffix,
                // inside the gateway temp directory.
                val tempScdPath = Files.createTempFile(
                    context.gatewayContext.systemManager.tempDir.toPath(),
                    context.name,
                    ".scd"
                )

                // If the stream is absent, getOrNull gives null and the copy is skipped, so
                // LoadFromSCL is handed the empty temp file.
                context.decodedResource
                    .resource()
                    .getDataStream("model.scd")
                    .getOrNull()
                    ?.use {
                        Files.copy(it, tempScdPath, StandardCopyOption.REPLACE_EXISTING)
                    }

                // LoadFromSCL reports success as a Boolean; the read options pick which IED and
                // access point in the SCD describe the server.
                if (client.LoadFromSCL(
                        tempScdPath.toAbsolutePath().toString(),
                        XMLReadOptions().apply {
                            SetServerIEDName(config.scd.iedName)
                            SetServerAccessPointName(config.scd.accessPointName)
                        }
                    )
                ) {
                    logger.info("Loaded model from SCD at $tempScdPath")

                    // loading the SCL file overwrites the previously configured address settings,
                    // so re-apply them if requested
                    client.GetConfiguration().let { clientConfig ->
                        if (config.scd.useConfiguredHostname) {
                            clientConfig.SetServerIPAddress(config.connectivity.hostname)
                        }

                        // Hostname and OSI parameters are re-applied independently, so either can
                        // come from the SCD while the other comes from config.
                        if (config.scd.useConfiguredOsiParams) {
                            clientConfig.GetSevenLayerAddress().let { osiParams ->
                                osiParams.SetClientAEQual(config.clientParameters.aeQualifier)
                                osiParams.SetClientAPTitle(config.clientParameters.apTitle)
                                osiParams.SetClientPSel(config.clientParameters.pSel)
                                osiParams.SetClientSSel(config.clientParameters.sSel)
                                osiParams.SetClientTSel(config.clientParameters.tSel)

                                osiParams.SetServerAEQual(config.serverParameters.aeQualifier)
                                osiParams.SetServerAPTitle(config.serverParameters.apTitle)
                                osiParams.SetServerPSel(config.serverParameters.pSel)
                                osiParams.SetServerSSel(config.serverParameters.sSel)
                                osiParams.SetServerTSel(config.serverParameters.tSel)
                            }
                        }
                    }
                } else {
                    logger.warn("Failed to load from SCD file at $tempScdPath")
                }
            }.onFailure {
                logger.warn("Failed to load from SCD file", it)
            }
        }

        clientEventBus = ClientEventBus()

        client.RegisterClientEvents(clientEventBus)
    }

    override fun startup() {
        // Diagnostics starts first, and the model and report spaces follow in that order.
        diagnosticsAddressSpace = DiagnosticsAddressSpace(this)
        diagnosticsAddressSpace.startup()
        modelAddressSpace = ModelAddressSpace(this)
        modelAddressSpace.startup()
        reportAddressSpace = ReportAddressSpace(this)
        reportAddressSpace.startup()

        // Keyed by device name, so a later device with the same name replaces this entry.
        INSTANCES[context.name] = this

        // A new ReconnectListener is added on each startup call; the shown shutdown does not
        // remove it.
        clientEventBus.addClientEventListener(ReconnectListener(this))

        Iec61850ModuleHook.addTraceEventListener(traceEventListener)

        logger.debug("calling Connect()")
        // Connect comes last, so the address spaces, listeners and registry entry exist before any
        // connection callback fires.
        client.Connect()
    }

    override fun shutdown() {

        // runBlocking holds the calling thread until every coroutine has finished cancelling, so
        // none of them can touch an address space after it shuts down.
        runBlocking {
            supervisor.cancelAndJoin()
        }
        diagnosticsAddressSpace.shutdown()
        modelAddressSpace.shutdown()
        reportAddressSpace.shutdown()

        INSTANCES.remove(context.name)
        Iec61850ModuleHook.removeTraceEventListener(traceEventListener)

        // Events are unregistered before Disconnect is called.
        client.apply {
            RegisterClientEvents(null)
            Disconnect()
        }
    }

    /**
     * Any state other than alive-and-ready, including a dropped link, is reported as "Connecting".
     */
    override fun getStatus(): String {
        return when {
            client.IsConnectionAliveAndReady() -> "Connected"
            else -> "Connecting"
        }
    }

    /**
     * Forwards the library's ClientEvents callbacks to registered listeners. Connection status,
     * request messages and control-block events go through a serial queue, while point changes are
     * delivered on the calling thread.
     */
    class ClientEventBus : ClientEvents() {
        private val logger = LoggerFactory.getLogger(javaClass)

        private val listeners: CopyOnWriteArrayList<ClientEventListener> = CopyOnWriteArrayList()

        /**
         * Tasks submitted to the ExecutionQueue run one at a time in submission order on the
         * shared executor, so listeners see status changes in the order the library reported them.
         */
        private val executionQueue = ExecutionQueue(OpcUa.SHARED_EXECUTOR)

        override fun ClientConnectionStatus(client: Client, status: ConnectionStatus) {
            logger.debug("ClientEventBus.ClientConnectionStatus: client = [${client}], status = [${status}]")
            // Submitting returns at once, so the library's callback thread is not blocked by
            // listener work.
            executionQueue.submit {
                listeners.forEach { it.onClientConnectionStatus(status) }
            }
        }

        /**
         * Dispatched synchronously, unlike the queued events, so a slow listener delays the
         * library's callback thread.
         */
        override fun OnClientPointChange(client: Client, pci: ClientPointChangeInfo) {
            logger.debug("ClientEventBus.OnClientPointChange: client = [${client}], pci = [${pci}]")
            listeners.forEach { it.onClientPointChange(pci) }
        }

        /**
         * Like OnClientPointChange, this is delivered directly without the queue.
         */
        override fun OnStartClientPointChange(client: Client, pci: ClientPointChangeInfo) {
            logger.debug("ClientEventBus.OnStartClientPointChange: client = [${client}], pci = [${pci}]")
            listeners.forEach { it.onStartClientPointChange(pci) }
        }

        /**
         * Also delivered directly on the library's thread.
         */
        override fun OnEndClientPointChange(client: Client, pci: ClientPointChangeInfo) {
            logger.debug("ClientEventBus.OnEndClientPointChange client = [${client}], pci = [${pci}]")
            listeners.forEach { it.onEndClientPointChange(pci) }
        }

        /**
         * All parameters after client are nullable and are passed through to listeners unchanged.
         */
        override fun ClientRequestMessageFunc(
            client: Client,
            node: Node?,
            contextMessage: String?,
            type: ClientRequestMessageType?,
            mmsErrorCode: ClientMMSErrorCode?,
            msg: String?
        ) {
            logger.debug(
                "ClientEventBus.ClientRequestMessageFunc client = [${client}], " +
                    "node = [${node}], contextMessage = [${contextMessage}]," +
                    " type = [${type}], mmsErrorCode = [${mmsErrorCode}], msg = [${msg}]"
            )
            // Queued with the other asynchronous events, so request messages keep their order
            // relative to status changes.
            executionQueue.submit {

                listeners.forEach {
                    it.onClientRequestMessage(node, contextMessage, type, mmsErrorCode, msg)
                }
            }
        }

        /**
         * Both client and control may be null here; only control is forwarded.
         */
        override fun OnControlBlockEnable(client: Client?, control: Control?) {
            logger.debug("ClientEventBus.OnControlBlockEnable client = [${client}], control = [${control}]")
            executionQueue.submit {
                listeners.forEach {
                    it.onControlBlockEnable(control)
                }
            }
        }

        /**
         * Queued like OnControlBlockEnable, so enable and disable reach listeners in the order
         * they were reported.
         */
        override fun OnControlBlockDisable(client: Client?, control: Control?) {
            logger.debug("ClientEventBus.OnControlBlockDisable client = [${client}], control = [${control}]")
            executionQueue.submit {
                listeners.forEach {
                    it.onControlBlockDisable(control)
                }
            }
        }

        /**
         * CopyOnWriteArrayList lets listeners be added during a dispatch; the running forEach
         * keeps its snapshot. Duplicates are kept, so adding one listener twice notifies it twice.
         */
        fun addClientEventListener(listener: ClientEventListener) {
            listeners.add(listener)
        }

        /**
         * Removes only the first matching entry.
         */
        fun removeClientEventListener(listener: ClientEventListener) {
            listeners.remove(listener)
        }

        /**
         * Every method has an empty default body, so an implementation overrides only the events
         * it cares about.
         */
        interface ClientEventListener {
            fun onClientConnectionStatus(connectionStatus: ConnectionStatus) {}

            fun onClientPointChange(pci: ClientPointChangeInfo) {}

            fun onStartClientPointChange(pci: ClientPointChangeInfo) {}

            fun onEndClientPointChange(pci: ClientPointChangeInfo) {}

            fun onClientRequestMessage(
                node: Node?,
                contextMessage: String?,
                type: ClientRequestMessageType?,
                mmsErrorCode: ClientMMSErrorCode?,
                msg: String?
            ) {
            }

            fun onControlBlockEnable(control: Control?) {}

            fun onControlBlockDisable(control: Control?) {}
        }
    }

    companion object {
        /**
         * A concurrent map, so devices starting and stopping on different threads can update the
         * name-to-device registry safely.
         */
        internal val INSTANCES: ConcurrentMap<String, Iec61850Device> = Maps.newConcurrentMap()
    }
}
