/*
 * Sets up and runs an OPC UA gateway module as a singleton. setup creates the module's data
 * directories and a persistent application UUID, and builds client and server key stores and trust
 * lists. It then updates the record schemas, runs the legacy upgrades, seeds default records and
 * builds the OPC UA server. startup runs a blocking block and then registers the connection type,
 * the extension manager service and the built-in simulator device types. shutdown undoes this in
 * reverse order. Every lateinit property is assigned only in setup, so every other method here
 * relies on setup having run first.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionType
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaNextConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.routes.mountCertificateManagementRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountConnectionDiagnosticsRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountDeviceStatusRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountDiscoveryRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountPkiRoutes
import com.garvozo.ignition.gateway.opcua.routes.mountServerDiagnosticsRoutes
import com.garvozo.ignition.gateway.opcua.scripting.IALabsGatewayScriptingFunctions
import com.garvozo.ignition.gateway.opcua.scripting.IALabsRpcHandler
import com.garvozo.ignition.gateway.opcua.scripting.OpcUaGatewayScriptingFunctions
import com.garvozo.ignition.gateway.opcua.server.DeviceManagerPage
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServer
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsPage
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.api.ExtensionManager
import com.garvozo.ignition.gateway.opcua.server.simulators.DairyDemoSimulatorDevice
import com.garvozo.ignition.gateway.opcua.server.simulators.GenericSimulatorDevice
import com.garvozo.ignition.gateway.opcua.server.simulators.SlcSimulatorDevice
import com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator.ProgrammableSimulatorDeviceType
import com.garvozo.ignition.gateway.opcua.util.TickManager
import com.garvozo.ignition.gateway.user.AuthenticatorFailoverMode
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord
import com.garvozo.ignition.gateway.web.components.AbstractNamedTab
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.models.ConfigCategory
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab
import com.garvozo.ignition.gateway.web.models.IConfigTab
import com.garvozo.ignition.gateway.web.models.INamedTab
import com.garvozo.ignition.gateway.web.pages.BasicReactPanel
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewContributor
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor
import com.garvozo.xopc.driver.util.conversion.DeviceRecord
import com.garvozo.xopc.gateway.records.UAConnectionSettingsRecord
import com.garvozo.xopc.gateway.records.XOPCSettingsRecord

import io.netty.util.concurrent.FastThreadLocal
import io.netty.util.internal.InternalThreadLocalMap

import java.io.File
import java.security.Security
import java.security.cert.X509Certificate
import java.util.Optional
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.apache.wicket.markup.html.WebMarkupContainer
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.eclipse.milo.opcua.stack.core.Stack
import org.eclipse.milo.opcua.stack.core.security.DefaultTrustListManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.eclipse.milo.opcua.stack.server.security.DefaultServerCertificateValidator
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import fenmevik.dataset.SQuery

/**
 * As a Kotlin object there is exactly one instance, so the coroutine scope, key stores, server and
 * trust lists below are shared by every caller in the gateway.
 */
object OpcUaModule : AbstractGatewayModuleHook() {
    init {
        // Runs once, on first access to the object, so BouncyCastle is registered as a JCA
        // provider before setup builds any key store; addProvider does nothing if a provider with
        // the same name is already installed.
        Security.addProvider(BouncyCastleProvider())
    }

    internal val logger: Logger = LoggerFactory.getLogger("OpcUaModule")

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings or the scope;
     * shutdown runs CancelSupervisorAndJoin as its first step.
     */
    internal val supervisor = SupervisorJob()
    private val coroutineScope = CoroutineScope(supervisor + Dispatchers.Default)
    /**
     * Built on the module scope, so any coroutine it launches there is a child of supervisor.
     */
    val tickManager = TickManager(coroutineScope)

    /**
     * Assigned at the start of setup; reading it before then throws
     * UninitializedPropertyAccessException, as with every lateinit here.
     */
    lateinit var context: GatewayContext

    lateinit var baseDir: File
    lateinit var devicesDir: File

    /**
     * Read from, or written to, the .uuid file under baseDir, so it stays the same across
     * restarts; only the server key store receives it.
     */
    lateinit var applicationUuid: UUID

