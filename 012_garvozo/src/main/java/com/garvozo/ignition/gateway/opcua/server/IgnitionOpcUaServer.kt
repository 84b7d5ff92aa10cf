/*
 * Builds and runs the gateway's OPC UA server on Eclipse Milo. The init block prepares a
 * file-based PKI and certificate manager, builds the server config through MiloOpcUaServerConfig,
 * and registers the device namespace and the optional exposed-tags and GDS push components with
 * one shared LifecycleManager. onStartup starts those components before the Milo server, and
 * onShutdown stops them before the server. OpcUaRedundancyListener links the gateway's redundancy
 * state to the server's ServiceLevel and ServerRedundancy nodes, swapping the node type when the
 * role enters or leaves Independent, and it trades application URIs with the peer.
 * MiloOpcUaServerConfig turns user settings into endpoints, identity checks, role mapping and
 * build info.
 */
package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.messages.RedundancyMessage
import com.garvozo.ignition.common.messages.RedundancyMessageHandler
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.user.AuthenticatedUser
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.OpcUaModuleContext
import com.garvozo.ignition.gateway.opcua.server.extags.ExposedTagsNamespace
import com.garvozo.ignition.gateway.opcua.server.objects.ServerConfigurationObject
import com.garvozo.ignition.gateway.opcua.util.atomic
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus
import com.garvozo.ignition.gateway.redundancy.types.NodeRole
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener

import java.nio.file.Files

import org.eclipse.milo.opcua.sdk.core.Reference
import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle
import org.eclipse.milo.opcua.sdk.server.EndpointConfig
import org.eclipse.milo.opcua.sdk.server.LifecycleManager
import org.eclipse.milo.opcua.sdk.server.OpcUaServer
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator
import org.eclipse.milo.opcua.sdk.server.identity.Identity
import org.eclipse.milo.opcua.sdk.server.model.objects.NonTransparentRedundancyTypeNode
import org.eclipse.milo.opcua.sdk.server.model.objects.ServerConfigurationTypeNode
import org.eclipse.milo.opcua.sdk.server.model.objects.ServerRedundancyTypeNode
import org.eclipse.milo.opcua.sdk.server.model.objects.ServerTypeNode
import org.eclipse.milo.opcua.sdk.server.nodes.factories.NodeFactory
import org.eclipse.milo.opcua.sdk.server.nodes.filters.AttributeFilters
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil
import org.eclipse.milo.opcua.stack.core.NodeIds
import org.eclipse.milo.opcua.stack.core.security.CertificateFactory
import org.eclipse.milo.opcua.stack.core.security.CertificateManager
import org.eclipse.milo.opcua.stack.core.security.CertificateQuarantine
import org.eclipse.milo.opcua.stack.core.security.CertificateStore
import org.eclipse.milo.opcua.stack.core.security.DefaultApplicationGroup
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager
import org.eclipse.milo.opcua.stack.core.security.DefaultServerCertificateValidator
import org.eclipse.milo.opcua.stack.core.security.FileBasedCertificateQuarantine
import org.eclipse.milo.opcua.stack.core.security.FileBasedTrustListManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.security.TrustListManager
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.core.types.enumerated.RedundancySupport
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy
import org.eclipse.milo.opcua.stack.core.util.ManifestUtil
import org.eclipse.milo.opcua.stack.transport.server.OpcServerTransport
import org.eclipse.milo.opcua.stack.transport.server.OpcServerTransportFactory
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfigBuilder
import org.slf4j.LoggerFactory

/**
 * Wraps a Milo OpcUaServer in a gateway lifecycle. All wiring happens in the constructor, so a
 * failure there (PKI directory, missing ServerConfiguration node) stops the object from being
 * built at all, before startup can run.
 */
