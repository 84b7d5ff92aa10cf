/*
 * Builds and runs an OPC UA server on the Milo SDK and keeps its standard redundancy nodes in step
 * with the gateway's redundancy manager. The companion `invoke` turns an
 * `IgnitionOpcUaServerConfig` and a settings record into endpoint configurations, build info and
 * limits, then calls the private constructor. The constructor's `init` registers and starts the
 * namespaces. `startup` installs a ServiceLevel filter and a redundancy listener before delegating
 * to Milo, and `shutdown` detaches that listener before stopping the namespaces. The inner
 * listener swaps the `Server_ServerRedundancy` node between the plain and non-transparent
 * redundancy types whenever the node role enters or leaves `Independent`.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.extags.ExposedTagsNamespace
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus
import com.garvozo.ignition.gateway.redundancy.types.NodeRole
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener
import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.UaNodeManager
import org.eclipse.milo.opcua.sdk.server.api.ManagedAddressSpace
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.NonTransparentRedundancyTypeNode
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.ServerRedundancyTypeNode
import org.eclipse.milo.opcua.sdk.server.model.nodes.objects.ServerTypeNode
import org.eclipse.milo.opcua.sdk.server.namespaces.OpcUaNamespace
import org.eclipse.milo.opcua.sdk.server.nodes.UaNodeContext
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.stack.core.Identifiers
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.core.types.enumerated.RedundancySupport
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy
import org.eclipse.milo.opcua.stack.core.util.ManifestUtil
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration
import org.slf4j.LoggerFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

/**
 * Built only through the companion `invoke`, so every instance gets endpoints and build info from
 * `createEndpointConfigurations` and `getBuildInfo`.
 */