    lateinit var clientDir: File
    lateinit var clientSecurityDir: File
    lateinit var clientPkiDir: File
    /**
     * Backed by client/security/certificates.pfx under baseDir; its default certificate is added
     * to the server trust list.
     */
    lateinit var clientKeyStore: KeyStoreManager
    lateinit var clientTrustListManager: DefaultTrustListManager

    lateinit var serverDir: File
    lateinit var serverSecurityDir: File
    lateinit var serverPkiDir: File
    lateinit var serverKeyStore: KeyStoreManager
    lateinit var serverTrustListManager: DefaultTrustListManager
    /**
     * Wraps serverTrustListManager, so certificates added to that list, including the client's
     * default one, pass this validator.
     */
    lateinit var serverCertificateValidator: ServerCertificateValidator

    lateinit var server: IgnitionOpcUaServer
    lateinit var extensionManager: ExtensionManager

    /**
     * Status tab that renders a React bundle inside a BasicReactPanel; the search terms let the
     * gateway's search find it.
     */
    private val DEVICE_OVERVIEW_PAGE: AbstractNamedTab = object : AbstractNamedTab(
        "devices",
        "con",
        "opcua.status.connections.devices",
    ) {
        override fun getPanel(panelId: String): WebMarkupContainer =
            BasicReactPanel(
                panelId,
                "/res/opc-ua/js/xopc_devices_overview.js",
                "xopc_devices_overview",
            )

        override fun getSearchTerms(): Iterable<String> = listOf(
            "device",
            "devices",
            "device connections",
            "device status",
            "opc-ua",
            "opc ua",
            "status",
        )
    }

    private val OPCUA_CATEGORY = ConfigCategory(
        "opcua",
        "opcua.config.menutitle",
        601,
    )

    /**
     * Returned by getConfigOverviewContributor.
     */
    private val CONFIG_LINKS = OpcUaModuleCONFIGLINKSClosure()

    internal val DEVICES_CONFIG_TAB = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("devices")
        .i18n("opcua.config.devices.menutitle")
        .page(DeviceManagerPage::class.java)
        .terms(
            "devices", "device connections", "opc-ua", "opc-ua server", "opc ua", "opc ua server", "opc ua devices",
        )
        .build()

    private val SETTINGS_CONFIG_TAB = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("settings")
        .i18n("opcua.config.settings.menutitle")
        .page(OpcUaServerSettingsPage::class.java)
        .terms("opc-ua server", "opc ua settings", "opc ua settings", "authentication", "expose tags")
        .build()

    /**
     * Also read by SecurityCertificateManagementPage.getMenuLocation, so that page and this tab
     * report the same menu location.
     */
    internal val SECURITY_CERT_CONFIG_TAB = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("server certificates")
        .i18n("opcua.config.security.menutitle")
        .page(SecurityCertificateManagementPage::class.java)
        .terms(
            "opc ua server", "opc ua client", "opc ua certificates", "opc ua config", "opc ua security",
        )
        .build()