class IgnitionOpcUaServer(
    val context: OpcUaModuleContext,
    val config: IgnitionOpcUaServerConfig
) : AbstractLifecycle() {
    
    /**
     * Created once in init with the TCP-only transport factory; the nested listener and
     * ExposedTagsNamespace reach the address space through it.
     */
    val server: OpcUaServer
    /**
     * Serves the device nodes in the server namespace; it is both registered there and started
     * through lifecycleManager.
     */
    val deviceManager: DeviceManager
    /**
     * Shared by the server config and by each endpoint's certificate supplier, which reads the
     * current RSA-SHA256 chain from it whenever called.
     */
    val certificateManager: DefaultCertificateManager
    
    /**
     * Added to lifecycleManager last in init, so it starts after the namespaces and GDS object
     * have joined.
     */
    private val redundancyStateListener = OpcUaRedundancyListener()
    /**
     * Stays null unless exposedTagsEnabled is set when the object is built.
     */
    private var exposedTagsNamespace: ExposedTagsNamespace? = null
    
    /**
     * Collects every component whose startup and shutdown must follow this server's own lifecycle
     * calls.
     */
    private val lifecycleManager = LifecycleManager()
    
    /**
     * Order matters here: the certificate manager must exist before the server config, and the
     * server must exist before namespaces and nodes can be registered or removed.
     */
    init {
        // Set up the server PKI directory and certificate manager
        val serverPkiDir = context.systemManager.getModuleConfigLocalDir("com.garvozo.opcua")
            .resolve("server/security/pki")
            .also { Files.createDirectories(it) }
        
        // Trusted and issuer certificates are kept as files under the PKI directory created just
        // above.
        val trustListManager: TrustListManager = FileBasedTrustListManager.createAndInitialize(serverPkiDir)
        // Rejected client certificates go to pki/rejected/certs, where an administrator can move
        // them into the trust list.
        val certificateQuarantine: CertificateQuarantine =
            FileBasedCertificateQuarantine.create(serverPkiDir.resolve("rejected").resolve("certs"))
        val certificateStore: CertificateStore = OpcUaModule.serverKeyStoreConfigResourceHandler
        val certificateFactory: CertificateFactory = OpcUaModule.ServerCertificateFactory()
        // Checks peer certificates against the trust list and puts the ones it rejects into
        // quarantine.
        val certificateValidator = DefaultServerCertificateValidator(trustListManager, certificateQuarantine)
        
        // One default application group bundles the trust list, key store, certificate factory and
        // validator that the endpoints use.
        certificateManager = DefaultCertificateManager(
            certificateQuarantine,
            DefaultApplicationGroup.createAndInitialize(
                trustListManager,
                certificateStore,
                certificateFactory,
                certificateValidator
            )
        )
        
        // Configure the OPC UA server
        val serverConfig = MiloOpcUaServerConfig.create(
            context = context,
            config = config,
            certificateManager = certificateManager
        )
        
        // OpcTcpTransportFactory is the only transport source, so every endpoint must use the TCP
        // binary profile.
        server = OpcUaServer(serverConfig, OpcTcpTransportFactory)
        
        // Add device namespace
        deviceManager = DeviceManager(server)
        // The device manager's own startup and shutdown run when lifecycleManager does.
        lifecycleManager.addLifecycle(deviceManager)
        
        // Routes browse, read and write requests for the device nodes in the server namespace to
        // deviceManager.
        server.serverNamespace.register(deviceManager)
        // Fixes the URI at namespace index 2, so NodeIds that use index 2 resolve to this tags URI
        // in the namespace table.
        server.namespaceTable.set(Unsigned.ushort(2), "urn:garvozo:ignition:opcua:tags")
        
        // Add exposed tags namespace if enabled
        if (config.advanced.exposedTagsEnabled) {
            // `this` is passed so the namespace can reach the server being built; the field is not
            // yet populated at this point.
            exposedTagsNamespace = ExposedTagsNamespace(context, this)
            // The exposed tags namespace is started and shut down through the lifecycle manager.
            // It is a gateway lifecycle, not a Milo one, so it joins as a startup and a shutdown task.
            exposedTagsNamespace?.let { namespace ->
                lifecycleManager.addStartupTask { namespace.startup() }
                // The captured `namespace` is non-null, so these tasks never need to re-check the
                // nullable field.
                lifecycleManager.addShutdownTask { namespace.shutdown() }
            }
        }
        
        // GDS Push support
        if (config.advanced.gdsPushEnabled) {
            // orElseThrow makes construction fail with NoSuchElementException if the
            // ServerConfiguration node is not in the address space.
            val serverConfigNode: ServerConfigurationTypeNode = server.addressSpaceManager
                .getManagedNode(NodeIds.ServerConfiguration)
                .map(CastToServerConfigurationNode)
                .orElseThrow()
            
            // Wraps the standard ServerConfiguration node so GDS push operations have an object to
            // act on; it does nothing until started.
            val serverConfigObject = ServerConfigurationObject(
                server,
                serverConfigNode
            )
            
            // Started and stopped with the other components, so push support only runs while the
            // server lifecycle is up.
            lifecycleManager.addLifecycle(serverConfigObject)
        }
        
        // Remove the Aliases and Locations nodes
        server.opcUaNamespace.nodeManager.get(NodeIds.Aliases)?.delete()
        // Both removals use safe calls, so a node that is already absent is skipped without error.
        server.opcUaNamespace.nodeManager.get(NodeIds.Locations)?.delete()
        
        // The listener sets the ServiceLevel filter and may swap the redundancy node, so it must
        // start after the default Server nodes exist.
        lifecycleManager.addLifecycle(redundancyStateListener)
    }
    
    /**
     * Components start first, so namespaces, filters and redundancy nodes are in place before
     * endpoints bind and clients connect.
     */
    override fun onStartup() {
        lifecycleManager.startup()
        
        try {
            // Blocks until Milo finishes binding endpoints; a failure here is only logged, so this
            // lifecycle still counts as started.
            server.startup().get()
        } catch (e: Exception) {
            LOGGER.error("Error during server startup", e)
        }
    }
    
    /**
     * Components stop first, while the server is still up, and then the blocking Milo shutdown
     * releases the endpoints.
     */
    override fun onShutdown() {
        lifecycleManager.shutdown()
        server.shutdown().get()
    }
    
    /**
     * Redundancy state listener that updates OPC UA redundancy node
     * based on Ignition redundancy state
     */
    inner class OpcUaRedundancyListener : AbstractLifecycle(), RedundancyStateListener {
        
        /**
         * Logger named after the inner class, kept apart from the outer companion LOGGER.
         */
        private val logger = LoggerFactory.getLogger(javaClass)
        
        /**
         * Last state seen by redundancyStateChanged, seeded from the manager at construction; it
         * is only used to detect role transitions.
         */
        private var currentState by atomic(context.redundancyManager.currentState)
        /**
         * Same format as the application URI set in MiloOpcUaServerConfig, so it matches what
         * clients see in this server's endpoints.
         */
        private val applicationUri = "$APPLICATION_URI_BASE:${context.uuid}"
        /**
         * Filled by the handler below when the peer sends its URI; until then it keeps its initial
         * value and is served as-is in ServerUriArray.
         */
        private var peerApplicationUri by atomic("")
        
        /**
         * Receives the peer's one-shot message, stores its payload as the peer URI and answers
         * with an empty string.
         */
        private val redundancyMessageHandler = RedundancyMessageHandler<String> { redundancyMessage ->
            peerApplicationUri = redundancyMessage.payload
            ""
        }
        
        /**
         * Registers the ServiceLevel filter, the message handler and the state listener, then
         * brings the redundancy node in line with the current role.
         */
        override fun onStartup() {
            val redundancyManager = context.redundancyManager
            
            val currentServerNode = server.opcUaNamespace.nodeManager
                .get(NodeIds.Server) as ServerTypeNode
            
            // The filter runs on each ServiceLevel read and uses the manager's live state, not
            // currentState, so clients always see the current role and activity.
            currentServerNode.serviceLevelNode.filterChain.addLast(
                AttributeFilters.getValue {
                    DataValue(
                        Variant(
                            when (redundancyManager.currentState.role) {
                                // Without redundancy this server reports 255, the highest OPC UA
                                // service level.
                                NodeRole.Independent -> Unsigned.ubyte(255)
                                // An active master reports 255; an inactive one drops to 1 so
                                // clients move to the peer.
                                NodeRole.Master -> {
                                    if (redundancyManager.currentState.activityLevel == ActivityLevel.Active)
                                        Unsigned.ubyte(255) else Unsigned.ubyte(1)
                                }
                                // An active backup reports 254, just under an active master; an
                                // inactive backup reports 1.
                                NodeRole.Backup -> {
                                    if (redundancyManager.currentState.activityLevel == ActivityLevel.Active)
                                        Unsigned.ubyte(254) else Unsigned.ubyte(1)
                                }
                            }
                        )
                    )
                }
            )
            
            // Messages tagged with PROTOCOL_APPLICATION_URI reach redundancyMessageHandler; the
            // peer runs the same code, so each side learns the other's URI.
            context.redundancyManager.addMessageHandler(PROTOCOL_APPLICATION_URI, redundancyMessageHandler)
            redundancyManager.addRedundancyStateListener(this)
            
            // Covers a gateway that is already redundant at startup; later role changes come
            // through redundancyStateChanged.
            if (redundancyManager.currentState.role != NodeRole.Independent) {
                configureNonTransparentRedundancyNodes()
            }
        }
        
        /**
         * Unregisters both hooks so no peer message or state change reaches this listener after
         * shutdown; the ServiceLevel filter stays in place.
         */
        override fun onShutdown() {
            context.redundancyManager.removeMessageHandler(PROTOCOL_APPLICATION_URI)
            context.redundancyManager.removeRedundancyStateListener(this)
        }
        
        /**
         * A new factory on each call, bound to the OPC UA namespace's node context so created
         * nodes live in namespace 0.
         */
        private fun redundancyNodeFactory(): NodeFactory {
            val nodeContext = server.opcUaNamespace.nodeContext
            
            return RedundancyNodeFactory(nodeContext)
        }
        
        /**
         * Acts only when the role crosses the Independent boundary; for example Master to Backup
         * swaps nothing, because both redundancy node types already match.
         */
        override fun redundancyStateChanged(newState: RedundancyState) {
            logger.info("redundancyStateChanged: $newState")
            
            val previous = currentState
            currentState = newState
            
            // Independent to Master or Backup installs the non-transparent node; Master or Backup
            // to Independent restores the plain one.
            if (previous.role == NodeRole.Independent && newState.role != NodeRole.Independent) {
                // Enabling redundancy
                logger.info("Redundancy enabled: $previous -> $newState")
                configureNonTransparentRedundancyNodes()
            } else if (previous.role != NodeRole.Independent && newState.role == NodeRole.Independent) {
                // Disabling redundancy
                logger.info("Redundancy disabled: $previous -> $newState")
                configureDefaultRedundancyNodes()
            }
        }
        
        /**
         * On each reconnect this side resends its URI, so a peer that restarted gets it again.
         */
        override fun redundancyConnStatusChanged(status: ClusterPeerConnectionStatus) {
            if (status.isConnected) {
                context.redundancyManager.dispatchOneShotMsg(
                    PROTOCOL_APPLICATION_URI,
                    RedundancyMessage(applicationUri)
                )
            }
        }
        
        /**
         * Reverts ServerRedundancy to the plain type that reports RedundancySupport.None.
         */
        private fun configureDefaultRedundancyNodes() {
            val currentServerRedundancyNode = server.opcUaNamespace.nodeManager
                .get(NodeIds.Server_ServerRedundancy)
            
            // Runs only if the non-transparent node is present, so calling this again or while
            // already Independent changes nothing.
            if (currentServerRedundancyNode is NonTransparentRedundancyTypeNode) {
                currentServerRedundancyNode.delete()
                
                // Recreated at the same standard NodeId, so clients that read
                // Server_ServerRedundancy find the new node.
                val newServerRedundancyNode = redundancyNodeFactory()
                    .createNode(
                        NodeIds.Server_ServerRedundancy,
                        NodeIds.ServerRedundancyType
                    ) as ServerRedundancyTypeNode
                
                newServerRedundancyNode.setBrowseName(QualifiedName(0, "ServerRedundancy"))
                newServerRedundancyNode.setDisplayName(LocalizedText.english("ServerRedundancy"))
                
                // RedundancySupport always reads as None on this node, whatever the manager's
                // state.
                newServerRedundancyNode.redundancySupportNode.filterChain.addLast(
                    AttributeFilters.getValue {
                        DataValue(Variant(RedundancySupport.None))
                    }
                )
                
                // An inverse HasComponent from the new node to Server links it back under the
                // Server object, so browsing Server reaches it.
                newServerRedundancyNode.addReference(
                    Reference(
                        newServerRedundancyNode.nodeId,
                        NodeIds.HasComponent,
                        NodeIds.Server.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }
        
        /**
         * Replaces the plain ServerRedundancy node with one that also exposes ServerUriArray.
         */
        private fun configureNonTransparentRedundancyNodes() {
            val currentServerRedundancyNode = server.opcUaNamespace.nodeManager
                .get(NodeIds.Server_ServerRedundancy)
            
            // NonTransparentRedundancyTypeNode is itself a ServerRedundancyTypeNode, so the second
            // test keeps a second call from replacing a node that is already non-transparent.
            if (currentServerRedundancyNode is ServerRedundancyTypeNode &&
                currentServerRedundancyNode !is NonTransparentRedundancyTypeNode
            ) {
                currentServerRedundancyNode.delete()
                
                val newServerRedundancyNode = redundancyNodeFactory()
                    .createNode(
                        NodeIds.Server_ServerRedundancy,
                        NodeIds.NonTransparentRedundancyType
                    ) as NonTransparentRedundancyTypeNode
                
                newServerRedundancyNode.setBrowseName(QualifiedName(0, "ServerRedundancy"))
                newServerRedundancyNode.setDisplayName(LocalizedText.english("ServerRedundancy"))
                
                // Cold redundancy is advertised for this server pair.
                newServerRedundancyNode.redundancySupportNode.filterChain.addLast(
                    AttributeFilters.getValue {
                        DataValue(Variant(RedundancySupport.Cold))
                    }
                )
                
                // ServerUriArray is computed on each read, so the peer URI shows up as soon as the
                // message handler stores it.
                newServerRedundancyNode.serverUriArrayNode.filterChain.addLast(
                    AttributeFilters.getValue {
                        OpcUaModule.context.redundancyManager
                        // Two entries, this server first and then the peer, for example
                        // [base:uuidA, base:uuidB] on gateway A.
                        val serverUris = arrayOf(applicationUri, peerApplicationUri)
                        DataValue(Variant(serverUris))
                    }
                )
                
                // Same re-linking under Server as in configureDefaultRedundancyNodes, needed
                // because the replacement node is created unattached.
                newServerRedundancyNode.addReference(
                    Reference(
                        newServerRedundancyNode.nodeId,
                        NodeIds.HasComponent,
                        NodeIds.Server.expanded(),
                        Reference.Direction.INVERSE
                    )
                )
            }
        }
    }
    
    /**
     * Gives Milo a transport for each endpoint profile it binds.
     */
    private object OpcTcpTransportFactory : OpcServerTransportFactory {
        override fun create(profile: TransportProfile): OpcServerTransport {
            // Only TCP_UASC_UABINARY is handled; any other profile throws, and
            // createEndpointConfigs only ever asks for that one.
            when (profile) {
                TransportProfile.TCP_UASC_UABINARY -> {
                    val config = OpcTcpServerTransportConfigBuilder().build()
                    return OpcTcpServerTransport(config)
                }
                else -> throw RuntimeException("unsupported transport: $profile")
            }
        }
    }
    
    companion object {
        /**
         * Application URIs are this base plus ":" and the gateway uuid, both in the server config
         * and in the redundancy listener.
         */
        const val APPLICATION_URI_BASE = "urn:garvozo:ignition:opcua:server"
        /**
         * Key that routes the URI exchange between redundant peers to redundancyMessageHandler.
         */
        private const val PROTOCOL_APPLICATION_URI = "com.garvozo.opcua.application-uri-message"
        /**
         * Used by onStartup to log a failed server start.
         */
        private val LOGGER = LoggerFactory.getLogger(IgnitionOpcUaServer::class.java)
    }
    
    /**
     * Configuration factory for Milo OPC UA Server
     */
    private object MiloOpcUaServerConfig {
        
        /**
         * Sent as both the config's product URI and the BuildInfo product URI.
         */
        private const val PRODUCT_URI = "urn:garvozo:ignition:opcua:server"
        /**
         * Manifest attribute names read by createBuildInfo; a missing attribute falls back to a
         * default.
         */
        private const val PROPERTY_BUILD_DATE = "X-Ignition-Build-Date"
        private const val PROPERTY_BUILD_NUMBER = "X-Ignition-Build-Number"
        private const val PROPERTY_SOFTWARE_VERSION = "X-Ignition-Version"
        
        /**
         * Builds a complete server config from the module context and user settings; the
         * certificate manager passed in is the one endpoints use for their certificates.
         */
        fun create(
            context: OpcUaModuleContext,
            config: IgnitionOpcUaServerConfig,
            certificateManager: CertificateManager
        ): OpcUaServerConfig {
            
            return OpcUaServerConfig.builder().run {
                // Endpoints are built from the user config before the rest of the builder is set.
                setEndpoints(createEndpointConfigs(config, certificateManager))
                
                setProductUri(PRODUCT_URI)
                setApplicationName(LocalizedText.english("Ignition OPC UA Server"))
                setApplicationUri("${APPLICATION_URI_BASE}:${context.uuid}")
                setBuildInfo(createBuildInfo())
                
                setExecutor(context.executor)
                setScheduledExecutor(context.scheduledExecutor)
                
                // Server limits come from the user config through ConfiguredServerLimits.
                setLimits(ConfiguredServerLimits(config))
                setCertificateManager(certificateManager)
                
                // Set up authentication
                val usernameIdentityValidator =
                    AuthenticationProfileUsernameValidator(context, config)
                // Anonymous and username tokens are checked by separate validators joined in one
                // composite; whether anonymous endpoints exist at all is set by the token policies
                // in createEndpointConfigs.
                setIdentityValidator(
                    CompositeValidator(
                        AnonymousIdentityValidator(),
                        usernameIdentityValidator
                    )
                )
                
                // Role mapper
                setRoleMapper { id: Identity ->
                    val roleIds = mutableListOf<NodeId>()
                    
                    // Anonymous sessions get only the Anonymous well-known role; any identity that
                    // is neither anonymous nor username gets an empty list.
                    if (id is Identity.AnonymousIdentity) {
                        roleIds.add(NodeIds.WellKnownRole_Anonymous)
                    } else if (id is Identity.UsernameIdentity) {
                        // Username sessions always get AuthenticatedUser, plus their gateway
                        // roles: for example roles [Operator, Admin] map to AuthenticatedUser,
                        // Operator and NodeId(1, "Admin"), since unknown names become string
                        // NodeIds in namespace 1.
                        roleIds.add(NodeIds.WellKnownRole_AuthenticatedUser)
                        
                        // Map Ignition roles to OPC UA roles
                        val userRoleIds = ((id.userData as? AuthenticatedUser)?.roles)
                            ?.mapNotNull { role ->
                                when (role) {
                                    "Anonymous" -> NodeIds.WellKnownRole_Anonymous
                                    "AuthenticatedUser" -> NodeIds.WellKnownRole_AuthenticatedUser
                                    "Operator" -> NodeIds.WellKnownRole_Operator
                                    "Observer" -> NodeIds.WellKnownRole_Observer
                                    "SecurityAdmin" -> NodeIds.WellKnownRole_SecurityAdmin
                                    else -> NodeId(1, role)
                                }
                            } ?: emptyList()
                        
                        // If userData is not an AuthenticatedUser or has no roles, only
                        // AuthenticatedUser stays in the list.
                        roleIds.addAll(userRoleIds)
                    }
                    
                    roleIds
                }
                
                build()
            }
        }
        
        /**
         * Builds one endpoint set per bind address and hostname pair. With one bind address, one
         * hostname, policies [None, Basic256Sha256] and modes [Sign, SignAndEncrypt], it yields
         * one None endpoint, two secured endpoints and one discovery endpoint.
         */
        private fun createEndpointConfigs(
            config: IgnitionOpcUaServerConfig,
            certificateManager: CertificateManager
        ): Set<EndpointConfig> {
            
            val endpointConfigurations = mutableSetOf<EndpointConfig>()
            
            // Username login is always offered; anonymous login is added only when the config
            // allows it, and every endpoint shares this list.
            val userTokenPolicies = mutableListOf<UserTokenPolicy>().apply {
                if (config.authentication.anonymousAccessAllowed) {
                    add(OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS)
                }
                add(OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME)
            }
            
            // On Edge, the configured addresses are used only when unlicensed with the trial still
            // running, or on the IIoT edition; otherwise the server binds to localhost alone. `&&`
            // binds tighter than `||` here.
            val bindAddresses = if (PlatformEdition.isEdge()) {
                if (!OpcUaModule.isLicensed() && !OpcUaModule.isTrialExpired() || OpcUaModule.isIiotEdition()) {
                    config.endpoint.bindAddresses
                } else {
                    listOf("localhost")
                }
            } else {
                config.endpoint.bindAddresses
            }
            
            // Advertised hostnames follow the same Edge rule as the bind addresses, and
            // placeholders are expanded through sanitizeHostName.
            val endpointAddresses = if (PlatformEdition.isEdge()) {
                if (!OpcUaModule.isLicensed() && !OpcUaModule.isTrialExpired() || OpcUaModule.isIiotEdition()) {
                    sanitizeHostName(config.endpoint.endpointAddresses)
                } else {
                    listOf("localhost")
                }
            } else {
                sanitizeHostName(config.endpoint.endpointAddresses)
            }
            
            // Every bind address is paired with every hostname, so 2 bind addresses and 3
            // hostnames give 6 endpoint groups.
            for (bindAddress in bindAddresses) {
                for (hostname in endpointAddresses) {
                    val builder = EndpointConfig.newBuilder().apply {
                        setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
                        setBindAddress(bindAddress)
                        setBindPort(config.endpoint.bindPort)
                        setHostname(hostname)
                        setPath("")
                        // The supplier reads the chain each time it is called and takes element 0,
                        // the server's own certificate.
                        setCertificate {
                            certificateManager.defaultApplicationGroup.get()
                                .getCertificateChain(NodeIds.RsaSha256ApplicationCertificateType)
                                .get()[0]
                        }
                        addTokenPolicies(*userTokenPolicies.toTypedArray())
                    }
                    
                    // Unknown policy or mode names are dropped silently, so a config holding only
                    // bad names yields no secured endpoints and only the discovery endpoint.
                    val securityPolicies = config.endpoint.securityPolicies
                        .mapNotNull { parseSecurityPolicy(it) }
                    
                    val messageSecurityModes = config.endpoint.messageSecurityModes
                        .mapNotNull { parseMessageSecurityMode(it) }
                    
                    for (securityPolicy in securityPolicies) {
                        // Policy None always produces exactly one endpoint with mode None,
                        // whatever modes are configured.
                        if (securityPolicy == SecurityPolicy.None) {
                            endpointConfigurations.add(
                                builder.copy()
                                    .setSecurityPolicy(SecurityPolicy.None)
                                    .setSecurityMode(MessageSecurityMode.None)
                                    .build()
                            )
                        } else {
                            // Each secure policy pairs with each configured mode except None and
                            // Invalid, which make no sense with encryption.
                            for (messageSecurityMode in messageSecurityModes) {
                                if (messageSecurityMode == MessageSecurityMode.None ||
                                    messageSecurityMode == MessageSecurityMode.Invalid
                                ) {
                                    continue
                                }
                                
                                // copy() keeps the shared builder unchanged, so each endpoint sets
                                // its own policy and mode.
                                endpointConfigurations.add(
                                    builder.copy()
                                        .setSecurityPolicy(securityPolicy)
                                        .setSecurityMode(messageSecurityMode)
                                        .build()
                                )
                            }
                        }
                    }
                    
                    // Add discovery endpoint
                    endpointConfigurations.add(
                        builder.copy()
                            .setPath("/discovery")
                            .setSecurityPolicy(SecurityPolicy.None)
                            .setSecurityMode(MessageSecurityMode.None)
                            .build()
                    )
                }
            }
            
            // Results go into a Set, and a bind or hostname pair with no valid policies still
            // contributes its discovery endpoint.
            return endpointConfigurations
        }
        
        /**
         * Fixed manufacturer and product names, with version and build details read from the jar
         * manifest.
         */
        private fun createBuildInfo(): BuildInfo {
            val manufacturerName = "Inductive Automation"
            val productName = "Ignition OPC UA Server"
            
            // Missing manifest attributes fall back to "dev" for version and build number.
            val softwareVersion = ManifestUtil.read(PROPERTY_SOFTWARE_VERSION).orElse("dev")
            val buildNumber = ManifestUtil.read(PROPERTY_BUILD_NUMBER).orElse("dev")
            // A missing build date falls back to DateTime's default value.
            val buildDate = ManifestUtil.read(PROPERTY_BUILD_DATE)
                .map(BuildDateParser)
                .orElse(DateTime())
            
            return BuildInfo(
                PRODUCT_URI,
                manufacturerName,
                productName,
                softwareVersion,
                buildNumber,
                buildDate
            )
        }
        
        /**
         * valueOf needs the exact enum constant name, case-sensitive; any other name is caught and
         * returns null so the caller can drop it.
         */
        private fun parseSecurityPolicy(name: String): SecurityPolicy? {
            return try {
                SecurityPolicy.valueOf(name)
            } catch (e: Throwable) {
                null
            }
        }
        
        /**
         * Same rule as parseSecurityPolicy, applied to MessageSecurityMode names.
         */
        private fun parseMessageSecurityMode(name: String): MessageSecurityMode? {
            return try {
                MessageSecurityMode.valueOf(name)
            } catch (e: Throwable) {
                null
            }
        }
        
        /**
         * Keeps plain hostnames as given and expands entries in angle brackets, in input order:
         * "<hostname>" becomes this machine's hostname, and "<x>" becomes every name
         * HostnameUtil.getHostnames reports for x.
         */
        private fun sanitizeHostName(hostNames: List<String>): List<String> {
            val result = mutableListOf<String>()
            // matches() tests the whole string, and ".+" needs at least one character, so "<>" or
            // "a<b>" stay literal hostnames.
            val regex = Regex("<.+>")
            
            for (hostName in hostNames) {
                if (hostName.matches(regex)) {
                    val name = hostName.removeSurrounding("<", ">")
                    
                    // "<hostname>" gives one entry, while other placeholders can add any number of
                    // entries, including none.
                    val hosts = if (name == "hostname") {
                        setOf(HostnameUtil.getHostname())
                    } else {
                        HostnameUtil.getHostnames(name)
                    }
                    
                    result.addAll(hosts)
                } else {
                    result.add(hostName)
                }
            }
            
            return result
        }
    }
}