class IgnitionOpcUaServer private constructor(
    config: OpcUaServerConfig,
    private val settings: OpcUaServerSettingsRecord
) : OpcUaServer(config) {

    /**
     * Created and started inside `init`, before `startup` runs, and stopped in `shutdown`.
     */
    val deviceManager: DeviceManager

    /**
     * Assigned only in `startup`; calling `shutdown` on a server that was never started throws
     * `UninitializedPropertyAccessException` when this is read.
     */
    private lateinit var redundancyListener: OpcUaRedundancyListener

    /**
     * Stays null when exposed tags are disabled, so the null-checked `shutdown` call skips it.
     */
    private var exposedTagsNamespace: ExposedTagsNamespace? = null

    init {
        deviceManager = DeviceManager(this)
        serverNamespace.register(deviceManager)

        // Device nodes exist as soon as construction ends, before the Milo server itself has
        // started.
        deviceManager.startup()

        // The settings flag is read once here; changing it later does not add or remove this
        // namespace on a running server.
        if (settings.exposedTagsEnabled) {
            exposedTagsNamespace = ExposedTagsNamespace(OpcUaModule.context, this)
            exposedTagsNamespace?.startup()
        } else {
            // Keep namespace index 2 mapped to "urn:garvozo:ignition:opcua:tags"
            namespaceTable.putUri("urn:garvozo:ignition:opcua:tags", Unsigned.ushort(2))
        }
    }

    /**
     * Filters and listeners are installed before `super.startup()`, so clients never see
     * ServiceLevel or ServerRedundancy without them.
     */
    public override fun startup(): CompletableFuture<OpcUaServer> {
        val rm = OpcUaModule.context.redundancyManager

        // Goes through the reflected node manager because the Server object lives in Milo's own
        // namespace, not in one this code registers.
        val serverNode = getNodeManager(opcUaNamespace)[Identifiers.Server] as ServerTypeNode

        // The filter runs on every read, so ServiceLevel follows the current redundancy state
        // without any update step.
        serverNode.serviceLevelNode.filterChain.addLast(
            AttributeFilters.getValue {
                val role = rm.currentState.role

                // For example, a Master that is Active reports 255, a Backup that is Active
                // reports 254, and any other non-active Master or Backup reports 1. Clients can
                // then prefer the active master over an active backup.
                val serviceLevel = when (role) {
                    NodeRole.Independent -> {
                        Unsigned.ubyte(255)
                    }
                    NodeRole.Master -> {
                        if (rm.currentState.activityLevel == ActivityLevel.Active) {
                            Unsigned.ubyte(255)
                        } else {
                            Unsigned.ubyte(1)
                        }
                    }
                    NodeRole.Backup -> {
                        if (rm.currentState.activityLevel == ActivityLevel.Active) {
                            Unsigned.ubyte(254)
                        } else {
                            Unsigned.ubyte(1)
                        }
                    }
                }

                DataValue(Variant(serviceLevel))
            }
        )

        // Created before the role check below, so its `currentState` snapshot is taken after the
        // ServiceLevel filter is installed.
        redundancyListener = OpcUaRedundancyListener()
        rm.addRedundancyStateListener(redundancyListener)

        // The listener only reacts to transitions, so a gateway that is already redundant at
        // startup needs this explicit call to install the non-transparent node.
        if (rm.currentState.role != NodeRole.Independent) {
            // Redundancy is already configured; replace the Server.ServerRedundancy node now
            redundancyListener.configureNonTransparentRedundancyNodes()
        }

        // `whenComplete` logs on both success and failure, and the returned future completes
        // exactly as Milo's does.
        return super.startup().whenComplete { _, _ ->
            LoggerFactory.getLogger(javaClass).info("Application URI: ${OpcUaModule.server.config.applicationUri}")
        }
    }

    /**
     * Removes the listeners first, so a redundancy change during teardown cannot rebuild nodes
     * while the namespaces stop.
     */
    override fun shutdown(): CompletableFuture<OpcUaServer> {
        val rm = OpcUaModule.context.redundancyManager
        rm.removeRedundancyStateListener(redundancyListener)
        redundancyListener.removeRecordListener()

        deviceManager.shutdown()
        exposedTagsNamespace?.shutdown()

        return super.shutdown()
    }

    /**
     * Reads the private `nodeManager` field declared on `ManagedAddressSpace` from
     * `opcUaNamespace` once, on first use, and reuses it afterwards.
     */
    private val opcUaNamespaceNodeManager: UaNodeManager by lazy {
        ManagedAddressSpace::class.java
            .getDeclaredField("nodeManager")
            .apply { trySetAccessible() }
            .get(opcUaNamespace) as UaNodeManager
    }

    /**
     * Same reflective read as above, for the private `nodeContext` field; the redundancy node
     * factory needs it to create nodes in Milo's namespace.
     */
    private val opcUaNamespaceNodeContext: UaNodeContext by lazy {
        ManagedAddressSpace::class.java
            .getDeclaredField("nodeContext")
            .apply { trySetAccessible() }
            .get(opcUaNamespace) as UaNodeContext
    }

    private fun getNodeManager(opcUaNamespace: OpcUaNamespace): UaNodeManager {
        return opcUaNamespaceNodeManager
    }

    private fun getNodeContext(opcUaNamespace: OpcUaNamespace): UaNodeContext {
        return opcUaNamespaceNodeContext
    }

    /**
     * Reacts to redundancy-state changes and to settings-record changes, and owns the code that
     * replaces the ServerRedundancy node.
     */
    inner class OpcUaRedundancyListener : RedundancyStateListener {
        private val logger = LoggerFactory.getLogger(javaClass)

        /**
         * Seeded with the manager's state at construction, so the first callback is compared with
         * that state rather than with nothing.
         */
        private val currentState = AtomicReference(OpcUaModule.context.redundancyManager.currentState)

        /**
         * Volatile so that the ServerUriArray filter, which may run on another thread, reads the
         * latest assigned settings; it starts as the settings the server was built with.
         */
        @Volatile
        var currentSettings: OpcUaServerSettingsRecord = settings

        /**
         * Registered in `init` and removed only by `removeRecordListener`, so it stays attached to
         * `META` until `shutdown` runs.
         */
        private val recordListener = IgnitionOpcUaServerOpcUaRedundancyListenerClosure(this)

        init {
            OpcUaServerSettingsRecord.META.addRecordListener(recordListener)
        }

        internal fun removeRecordListener() {
            OpcUaServerSettingsRecord.META.removeRecordListener(recordListener)
        }

        override fun redundancyStateChanged(newState: RedundancyState) {
            logger.info("redundancyStateChanged: $newState")

            // `getAndSet` atomically pairs each new state with the one seen before it, so every
            // transition is judged exactly once.
            val previousState = currentState.getAndSet(newState)

            // Only a crossing of the `Independent` boundary rebuilds nodes. Master to Backup, or
            // Active to Cold, falls through both branches, because the filters already read the
            // live state.
            if (previousState.role == NodeRole.Independent && newState.role != NodeRole.Independent) {
                // We've configured redundancy
                logger.info("Redundancy enabled: $previousState -> $newState")

                configureNonTransparentRedundancyNodes()
            } else if (previousState.role != NodeRole.Independent && newState.role == NodeRole.Independent) {
                // We've disabled redundancy
                logger.info("Redundancy disabled: $previousState -> $newState")

                configureDefaultRedundancyNodes()
            }
        }

        override fun redundancyConnStatusChanged(status: ClusterPeerConnectionStatus) {
            // NO-OP
        }

        /**
         * Restores a plain ServerRedundancyType node that reports `RedundancySupport.None`.
         */
        private fun configureDefaultRedundancyNodes() {
            val opcUaNamespace = opcUaNamespace

            val currentServerRedundancyNode = getNodeManager(opcUaNamespace)
                .get(Identifiers.Server_ServerRedundancy)

            // Does nothing unless the current node is the non-transparent type, so repeated calls,
            // or a call while the node is already plain, leave the tree unchanged.
            if (currentServerRedundancyNode is NonTransparentRedundancyTypeNode) {
                currentServerRedundancyNode.delete()

                // Reuses the standard `Server_ServerRedundancy` NodeId, so clients browse the same
                // id before and after the swap.
                val newServerRedundancyNode = redundancyNodeFactory().createNode(
                    Identifiers.Server_ServerRedundancy,
                    Identifiers.ServerRedundancyType
                )
                val node = newServerRedundancyNode as ServerRedundancyTypeNode
                node.apply {
                    browseName = QualifiedName(0, "ServerRedundancy")
                    displayName = LocalizedText.english("ServerRedundancy")

                    // A fixed value supplied through a filter rather than a stored value, matching
                    // how the other redundancy values are served.
                    redundancySupportNode.filterChain.addLast(
                        AttributeFilters.getValue {
                            DataValue(Variant(RedundancySupport.None))
                        }
                    )
                }

                // An inverse HasComponent reference from the new node to Server attaches it under
                // the Server object, where clients browse for it.
                newServerRedundancyNode.addReference(
                    Reference(
                        node.nodeId,
                        Identifiers.HasComponent,
                        Identifiers.Server.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        /**
         * Internal so that `startup` can call it when redundancy is already active; otherwise it
         * runs only from `redundancyStateChanged`.
         */
        internal fun configureNonTransparentRedundancyNodes() {
            val opcUaNamespace = opcUaNamespace

            val currentServerRedundancyNode = getNodeManager(opcUaNamespace)
                .get(Identifiers.Server_ServerRedundancy)

            // Checks both types because `NonTransparentRedundancyTypeNode` is also a
            // `ServerRedundancyTypeNode`; without the second check, an already swapped node would
            // be deleted and rebuilt each time.
            if (currentServerRedundancyNode is ServerRedundancyTypeNode && currentServerRedundancyNode !is NonTransparentRedundancyTypeNode
            ) {
                currentServerRedundancyNode.delete()

                val newServerRedundancyNode = redundancyNodeFactory().createNode(
                    Identifiers.Server_ServerRedundancy,
                    Identifiers.NonTransparentRedundancyType
                )
                val node = newServerRedundancyNode as NonTransparentRedundancyTypeNode
                node.apply {
                    browseName = QualifiedName(0, "ServerRedundancy")
                    displayName = LocalizedText.english("ServerRedundancy")

                    redundancySupportNode.filterChain.addLast(
                        AttributeFilters.getValue {
                            DataValue(Variant(RedundancySupport.Cold))
                        }
                    )

                    // Computed on every read from the live role and `currentSettings`, so a
                    // settings edit shows up without rebuilding the node.
                    serverUriArrayNode.filterChain.addLast(
                        AttributeFilters.getValue {
                            val currentRole = OpcUaModule.context.redundancyManager.currentState.role

                            // This server's own URI always comes first. For example, a Master
                            // returns its own URI followed by the configured backup URI, and a
                            // Backup returns its own URI followed by the master URI.
                            val serverUris = when (currentRole) {
                                NodeRole.Master -> arrayOf(
                                    this@IgnitionOpcUaServer.config.applicationUri,
                                    currentSettings.backupApplicationUri
                                )
                                NodeRole.Backup -> arrayOf(
                                    this@IgnitionOpcUaServer.config.applicationUri,
                                    currentSettings.masterApplicationUri
                                )
                                // Reachable only if a read comes after the role returns to
                                // Independent but before `configureDefaultRedundancyNodes` has
                                // replaced this node.
                                NodeRole.Independent -> emptyArray()
                            }

                            DataValue(Variant(serverUris))
                        }
                    )
                }

                newServerRedundancyNode.addReference(
                    Reference(
                        node.nodeId,
                        Identifiers.HasComponent,
                        Identifiers.Server.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }

        /**
         * Builds a new factory on every call, bound to the reflected node context of Milo's
         * namespace.
         */
        private fun redundancyNodeFactory(): NodeFactory {
            val opcUaNamespace = opcUaNamespace

            val context = getNodeContext(opcUaNamespace)

            return RedundancyNodeFactory(context)
        }
    }

    companion object {
        private const val APPLICATION_URI = "urn:garvozo:ignition:opcua:server"
        private const val PRODUCT_URI = "urn:garvozo:ignition:opcua:server"

        private const val PROPERTY_SOFTWARE_VERSION = "X-Ignition-Version"
        private const val PROPERTY_BUILD_NUMBER = "X-Ignition-Build-Number"
        private const val PROPERTY_BUILD_DATE = "X-Ignition-Build-Date"

        /**
         * As an `operator invoke`, callers write `IgnitionOpcUaServer(config, settings)`, which
         * runs this factory instead of the private constructor.
         */
        operator fun invoke(config: IgnitionOpcUaServerConfig, settings: OpcUaServerSettingsRecord): IgnitionOpcUaServer {
            val trustListManager = config.trustListManager
            val certificateManager = config.certificateManager
            val certificateValidator = config.certificateValidator

            // The application URI is the fixed prefix followed by the per-install UUID, for
            // example "urn:garvozo:ignition:opcua:server:<uuid>". This keeps it unique
            // per gateway, which the redundancy ServerUriArray depends on.
            val serverConfig = OpcUaServerConfig.builder()
                .setEndpoints(
                    createEndpointConfigurations(
                        config
                    )
                )
                .setProductUri(PRODUCT_URI)
                .setApplicationName(LocalizedText.english("Ignition OPC UA Server"))
                .setApplicationUri(String.format("%s:%s", APPLICATION_URI, config.applicationUuid))
                .setBuildInfo(getBuildInfo())
                .setTrustListManager(trustListManager)
                .setCertificateManager(certificateManager)
                .setCertificateValidator(certificateValidator)
                .setIdentityValidator(config.identityValidator)
                .setExecutor(OpcUa.SHARED_EXECUTOR)
                .setScheduledExecutorService(OpcUa.SHARED_SCHEDULED_EXECUTOR)
                .setLimits(IgnitionOpcUaServerCompanionInvokeServerConfigClosure(settings))
                .build()

            return IgnitionOpcUaServer(serverConfig, settings)
        }

        /**
         * A missing version or build-number manifest entry becomes "dev", and a missing build date
         * becomes `DateTime()`, so building never fails on an absent manifest.
         */
        private fun getBuildInfo() = ManifestUtil.read(PROPERTY_SOFTWARE_VERSION).let { softwareVersion ->
            ManifestUtil.read(PROPERTY_BUILD_NUMBER).let { buildNumber ->
                BuildInfo(
                    APPLICATION_URI,
                    "Inductive Automation",
                    "Ignition OPC UA Server",
                    softwareVersion.orElse("dev"),
                    buildNumber.orElse("dev"),
                    ManifestUtil.read(PROPERTY_BUILD_DATE)
                        .map(BuildDateParser2)
                        .orElse(DateTime())
                )
            }
        }

        /**
         * A `LinkedHashSet` keeps endpoints in the order they are built: by bind address, then by
         * hostname, then by security policy, with the discovery endpoint last.
         */
        private fun createEndpointConfigurations(config: IgnitionOpcUaServerConfig): Set<EndpointConfiguration> {
            val endpointConfigurations = LinkedHashSet<EndpointConfiguration>()
            val userTokenPolicies = ArrayList<UserTokenPolicy>()

            // Username tokens are always offered; anonymous is added first only when the config
            // allows it.
            if (config.anonymousAccessAllowed) {
                userTokenPolicies.add(USER_TOKEN_POLICY_ANONYMOUS)
            }

            userTokenPolicies.add(USER_TOKEN_POLICY_USERNAME)

            // When the edge edition is licensed or its trial has expired, and `isIiotEdition` is
            // false, both bind and endpoint addresses collapse to "localhost". Otherwise the
            // configured lists are used, with endpoint hostnames passed through
            // `sanitizeHostName`.
            val bindAddresses =
                when {
                    PlatformEdition.isEdge() && (OpcUaModule.isLicensed || OpcUaModule.isTrialExpired) && !OpcUaModule.isIiotEdition ->
                        listOf("localhost")
                    else -> config.bindAddressList
                }
            val endpointAddresses =
                when {
                    PlatformEdition.isEdge() && (OpcUaModule.isLicensed || OpcUaModule.isTrialExpired) && !OpcUaModule.isIiotEdition ->
                        listOf("localhost")
                    else -> sanitizeHostName(config.endpointAddressList)
                }

            // Every bind address is paired with every hostname. For example, 2 bind addresses × 1
            // hostname × policies [None, Basic256Sha256] gives 2 × (2 + 1 discovery) = 6
            // endpoints.
            for (bindAddress in bindAddresses) {
                for (hostname in endpointAddresses) {
                    // `first()` throws if the certificate manager holds no certificates. Each
                    // variant below starts from a `copy()`, so this shared base is never changed.
                    val builder = EndpointConfiguration.newBuilder()
                        .setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                        .setBindAddress(bindAddress)
                        .setBindPort(config.bindPort)
                        .setHostname(hostname)
                        .setPath("")
                        .setCertificate(config.certificateManager.certificates.first())
                        .addTokenPolicies(*userTokenPolicies.toTypedArray())

                    // Policy None is always paired with security mode None, and every other policy
                    // with SignAndEncrypt; Sign-only endpoints are never produced.
                    for (securityPolicy in config.securityPolicies) {
                        if (securityPolicy == SecurityPolicy.None) {
                            endpointConfigurations.add(
                                builder.copy()
                                    .setSecurityPolicy(SecurityPolicy.None)
                                    .setSecurityMode(MessageSecurityMode.None)
                                    .build()
                            )
                        } else {
                            endpointConfigurations.add(
                                builder.copy()
                                    .setSecurityPolicy(securityPolicy)
                                    .setSecurityMode(MessageSecurityMode.SignAndEncrypt)
                                    .build()
                            )
                        }
                    }

                    // One unsecured "/discovery" endpoint is added per address pair, whatever the
                    // configured policies are, so it is present even when `securityPolicies` is
                    // empty.
                    val discoveryBuilder = builder.copy()
                        .setPath("/discovery")
                        .setSecurityPolicy(SecurityPolicy.None)
                        .setSecurityMode(MessageSecurityMode.None)

                    endpointConfigurations.add(discoveryBuilder.build())
                }
            }

            return endpointConfigurations
        }
    }
}