    /**
     * The order of steps matters: directories before key stores, key stores and trust lists before
     * cross-trusting, schemas before any record query, server settings before the server, and the
     * server before the extension manager.
     */
    override fun setup(context: GatewayContext) {
        this.context = context

        val contextHomeDir = File(context.systemManager.dataDir.path)
        // mkdirs creates any missing parents and returns false when the directory already exists;
        // that result is ignored, as it is for each directory below.
        baseDir = contextHomeDir.toPath().resolve("opcua").toFile().apply { mkdirs() }
        applicationUuid = baseDir.resolve(".uuid").let { uuidFile ->
            if (uuidFile.exists()) {
                // An existing file is parsed; content that is not a valid UUID string makes
                // fromString throw IllegalArgumentException, and a fresh UUID then replaces the
                // file.
                try {
                    UUID.fromString(uuidFile.readText())
                } catch (e: IllegalArgumentException) {
                    // In case the file got corrupted, or something.
                    UUID.randomUUID().also { uuidFile.writeText(it.toString()) }
                }
            } else {
                // First run: a new random UUID is generated and persisted, so every later setup
                // reads back the same value.
                UUID.randomUUID().also { uuidFile.writeText(it.toString()) }
            }
        }

        devicesDir = baseDir.toPath().resolve("devices").toFile().apply { mkdirs() }

        clientDir = baseDir.toPath().resolve("client").toFile().apply { mkdirs() }
        clientSecurityDir = clientDir.toPath().resolve("security").toFile().apply { mkdirs() }
        // Resolves to opcua/client/security/pki; the server side mirrors this layout under
        // opcua/server.
        clientPkiDir = clientSecurityDir.toPath().resolve("pki").toFile().apply { mkdirs() }
        clientKeyStore = ClientOpcUaKeyStore(
            KeyStoreManager.Settings(clientSecurityDir.toPath().resolve("certificates.pfx").toFile(), "password"),
        )
        clientTrustListManager = DefaultTrustListManager(clientPkiDir)

        serverDir = baseDir.toPath().resolve("server").toFile().apply { mkdirs() }
        serverSecurityDir = serverDir.toPath().resolve("security").toFile().apply { mkdirs() }
        serverPkiDir = serverSecurityDir.toPath().resolve("pki").toFile().apply { mkdirs() }
        // Unlike the client key store, this one is given applicationUuid along with its pfx file
        // and password.
        serverKeyStore = ServerOpcUaKeyStore(
            settings = KeyStoreManager.Settings(
                serverSecurityDir.toPath().resolve("certificates.pfx").toFile(),
                "password",
            ),
            applicationUuid = applicationUuid,
        )
        serverTrustListManager = DefaultTrustListManager(serverPkiDir)
        serverCertificateValidator = DefaultServerCertificateValidator(serverTrustListManager)

        // Must follow creation of both key stores and both trust managers, because each call reads
        // one side's default certificate and adds it to the other side's trust list.
        trustDefaultServerCertificate()
        trustDefaultClientCertificate()

        // Registers the "opcua" resource bundle for i18n keys such as "opcua.config.menutitle";
        // shutdown removes it.
        BundleUtil.get().addBundle("opcua", this::class.java.classLoader, "opcua")
        // Schemas are brought up to date here, before the upgrades, the loopback check and the
        // server settings lookup below query these records.
        context.schemaUpdater.updatePersistentRecords(
            DeviceSettingsRecord.META,
            OpcUaConnectionSettingsRecord.META,
            OpcUaServerSettingsRecord.META,
        )
        context.schemaUpdater.updatePersistentRecords(
            DeviceRecord.META,
            UAConnectionSettingsRecord.META,
            XOPCSettingsRecord.META,
            OpcUaNextConnectionSettingsRecord.META,
        )

        context.tagManager.configManager.registerTagGroupPropertyContributor(
            FunctionPropertyModelContributor(
                RegisterTagGroupProperties,
            ),
        )

        // The upgrades run in this fixed order, after the schema updates and before any default
        // records are created below.
        upgradeLegacyClustered(context)
        upgradeLegacyConnections(context)
        upgradeOpcUaNextConnections(context)
        upgradeOpcUaConnectionToVersion2(context)
        upgradeXopcSettingsRecord(context)

        // Add a default configuration for "this" Ignition OPC UA Server,
        // if a loopback connection doesn't already exist.
        maybeCreateLoopbackConnection()

        // The settings record must exist before the server is built, because it is passed both to
        // the setup closure and to the server constructor.
        val serverConfig = getOrCreateServerSettings()
        IgnitionOpcUaServer(
            OpcUaModuleSetupConfigClosure(this, serverConfig, context),
            serverConfig,
        ).also { server = it }

        // Needs server.deviceManager, so it can only be built after server has been assigned.
        extensionManager = OpcUaExtensionManager(server.deviceManager)
    }

    override fun startup(activationState: LicenseState?) {
        // runBlocking blocks the calling thread until the closure finishes, so the registrations
        // below happen only after it has completed.
        runBlocking(block = OpcUaModuleStartupClosure())

        // When opcManager is null, the connection type is not registered.
        context.opcManager?.registerConnectionType(OpcUaConnectionType)
        // The service is registered first and then announced as ready, before any device type is
        // added to it.
        context.moduleServicesManager.registerService(ExtensionManager::class.java, extensionManager)
        context.moduleServicesManager.notifyServiceReady(extensionManager)

        // "Core" device types
        extensionManager.registerDeviceType(DairyDemoSimulatorDevice.DairyDemoSimulatorDeviceType)
        // The four built-in simulator types are registered through the now-published extension
        // manager.
        extensionManager.registerDeviceType(GenericSimulatorDevice.GenericSimulatorDeviceType)
        extensionManager.registerDeviceType(SlcSimulatorDevice.SlcSimulatorDeviceType)
        extensionManager.registerDeviceType(ProgrammableSimulatorDeviceType.getInstance())
    }

