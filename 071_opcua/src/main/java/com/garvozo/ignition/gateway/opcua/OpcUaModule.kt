/*
 * Acts as the gateway module hook for OPC UA. In setup it registers the config resource types,
 * then starts the UUID, key store and server config handlers in that order. It also builds the
 * client trust list and quarantine under the module's local directory and constructs the embedded
 * server. startup creates default resources once per gateway and then starts the server, while
 * shutdown cancels the supervisor's coroutines and stops the server and handlers. Other code reads
 * the shared state held here: the context, the devices directory, the certificate handlers, the
 * trust lists and the current server, which restartServer replaces when the server config changes
 * or, on Edge, when the license changes.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.gateway.authentication.impl.InternalUserStore
import com.garvozo.ignition.gateway.authentication.resources.InternalAuthPropertiesResource
import com.garvozo.ignition.gateway.authentication.resources.InternalRoleResource
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResource
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession
import com.garvozo.ignition.gateway.config.ExtensionPoint
import com.garvozo.ignition.gateway.config.ExtensionPointConfig
import com.garvozo.ignition.gateway.config.SingletonResourceHandler
import com.garvozo.ignition.gateway.config.migration.DefaultRecordEncodingDelegate
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionConfig
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionExtensionPoint
import com.garvozo.ignition.gateway.opcua.routes.mountConnectionDiagnosticsApiRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountDeviceStatusRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountDiscoveryRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountProgrammableSimulatorRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountServerDiagnosticsApiRoutes
import com.garvozo.ignition.gateway.opcua.routes.api.v1.mountCertificateManagementRoutes
import com.garvozo.ignition.gateway.opcua.routes.api.v1.mountPkiRoutes
import com.garvozo.ignition.gateway.opcua.scripting.IALabsGatewayScriptingFunctions
import com.garvozo.ignition.gateway.opcua.scripting.IALabsRpcHandler
import com.garvozo.ignition.gateway.opcua.scripting.OpcUaGatewayScriptingFunctions
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServer
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServerConfig
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
import com.garvozo.ignition.gateway.opcua.server.simulators.DairyDemoSimulatorDeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.simulators.GenericSimulatorDeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.simulators.SlcSimulatorDeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.ProgrammableSimulatorDeviceExtensionPoint
import com.garvozo.ignition.gateway.opcua.util.TickManager
import com.garvozo.ignition.gateway.secrets.Plaintext
import com.garvozo.ignition.gateway.secrets.SecretConfig
import com.garvozo.ignition.gateway.user.UserSourceProfileConfig
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule

import io.netty.util.concurrent.FastThreadLocal
import io.netty.util.internal.InternalThreadLocalMap

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.Security
import java.security.cert.X509Certificate
import java.time.Period
import java.util.Date
import java.util.Optional
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.eclipse.milo.opcua.sdk.server.util.HostnameUtil
import org.eclipse.milo.opcua.stack.core.Stack
import org.eclipse.milo.opcua.stack.core.security.CertificateQuarantine
import org.eclipse.milo.opcua.stack.core.security.FileBasedCertificateQuarantine
import org.eclipse.milo.opcua.stack.core.security.FileBasedTrustListManager
import org.eclipse.milo.opcua.stack.core.security.RsaSha256CertificateFactory
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.security.TrustListManager
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object OpcUaModule : AbstractGatewayModuleHook() {

    /**
     * Keys both the module's local config directory in setup and the license lookups in
     * deviceLimit and isLicensed.
     */
    private const val MODULE_ID = "com.garvozo.opcua"

    init {
        // Runs once, when the object is first initialized, so the provider is installed before
        // setup or the certificate factory does any certificate work; adding a provider that is
        // already installed under the same name leaves the provider list unchanged.
        Security.addProvider(BouncyCastleProvider())
    }

    internal val logger: Logger = LoggerFactory.getLogger("OpcUaModule")

    /**
     * Parent job of coroutineScope; as a supervisor job, a failing child does not cancel its
     * siblings, and shutdown hands it to CancelSupervisorAndJoin.
     */
    internal val supervisor: CompletableJob = SupervisorJob()

    /**
     * Cancelling the supervisor stops everything launched in this scope, including whatever the
     * tick manager launches in it.
     */
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    val tickManager = TickManager(coroutineScope)

    /**
     * The module's web UI bundle, shared by the React components its extension points contribute.
     */
    val jsModule = SystemJsModule(MODULE_ID, "/res/opc-ua/js/web-ui/opcclientconnections.js")

    /**
     * These are all assigned in setup; reading one before setup has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: GatewayContext
    lateinit var devicesDir: Path

    lateinit var uuidConfigResourceHandler: UuidConfigResourceHandler
    lateinit var clientKeyStoreConfigResourceHandler: ClientKeyStoreConfigResourceHandler
    lateinit var serverKeyStoreConfigResourceHandler: ServerKeyStoreConfigResourceHandler
    lateinit var serverConfigResourceHandler: SingletonResourceHandler<IgnitionOpcUaServerConfig>

    lateinit var clientTrustListManager: TrustListManager
    lateinit var clientCertificateQuarantine: CertificateQuarantine

    /**
     * restartServer replaces this rather than changing it, so a caller that kept an earlier
     * reference holds a shut-down instance; read the property afresh each time.
     */
    lateinit var server: IgnitionOpcUaServer

    /**
     * Kept in a field so that shutdown unregisters the same instance that setup registered.
     */
    private val tagGroupPropertyContributor =
        FunctionPropertyModelContributor(RegisterTagGroupProperties)

    /**
     * Built on the first getExtensionPoints call; the programmable simulator point is constructed
     * here, while the other three are referenced as they are.
     */
    private val deviceExtensionPoints: List<ExtensionPoint<*>> by lazy {
        listOf(
            DairyDemoSimulatorDeviceExtensionPoint,
            GenericSimulatorDeviceExtensionPoint,
            SlcSimulatorDeviceExtensionPoint,
            ProgrammableSimulatorDeviceExtensionPoint()
        )
    }

    private val connectionExtensionPoint by lazy { OpcUaConnectionExtensionPoint() }

    /**
     * Outside Edge there is no cap. On Edge with no module license the cap is 2. With a license,
     * the "devices" detail decides: if it is missing or equals "unlimited" in any case, the result
     * is Int.MAX_VALUE; "5" gives 5; "ten" falls back to 2. The value is recomputed on every read.
     */
    val deviceLimit: Int
        get() {
            return if (PlatformEdition.isEdge()) {
                val licenseDetails = context.licenseManager.getModuleLicense(MODULE_ID).orElse(null)
                if (licenseDetails == null) {
                    2
                } else {
                    val limitString = licenseDetails.getLicenseDetail("devices") ?: "unlimited"
                    if (limitString.equals("unlimited", true)) {
                        Int.MAX_VALUE
                    } else {
                        limitString.toIntOrNull() ?: 2
                    }
                }
            } else {
                Int.MAX_VALUE
            }
        }

    /**
     * Yields the first certificate of the default chain, or null when the handler has no default
     * chain or the chain is empty.
     */
    val clientCertificate: X509Certificate?
        get() = clientKeyStoreConfigResourceHandler.getDefaultCertificateChain()?.firstOrNull()

    val serverCertificate: X509Certificate?
        get() = serverKeyStoreConfigResourceHandler.getDefaultCertificateChain()?.firstOrNull()

    /**
     * Once the certificate is regenerated, the new client certificate is added to the server's
     * default trust list so the server keeps accepting this gateway's own client.
     */
    fun regenerateClientCertificate(validityPeriod: Period) {
        clientKeyStoreConfigResourceHandler.regenerateCertificate(ConfigureRegeneratedClientCertificate(validityPeriod))
        trustDefaultClientCertificate()
    }

    /**
     * DNS names and IP addresses are joined into one list, DNS names first, for the new
     * certificate; the new server certificate is then added to the client trust list.
     */
    fun regenerateServerCertificate(validityPeriod: Period, dnsNames: List<String>, ipAddresses: List<String>) {
        serverKeyStoreConfigResourceHandler.regenerateCertificate(
            dnsNames + ipAddresses,
            ConfigureRegeneratedServerCertificate(validityPeriod)
        )
        trustDefaultServerCertificate()
    }

    /**
     * Does nothing if there is no client certificate or if the server's certificate manager has no
     * default application group.
     */
    private fun trustDefaultClientCertificate() {
        clientCertificate?.let { certificate ->
            server.certificateManager.defaultApplicationGroup.ifPresent {
                it.trustListManager.addTrustedCertificate(certificate)
            }
        }
    }

    /**
     * Does nothing when no server certificate exists.
     */
    private fun trustDefaultServerCertificate() {
        serverCertificate?.let { clientTrustListManager.addTrustedCertificate(it) }
    }

    /**
     * Order matters here: resource types are registered before any handler for them starts, and
     * the server is built only after the UUID, key store and server config handlers are running.
     */
    override fun setup(context: GatewayContext) {
        this.context = context

        // The devices directory and the client PKI directory both sit under this per-module local
        // directory.
        val baseDir = context.systemManager.getModuleConfigLocalDir(MODULE_ID)

        // Creates any missing parent directories too; a directory that already exists is not an
        // error.
        devicesDir = baseDir.resolve("devices").also { Files.createDirectories(it) }

        context.configurationManager.resourceTypeMetaRegistry
            .register(UuidConfig.RESOURCE_TYPE_META)
            .register(ClientKeyStoreConfig.createResourceTypeMeta(ClientKeyStoreTypeMetaUuidSupplier))
            .register(ServerKeyStoreConfig.createResourceTypeMeta(ServerKeyStoreTypeMetaUuidSupplier))
            .register(IgnitionOpcUaServerConfig.RESOURCE_TYPE_META)
            .register(OneTimeConfig.RESOURCE_TYPE_META)

        uuidConfigResourceHandler = UuidConfigResourceHandler(context)
        uuidConfigResourceHandler.startup()

        // The key stores receive the application UUID, so the UUID handler must be running first.
        clientKeyStoreConfigResourceHandler = ClientKeyStoreConfigResourceHandler(context, ClientKeyStoreHandlerUuidSupplier)
        clientKeyStoreConfigResourceHandler.startup()

        serverKeyStoreConfigResourceHandler = ServerKeyStoreConfigResourceHandler(context, ServerKeyStoreHandlerUuidSupplier)
        serverKeyStoreConfigResourceHandler.startup()

        val clientPkiDir = baseDir.resolve("client/security/pki").also { Files.createDirectories(it) }
        // Rejected certificates are quarantined in the rejected/certs subdirectory of the same PKI
        // directory.
        clientTrustListManager = FileBasedTrustListManager.createAndInitialize(clientPkiDir)
        clientCertificateQuarantine = FileBasedCertificateQuarantine.create(clientPkiDir.resolve("rejected").resolve("certs"))

        BundleUtil.get().addBundle("opcua", javaClass.classLoader, "opcua")

        context.tagManager.configManager.registerTagGroupPropertyContributor(tagGroupPropertyContributor)

        // A change to the server config rebuilds the server, so new endpoints and limits apply.
        serverConfigResourceHandler = object : SingletonResourceHandler<IgnitionOpcUaServerConfig>(
            context,
            IgnitionOpcUaServerConfig.RESOURCE_TYPE_META
        ) {
            override fun onResourceUpdated(resource: IgnitionOpcUaServerConfig?) {
                // Updates that arrive before the server exists, or that carry no resource, are
                // ignored; the first server is built from the handler's resource further down.
                if (this@OpcUaModule::server.isInitialized && resource != null) {
                    restartServer(resource)
                }
            }
        }
        serverConfigResourceHandler.startup()

        // The server is built in setup so that device modules set up later find it.
        server = newServer(serverConfigResourceHandler.resource)

        // The client and server each trust the other's default certificate.
        trustDefaultServerCertificate()
        trustDefaultClientCertificate()
    }

    private fun newServer(config: IgnitionOpcUaServerConfig): IgnitionOpcUaServer =
        IgnitionOpcUaServer(
            OpcUaModuleContext(
                uuidConfigResourceHandler.uuid(),
                OpcUa.SHARED_EXECUTOR,
                OpcUa.SHARED_SCHEDULED_EXECUTOR,
                context.systemManager,
                context.redundancyManager
            ),
            config
        )

    /**
     * Synchronized on the object, so a config update and a license change cannot interleave their
     * shutdown-and-rebuild steps on the server field.
     */
    @Synchronized
    private fun restartServer(config: IgnitionOpcUaServerConfig) {
        logger.info("Restarting OPC UA server")
        // The old instance is shut down before its replacement is created and started, so the two
        // never run at the same time.
        server.shutdown()
        server = newServer(config)
        server.startup()
    }

    /**
     * Default resources are created first, so the user source and loopback connection exist before
     * the server starts.
     */
    override fun startup(activationState: LicenseState?) {
        createDefaultResources()
        server.startup()
    }

    /**
     * Creates, once per gateway, the "opcua-module" internal user source that the default server
     * config names and the loopback connection to this gateway's own server. It runs in startup
     * because the user source and OPC connection handlers start after the modules' setup.
     */
    private fun createDefaultResources() {
        // This handler is started only for this check, and the finally block always shuts it down,
        // even if creating a default resource throws.
        val oneTimeConfigResourceHandler = OneTimeConfigResourceHandler(context)
        oneTimeConfigResourceHandler.startup()
        try {
            val oneTimeConfig = oneTimeConfigResourceHandler.resource
            if (!oneTimeConfig.defaultAuthProfileCreated) {
                createDefaultAuthProfile()
            }
            if (!oneTimeConfig.defaultOpcUaConnectionCreated) {
                createLoopbackConnection()
            }
            // Written only when some flag was still false, and joined so the flags are stored
            // before the handler shuts down. If a creation step throws, the flags stay unset and
            // the next startup tries again; each creator returns early when its resource already
            // exists.
            if (oneTimeConfig != OneTimeConfig(true, true)) {
                oneTimeConfigResourceHandler.updateResource(OneTimeConfig(true, true)).join()
            }
        } finally {
            oneTimeConfigResourceHandler.shutdown()
        }
    }

    private fun createDefaultAuthProfile() {
        val userProfileHandler = context.userSourceManager.userProfileHandler
        // A user source of that name (one migrated from an older gateway, say) is kept as it is.
        if (userProfileHandler.findResource("opcua-module").isPresent) {
            return
        }
        val now = Date()
        // The role and the user each get a fresh random UUID; the user refers to the role by that
        // UUID, and both are serialized together into users.json.
        val role = InternalRoleResource(UUID.randomUUID().toString(), "ReadWrite", null, now, now)
        val user = InternalUserResource.InternalUserBuilder()
            .setUuid(UUID.randomUUID().toString())
            .setUsername("opcuauser")
            .setSchedule("Always")
            .setPassword("password", false, -1, null)
            .setRoles(listOf(role.uuid()))
            .setCreatedDate(now)
            .setLastModifiedDate(now)
            .build()
        val usersJson = InternalUserStore.GSON.toJson(UsersJsonResource(listOf(user), listOf(role)))
        // The trailing block adds documentation and attaches users.json as UTF-8 bytes; join
        // blocks until the creation completes.
        userProfileHandler.create(
            "opcua-module",
            ExtensionPointConfig(
                UserSourceProfileConfig("INTERNAL"),
                InternalAuthPropertiesResource(null, null, null, null, null, null, null)
            ),
            null
        ) {
            it.setDocumentation("OPC UA clients will authenticate against this profile by default.")
                .putData("users.json", usersJson.toByteArray(StandardCharsets.UTF_8))
        }.join()
    }

    private fun createLoopbackConnection() {
        val connectionHandler = context.getOpcManager().resourceHandler
        // Only create this loopback connection if we don't already have any.
        if (connectionHandler.resources.isNotEmpty()) {
            return
        }
        // Port 62541 and the user match the server config and user source defaults, or the
        // loopback connection cannot authenticate.
        val password = SecretConfig.embedded(
            context.systemEncryptionService.encryptToJson(Plaintext.fromString("password", StandardCharsets.UTF_8))
        )
        val config = OpcUaConnectionConfig(
            endpoint = OpcUaConnectionConfig.Endpoint(
                discoveryUrl = "opc.tcp://localhost:62541/discovery",
                endpointUrl = "opc.tcp://localhost:62541",
                securityPolicy = SecurityPolicy.Basic256Sha256,
                securityMode = MessageSecurityMode.SignAndEncrypt,
            ),
            authentication = OpcUaConnectionConfig.Authentication(
                OpcUaConnectionConfig.AuthenticationType.USERNAME,
                "opcuauser",
                password
            ),
            keepAlive = OpcUaConnectionConfig.KeepAlive(),
            advanced = OpcUaConnectionConfig.Advanced(),
            // the client key store keeps the alias "client" under the same "password" (ClientKeyStoreConfig)
            security = OpcUaConnectionConfig.Security(true, "", password),
            failover = OpcUaConnectionConfig.Failover(),
        )
        // The connection is created under the name "Ignition OPC UA Server" with the OPC UA
        // connection type id; join blocks until it is stored.
        connectionHandler.create(
            "Ignition OPC UA Server",
            ExtensionPointConfig(OpcConnectionConfig(OpcUaConnectionExtensionPoint.TYPE_ID, false), config),
            null
        ) {
            it.setDocumentation("A \"loopback\" connection to the Ignition OPC UA server running on this gateway.")
        }.join()
    }

    override fun shutdown() {
        // Blocks until the supervisor's coroutines have finished before the server is stopped.
        runBlocking(block = CancelSupervisorAndJoin())
        // After the server, the handlers stop in roughly the reverse of setup's order, with the
        // UUID handler last because the key stores and the server were given its UUID.
        server.shutdown()
        serverConfigResourceHandler.shutdown()
        context.tagManager.configManager.unregisterTagGroupPropertyContributor(tagGroupPropertyContributor)
        serverKeyStoreConfigResourceHandler.shutdown()
        clientKeyStoreConfigResourceHandler.shutdown()
        uuidConfigResourceHandler.shutdown()
        BundleUtil.get().removeBundle("opcua")
        // Waits up to 10 seconds for the Milo stack's shared resources to be released.
        Stack.releaseSharedResources(10, TimeUnit.SECONDS)

        // Clear Netty thread-local state held on behalf of this module.
        InternalThreadLocalMap.destroy()
        FastThreadLocal.removeAll()
    }

    /**
     * Returns the four device extension points followed by the connection extension point; both
     * lazy values are built on the first call.
     */
    override fun getExtensionPoints(): List<ExtensionPoint<*>> = deviceExtensionPoints + connectionExtensionPoint

    /**
     * Migrates records described by OpcUaServerSettingsRecord.META into the server config resource
     * type.
     */
    override fun getRecordMigrationStrategies(): List<IdbMigrationStrategy> = listOf(
        OpcUaServerConfigMigrationStrategy(
            DefaultRecordEncodingDelegate(),
            OpcUaServerSettingsRecord.META,
            IgnitionOpcUaServerConfig.RESOURCE_TYPE
        )
    )

    /**
     * The system.device functions receive the context, so this must not run before setup.
     */
    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule(
            "system.opcua",
            OpcUaGatewayScriptingFunctions(),
            PropertiesFileDocProvider()
        )

        manager.addScriptModule(
            "system.device",
            IALabsGatewayScriptingFunctions(context),
            PropertiesFileDocProvider()
        )
    }

    /**
     * Returns a new handler on each call; the session and project name are not used.
     */
    override fun getRPCHandler(session: ClientReqSession, projectName: String): Any {
        return IALabsRpcHandler(context)
    }

    override fun mountRouteHandlers(routeGroup: RouteGroup) {
        mountConnectionDiagnosticsApiRoutes(routeGroup)
        mountServerDiagnosticsApiRoutes(routeGroup)
        mountDeviceStatusRoutes(routeGroup)
        mountPkiRoutes(routeGroup)
        mountCertificateManagementRoutes(routeGroup)
        mountDiscoveryRoutes(routeGroup)
        mountProgrammableSimulatorRoutes(routeGroup)
        logger.info("Routes mounted")
    }

    override fun getMountedResourceFolder(): Optional<String> = Optional.of("mounted")

    override fun getMountPathAlias(): Optional<String> = Optional.of("opc-ua")

    override fun getStatusOverviewContributor(): Optional<OverviewContributor> =
        Optional.of(OpcUaOverviewContributor)

    override fun isMakerEditionCompatible(): Boolean = true

    /**
     * Returns false when there is no platform license; otherwise OpcUaModuleIsIiotEditionClosure
     * decides.
     */
    fun isIiotEdition(): Boolean =
        context.licenseManager.platformLicense.map(OpcUaModuleIsIiotEditionClosure).orElse(false)

    /**
     * True when any license exists for MODULE_ID, whatever its details.
     */
    fun isLicensed(): Boolean = context.licenseManager.getModuleLicense(MODULE_ID).isPresent

    /**
     * True only in trial mode with the trial expired; an expired flag outside trial mode gives
     * false.
     */
    fun isTrialExpired(): Boolean {
        val licenseState = context.licenseManager.platformLicenseState

        return licenseState.licenseMode == LicenseMode.Trial && licenseState.isTrialExpired
    }

    override fun notifyLicenseStateChanged(licenseState: LicenseState) {
        // On Edge the endpoints the server binds depend on the license, so the server is rebuilt.
        if (PlatformEdition.isEdge()) {
            // Rebuilds the server from the currently stored config; on other editions a license
            // change leaves the running server alone.
            restartServer(serverConfigResourceHandler.resource)
        }
    }

    /**
     * Creates the server's RSA-SHA256 application certificate for the certificate manager, from
     * this gateway's UUID and every local hostname.
     */
    class ServerCertificateFactory : RsaSha256CertificateFactory() {
        /**
         * Produces a single-certificate chain valid for ten years, covering every hostname found
         * for the wildcard address; the first element of the returned pair is discarded. It reads
         * the UUID from the module object, so setup must already have run.
         */
        override fun createRsaSha256CertificateChain(keyPair: KeyPair): Array<X509Certificate> {
            val (_, certificate) = generateServerCertificate(
                keyPair,
                uuidConfigResourceHandler.uuid(),
                HostnameUtil.getHostnames("0.0.0.0"),
                ConfigureFactoryServerCertificate(Period.ofYears(10))
            )
            return arrayOf(certificate)
        }
    }

    /**
     * For example, " a, b ,,c" gives [a, b, c], and an empty string gives an empty list, because
     * the lone blank piece is filtered out.
     */
    internal fun String.commaSeparatedList() = split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Must match an enum constant name exactly, such as "Basic256Sha256"; any other text,
     * including a URI or the same name in another case, gives null instead of throwing.
     */
    internal fun String.parseSecurityPolicy() = runCatching { SecurityPolicy.valueOf(this) }.getOrNull()
}