    /**
     * Creates a loopback connection only on a fresh gateway. Example: no record of type
     * com.garvozo.OpcUaServerType, and the sequence yields 1, so two records sharing id 1 are
     * saved. If the sequence yields 5 because other server connections exist, nothing is created.
     */
    private fun maybeCreateLoopbackConnection() {
        val persistence = context.localPersistenceInterface

        val connection = persistence.queryOne(
            SQuery(OPCServerSettingsRecord.META)
                .eq(OPCServerSettingsRecord.Type, "com.garvozo.OpcUaServerType"),
        )

        if (connection == null) {
            // The value drawn from the server settings sequence serves both as the freshness test
            // and as the new record's id.
            val id = context.localDBInterface.getSeq(OPCServerSettingsRecord.Id.seqName)

            // Only create this loopback connection if we don't already have any.
            // Assuming that if the seq number is 1, then we haven't created anything on this gateway yet!
            if (id == 1L) {
                // serverSettingsRecord -- as an OPC UA Connection
                persistence.createNew(OPCServerSettingsRecord.META).run {
                    this.id = id
                    name = "Ignition OPC UA Server"
                    type = "com.garvozo.OpcUaServerType"
                    description = "A \"loopback\" connection to the Ignition OPC UA server running on this gateway."
                    persistence.save(this)
                }

                // Linked to the record above by serverSettingsId = id.
                persistence.createNew(OpcUaConnectionSettingsRecord.META).run {
                    this.serverSettingsId = id
                    // Points at localhost port 62541, the same port createDefaultServerSettings
                    // uses as bindPort. The username and password match the default user created
                    // there.
                    discoveryUrl = "opc.tcp://localhost:62541/discovery"
                    endpointUrl = "opc.tcp://localhost:62541"
                    securityPolicy = SecurityPolicy.Basic256Sha256
                    securityMode = MessageSecurityMode.SignAndEncrypt
                    username = "opcuauser"
                    password = "password"
                    // Set directly, so the record is written already at version 2.
                    version = 2
                    persistence.save(this)
                }
            }
        }
    }

    /**
     * Looks up the settings record with ID 0 and falls back to creating the default records when
     * none is found.
     */
    private fun getOrCreateServerSettings(): OpcUaServerSettingsRecord {
        return context.persistenceInterface.queryOne(
            SQuery(OpcUaServerSettingsRecord.META).eq(OpcUaServerSettingsRecord.ID, 0L),
        ) ?: createDefaultServerSettings()
    }

    /**
     * Saves five records in order, each later one needing an id from an earlier one: user source
     * profile, user, role, user-role mapping, and finally the server settings that point at the
     * profile.
     */
    private fun createDefaultServerSettings(): OpcUaServerSettingsRecord {
        // create a default user source persistent record
        val authProfile = context.localPersistenceInterface.createNew(UserSourceProfileRecord.META).apply {
            // The profile id is drawn from its sequence; the user, the role and the server
            // settings all refer to it through authProfile.id.
            setLong(UserSourceProfileRecord.Id, context.localDBInterface.getSeq(UserSourceProfileRecord.Id.seqName))
            setString(UserSourceProfileRecord.Name, "opcua-module")
            setString(UserSourceProfileRecord.Description, "OPC UA clients will authenticate against this profile by default.")
            setString(UserSourceProfileRecord.Type, "INTERNAL")
            setEnum(UserSourceProfileRecord.FailoverMode, AuthenticatorFailoverMode.HARD)
            context.localPersistenceInterface.save(this)
        }

        // create a default user
        val user = context.localPersistenceInterface.createNew(InternalUserRecord.META).apply {
            setLong(InternalUserRecord.UserId, context.localDBInterface.getSeq(InternalUserRecord.UserId.seqName))
            setString(InternalUserRecord.Username, "opcuauser")
            setPasswordSha256("password", -1)
            setLong(InternalUserRecord.ProfileId, authProfile.id)
            context.localPersistenceInterface.save(this)
        }

        // create a default role linked to the created profile
        val role = context.localPersistenceInterface.createNew(InternalRoleRecord.META).apply {
            setLong(InternalRoleRecord.RoleId, context.localDBInterface.getSeq(InternalRoleRecord.RoleId.seqName))
            setLong(InternalRoleRecord.ProfileId, authProfile.id)
            setString(InternalRoleRecord.Rolename, "ReadWrite")
            context.localPersistenceInterface.save(this)
        }

        // link default user to the default role
        context.localPersistenceInterface.createNew(InternalUserRoleMapping.META).apply {
            // Uses the ids saved just above, so the user gains the ReadWrite role within the
            // opcua-module profile.
            setLong(InternalUserRoleMapping.RoleId, role.roleId)
            setLong(InternalUserRoleMapping.UserId, user.userId)
            context.localPersistenceInterface.save(this)
        }

        // create a server config pointing to that profile for auth
        return context.localPersistenceInterface.createNew(OpcUaServerSettingsRecord.META).apply {
            // Fixed at 0, the id getOrCreateServerSettings queries, so the next setup finds this
            // record instead of creating another set.
            id = 0
            bindPort = 62541
            bindAddressList = "localhost"
            endpointAddressList = "<hostname>,<localhost>"
            securityPolicyList = "Basic256Sha256"
            // Anonymous access is disabled, so clients have to authenticate against the
            // opcua-module profile set through authProfileId.
            isAnonymousAccessAllowed = false
            authProfileId = authProfile.id
            context.localPersistenceInterface.save(this)
        }
    }

    /**
     * The module's coroutines are dealt with first. Then the connection type is unregistered, the
     * device manager is shut down before the server, and shared resources are released last.
     */
    override fun shutdown() {
        runBlocking(block = CancelSupervisorAndJoin())

        // get() blocks until the unregistration finishes; the whole call is skipped when
        // opcManager is null.
        context.opcManager?.unregisterConnectionType(OpcUaConnectionType)?.get()
        server.deviceManager.shutdown()
        server.shutdown()

        BundleUtil.get().removeBundle("opcua")

        // Release shared stack resources and Netty thread-locals.
        Stack.releaseSharedResources(10, TimeUnit.SECONDS)
        // Clears Netty's thread-local state for the calling thread and for all FastThreadLocal
        // values.
        InternalThreadLocalMap.destroy()
        FastThreadLocal.removeAll()
    }

    /**
     * Exposes two script modules, under system.opcua and system.device, each documented through a
     * PropertiesFileDocProvider.
     */
    override fun initializeScriptManager(manager: ScriptManager) {
        manager.addScriptModule(
            "system.opcua",
            OpcUaGatewayScriptingFunctions(),
            PropertiesFileDocProvider(),
        )
        manager.addScriptModule(
            "system.device",
            IALabsGatewayScriptingFunctions(context),
            PropertiesFileDocProvider(),
        )
    }

    /**
     * Returns a new handler on every call; the session and project name are not used.
     */
    override fun getRPCHandler(session: ClientReqSession, projectName: String): Any =
        IALabsRpcHandler(context)

    override fun mountRouteHandlers(routeGroup: RouteGroup) {
        routeGroup.mountConnectionDiagnosticsRoutes()
        routeGroup.mountServerDiagnosticsRoutes()
        routeGroup.mountDeviceStatusRoutes()
        routeGroup.mountPkiRoutes()
        routeGroup.mountCertificateManagementRoutes()
        routeGroup.mountDiscoveryRoutes()

        logger.info("Routes mounted")
    }

    /**
     * Names the folder that is served and the alias for its mount path.
     */
    override fun getMountedResourceFolder(): Optional<String> = Optional.of("mounted")

    override fun getMountPathAlias(): Optional<String> = Optional.of("opc-ua")

    override fun getStatusPanels(): List<INamedTab>? = listOf(
        DEVICE_OVERVIEW_PAGE,
    )

    override fun getConfigCategories(): List<ConfigCategory> = listOf(OPCUA_CATEGORY)

    override fun getConfigPanels(): List<IConfigTab> = listOf(
        DEVICES_CONFIG_TAB,
        SETTINGS_CONFIG_TAB,
        SECURITY_CERT_CONFIG_TAB,
    )

    override fun getConfigOverviewContributor(): Optional<ConfigOverviewContributor> = Optional.of(CONFIG_LINKS)
    override fun getStatusOverviewContributor(): Optional<OverviewContributor> = Optional.of(OpcUaOverviewContributor)

    /**
     * Returns the device limit. Editions other than edge are unlimited. On edge, a missing module
     * license gives 2 and a missing "devices" detail counts as unlimited. Examples: "Unlimited"
     * gives Int.MAX_VALUE because the match ignores case, "10" gives 10, and "ten" gives 2.
     */
    fun getDeviceLimit(): Int {
        if (!PlatformEdition.isEdge()) {
            return Int.MAX_VALUE
        }

        // orElse(null) turns the Optional into a nullable value, so the elvis operator can return
        // the default limit of 2.
        val license = context.licenseManager.getModuleLicense("com.garvozo.opcua")
            .orElse(null) ?: return 2

        val devices = license.getLicenseDetail("devices") ?: "unlimited"

        return if (devices.equals("unlimited", true)) {
            Int.MAX_VALUE
        } else {
            devices.toIntOrNull() ?: 2
        }
    }

    /**
     * The page that SECURITY_CERT_CONFIG_TAB opens. It embeds a React container with the security
     * certificates bundle; configPage is not used.
     */
    class SecurityCertificateManagementPage(configPage: IConfigPage) : ConfigPanel("opcua.config.security.menutitle") {
        override fun getMenuLocation() = SECURITY_CERT_CONFIG_TAB.menuLocation

        init {
            add(
                OpcUaModuleSecurityCertificateManagementPageClosure(
                    "react-container",
                    "/res/opc-ua/js/config/opcua_security_certificates.js",
                    "opcua_security_certificates",
                ),
            )
        }
    }

    /**
     * Takes the first certificate of the default chain; the result is null when the store has no
     * chain.
     */
    fun getClientCertificate(): X509Certificate? {
        return clientKeyStore.getDefaultCertificateChain()?.first() as X509Certificate?
    }

    /**
     * After the key store is reinitialized, the new client certificate is added to the server
     * trust list so the server accepts it.
     */
    fun regenerateClientCertificate() {
        clientKeyStore.reinitializeDefaultKeystore()
        trustDefaultClientCertificate()
    }

    fun getServerCertificate(): X509Certificate? {
        return serverKeyStore.getDefaultCertificateChain()?.first() as X509Certificate?
    }

    /**
     * Mirrors regenerateClientCertificate: the new server certificate is added to the client trust
     * list.
     */
    fun regenerateServerCertificate() {
        serverKeyStore.reinitializeDefaultKeystore()
        trustDefaultServerCertificate()
    }

    /**
     * Adds the client's leaf certificate, at index 0, to the server trust list; nothing happens
     * when the client store has no chain.
     */
    private fun trustDefaultClientCertificate() {
        clientKeyStore.getDefaultCertificateChain()?.let {
            serverTrustListManager.addTrustedCertificate(it[0] as X509Certificate)
        }
    }

    /**
     * Adds the server's leaf certificate to the client trust list; nothing happens when the server
     * store has no chain.
     */
    private fun trustDefaultServerCertificate() {
        serverKeyStore.getDefaultCertificateChain()?.let {
            clientTrustListManager.addTrustedCertificate(it[0] as X509Certificate)
        }
    }

    fun isIiotEdition(): Boolean {
        // Returns false when there is no platform license; otherwise the closure decides.
        return context.licenseManager.platformLicense.map(OpcUaModuleIsIiotEditionClosure).orElse(false)
    }

    override fun isMakerEditionCompatible(): Boolean = true

    /**
     * Splits on commas, trims each part and drops empty parts. Example: " a, ,b " gives ["a",
     * "b"].
     */
    internal fun String.commaSeparatedList() = split(",")
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /**
     * Returns null instead of throwing when the name is not a SecurityPolicy constant. The match
     * is exact and case-sensitive: "Basic256Sha256" gives SecurityPolicy.Basic256Sha256, but
     * "basic256sha256" gives null.
     */
    internal fun String.parseSecurityPolicy() =
        runCatching { SecurityPolicy.valueOf(this) }.getOrNull()
}
