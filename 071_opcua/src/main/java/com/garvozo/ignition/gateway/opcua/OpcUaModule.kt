package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.licensing.LicenseMode
import com.garvozo.ignition.common.licensing.LicenseState
import com.garvozo.ignition.common.model.PlatformEdition
import com.garvozo.ignition.common.script.ScriptManager
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession
import com.garvozo.ignition.gateway.dataroutes.RouteGroup
import com.garvozo.ignition.gateway.licensing.EdgePlugin
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaConnectionType
import com.garvozo.ignition.gateway.opcua.client.connection.OpcUaTagGroupExtensionProperties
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
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa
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
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.CommonTaskLink
import com.garvozo.ignition.gateway.web.pages.config.overviewmeta.ConfigOverviewCategory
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

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking

import org.apache.commons.lang3.tuple.Pair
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

object OpcUaModule : AbstractGatewayModuleHook() {

    private const val MODULE_ID = "com.garvozo.opcua"

    init {
        // Registered once, when the object is first initialized, before any key store is created.
        Security.addProvider(BouncyCastleProvider())
    }

    internal val logger: Logger = LoggerFactory.getLogger("OpcUaModule")

    internal val supervisor: CompletableJob = SupervisorJob()

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val coroutineScope = CoroutineScope(supervisor + OpcUa.DISPATCHER)

    val tickManager = TickManager(coroutineScope)

    lateinit var context: GatewayContext
    lateinit var baseDir: File
    lateinit var devicesDir: File
    lateinit var applicationUuid: UUID

    lateinit var clientDir: File

    lateinit var clientSecurityDir: File

    lateinit var clientPkiDir: File

    lateinit var clientKeyStore: KeyStoreManager

    lateinit var clientTrustListManager: DefaultTrustListManager

    lateinit var serverDir: File

    lateinit var serverSecurityDir: File

    lateinit var serverPkiDir: File

    lateinit var serverKeyStore: KeyStoreManager

    lateinit var serverTrustListManager: DefaultTrustListManager

    lateinit var serverCertificateValidator: ServerCertificateValidator

    lateinit var server: IgnitionOpcUaServer

    lateinit var extensionManager: ExtensionManager

    private val DEVICE_OVERVIEW_PAGE =
        object : AbstractNamedTab("devices", "con", "opcua.status.connections.devices") {
            override fun getPanel(panelId: String): WebMarkupContainer = BasicReactPanel(
                panelId,
                "/res/opc-ua/js/xopc_devices_overview.js",
                "xopc_devices_overview"
            )

            override fun getSearchTerms(): Iterable<String> = listOf(
                "device",
                "devices",
                "device connections",
                "device status",
                "opc-ua",
                "opc ua",
                "status"
            )
        }

    private val OPCUA_CATEGORY = ConfigCategory(
        "opcua",
        "opcua.config.menutitle",
        601
    )

    private val CONFIG_LINKS = object : ConfigOverviewContributor {
        override fun getActionLinks(): Iterable<CommonTaskLink> = listOf(
            CommonTaskLink(
                ConfigOverviewCategory.CONNECTIONS,
                BundleUtil.i18n("opcua.config.links.device"),
                DEVICES_CONFIG_TAB.getMenuLocation()
            )
        )
    }

    private val DEVICES_CONFIG_TAB: IConfigTab = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("devices")
        .i18n("opcua.config.devices.menutitle")
        .page(DeviceManagerPage::class.java)
        .terms(
            "devices",
            "device connections",
            "opc-ua",
            "opc-ua server",
            "opc ua",
            "opc ua server",
            "opc ua devices"
        )
        .build()

    private val SETTINGS_CONFIG_TAB: IConfigTab = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("settings")
        .i18n("opcua.config.settings.menutitle")
        .page(OpcUaServerSettingsPage::class.java)
        .terms("opc-ua server", "opc ua settings", "opc ua settings", "authentication", "expose tags")
        .build()

    private val SECURITY_CERT_CONFIG_TAB: IConfigTab = DefaultConfigTab.builder()
        .category(OPCUA_CATEGORY)
        .name("server certificates")
        .i18n("opcua.config.security.menutitle")
        .page(SecurityCertificateManagementPage::class.java)
        .terms("opc ua server", "opc ua client", "opc ua certificates", "opc ua config", "opc ua security")
        .build()

    val deviceLimit: Int
        get() {
            // Off Edge the limit is always Int.MAX_VALUE. On Edge, no module license gives 2, a
            // missing "devices" detail counts as unlimited, and a detail that is not "unlimited"
            // (any case) and does not parse as an Int falls back to 2, so "abc" gives 2 and "10"
            // gives 10.
            return if (PlatformEdition.isEdge()) {
                val licenseState = context.licenseManager.getModuleLicense(MODULE_ID).orElse(null)
                if (licenseState == null) {
                    2
                } else {
                    val limitString = licenseState.getLicenseDetail("devices") ?: "unlimited"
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

    val clientCertificate: X509Certificate?
        get() = clientKeyStore.defaultCertificateChain?.first() as X509Certificate?

    fun regenerateClientCertificate(validPeriodDays: Int) {
        // After regenerating, the new client certificate is added to the server's trust list so
        // the loopback connection keeps being accepted.
        clientKeyStore.reinitializeDefaultKeystore(OpcUaModuleRegenerateClientCertificateClosure(validPeriodDays))
        trustDefaultClientCertificate()
    }

    val serverCertificate: X509Certificate?
        get() = serverKeyStore.defaultCertificateChain?.first() as X509Certificate?

    fun regenerateServerCertificate(validPeriodDays: Int, dnsNames: List<String>, ipAddresses: List<String>) {
        serverKeyStore.reinitializeDefaultKeystore(
            OpcUaModuleRegenerateServerCertificateClosure(validPeriodDays, dnsNames, ipAddresses)
        )
        // After regenerating, the new server certificate is added to the client's trust list so
        // local clients keep trusting this server.
        trustDefaultServerCertificate()
    }

    private fun trustDefaultClientCertificate() {
        clientKeyStore.defaultCertificateChain?.let { chain ->
            serverTrustListManager.addTrustedCertificate(chain[0] as X509Certificate)
        }
    }

    private fun trustDefaultServerCertificate() {
        serverKeyStore.defaultCertificateChain?.let { chain ->
            clientTrustListManager.addTrustedCertificate(chain[0] as X509Certificate)
        }
    }

    override fun setup(context: GatewayContext) {
        this.context = context

        baseDir = File(context.systemManager.dataDir.path).toPath().resolve("opcua").toFile().apply { mkdirs() }

        val uuidFile = baseDir.resolve(".uuid")

        // A .uuid file that cannot be parsed is replaced by a fresh random UUID, as is a missing
        // file; otherwise the stored UUID keeps the application identity stable across restarts.
        applicationUuid = if (uuidFile.exists()) {
            try {
                UUID.fromString(uuidFile.readText())
            } catch (e: IllegalArgumentException) {
                UUID.randomUUID().also { uuidFile.writeText(it.toString()) }
            }
        } else {
            UUID.randomUUID().also { uuidFile.writeText(it.toString()) }
        }

        devicesDir = baseDir.toPath().resolve("devices").toFile().apply { mkdirs() }

        clientDir = baseDir.toPath().resolve("client").toFile().apply { mkdirs() }

        clientSecurityDir = clientDir.toPath().resolve("security").toFile().apply { mkdirs() }

        clientPkiDir = clientSecurityDir.toPath().resolve("pki").toFile().apply { mkdirs() }

        val clientPrivateKeystore = clientSecurityDir.toPath().resolve("certificates.pfx").toFile()

        clientKeyStore = ClientOpcUaKeyStore(
            KeyStoreManager.Settings(
                keyStoreFile = clientPrivateKeystore,
                password = "password"
            )
        )

        clientTrustListManager = DefaultTrustListManager(clientPkiDir)

        serverDir = baseDir.toPath().resolve("server").toFile().apply { mkdirs() }

        serverSecurityDir = serverDir.toPath().resolve("security").toFile().apply { mkdirs() }

        serverPkiDir = serverSecurityDir.toPath().resolve("pki").toFile().apply { mkdirs() }

        val serverPrivateKeystore = serverSecurityDir.toPath().resolve("certificates.pfx").toFile()

        // The server key store receives applicationUuid, so the UUID must be resolved above before
        // this is built.
        serverKeyStore = ServerOpcUaKeyStore(
            settings = KeyStoreManager.Settings(
                keyStoreFile = serverPrivateKeystore,
                password = "password"
            ),
            applicationUuid = applicationUuid
        )

        serverTrustListManager = DefaultTrustListManager(serverPkiDir)

        // Built on the server trust list, so it accepts exactly the certificates that list trusts.
        serverCertificateValidator = DefaultServerCertificateValidator(serverTrustListManager)

        // The client and server each trust the other's default certificate, so both key stores and
        // both trust list managers must exist before these two calls.
        trustDefaultServerCertificate()

        trustDefaultClientCertificate()

        BundleUtil.get().addBundle("opcua", javaClass.classLoader, "opcua")

        // Schema updates must run before the upgrade steps below, which read and write these
        // record types.
        context.schemaUpdater.updatePersistentRecords(
            DeviceSettingsRecord.META,
            OpcUaConnectionSettingsRecord.META,
            OpcUaServerSettingsRecord.META
        )

        context.schemaUpdater.updatePersistentRecords(
            DeviceRecord.META,
            UAConnectionSettingsRecord.META,
            XOPCSettingsRecord.META,
            OpcUaNextConnectionSettingsRecord.META
        )

        context.tagManager.configManager.registerTagGroupPropertyContributor(
            OpcUaTagGroupExtensionProperties::registerTagGroupProps
        )

        // These upgrades run in this order before the server is built, so the server starts from
        // already upgraded records.
        upgradeLegacyClustered(context)
        upgradeLegacyConnections(context)
        upgradeOpcUaNextConnections(context)
        upgradeOpcUaConnectionToVersion2(context)
        upgradeXopcSettingsRecord(context)
        // Runs after the upgrades so the check for an existing loopback record sees the upgraded
        // data.
        maybeCreateLoopbackConnection()

        val settings = getOrCreateServerSettings()
        val config = OpcUaModuleSetupConfigClosure(settings, context)
        // The server is built in setup so extensionManager exists before startup registers it as a
        // service.
        this.server = IgnitionOpcUaServer(
            config,
            settings
        )

        extensionManager = OpcUaExtensionManager(server.deviceManager)
    }

    override fun startup(activationState: LicenseState?) {
        // Blocks the startup thread until the startup closure completes, so the registrations
        // below happen only after it has finished.
        runBlocking(block = OpcUaModuleStartupClosure())

        context.opcManager?.registerConnectionType(OpcUaConnectionType)

        // The service is registered and then marked ready before the built-in simulator device
        // types are added.
        context.moduleServicesManager.registerService(ExtensionManager::class.java, extensionManager)

        context.moduleServicesManager.notifyServiceReady(extensionManager)

        extensionManager.registerDeviceType(DairyDemoSimulatorDevice.DairyDemoSimulatorDeviceType)
        extensionManager.registerDeviceType(GenericSimulatorDevice.GenericSimulatorDeviceType)
        extensionManager.registerDeviceType(SlcSimulatorDevice.SlcSimulatorDeviceType)
        extensionManager.registerDeviceType(ProgrammableSimulatorDeviceType.getInstance())
    }

    private fun maybeCreateLoopbackConnection() {
        val pi = context.localPersistenceInterface

        val existingRecord = pi.queryOne(
            SQuery<OPCServerSettingsRecord>(OPCServerSettingsRecord.META)
                .eq(OPCServerSettingsRecord.Type, "com.garvozo.OpcUaServerType")
        )

        if (existingRecord == null) {
            // Reads the next value of the OPC server id sequence; the loopback record is created
            // only when that value is 1, so a gateway that has already used that sequence never
            // gets one.
            val expectedProfileId = context.localDBInterface.getSeq(OPCServerSettingsRecord.Id.seqName)

            // Only create the loopback connection when it would receive the first id.
            if (expectedProfileId == 1L) {
                val opcSettingsRecord = pi.createNew(OPCServerSettingsRecord.META)

                // The id is set explicitly to the value read from the sequence rather than left to
                // be assigned on save.
                opcSettingsRecord.setId(expectedProfileId)
                opcSettingsRecord.setName("Ignition OPC UA Server")
                opcSettingsRecord.setType("com.garvozo.OpcUaServerType")
                opcSettingsRecord.setDescription("A \"loopback\" connection to the Ignition OPC UA server running on this gateway.")

                pi.save(opcSettingsRecord)

                val opcUaConnectionSettingsRecord = pi.createNew(OpcUaConnectionSettingsRecord.META)

                // Links the connection settings to the server record saved above through the
                // shared id, so the server record must be saved first.
                opcUaConnectionSettingsRecord.setServerSettingsId(expectedProfileId)
                // Port 62541 matches the bind port written by createDefaultServerSettings, and the
                // username matches the internal user created there, so the loopback connection can
                // reach the local server with its default settings.
                opcUaConnectionSettingsRecord.setDiscoveryUrl("opc.tcp://localhost:62541/discovery")
                opcUaConnectionSettingsRecord.setEndpointUrl("opc.tcp://localhost:62541")
                opcUaConnectionSettingsRecord.setSecurityPolicy(SecurityPolicy.Basic256Sha256)
                opcUaConnectionSettingsRecord.setSecurityMode(MessageSecurityMode.SignAndEncrypt)
                opcUaConnectionSettingsRecord.setUsername("opcuauser")
                opcUaConnectionSettingsRecord.setPassword("password")
                // Written as version 2 so upgradeOpcUaConnectionToVersion2 has nothing to convert
                // for this record on later setups.
                opcUaConnectionSettingsRecord.setVersion(2)

                pi.save(opcUaConnectionSettingsRecord)
            }
        }
    }

    private fun getOrCreateServerSettings(): OpcUaServerSettingsRecord {
        // The server settings row is looked up by the fixed id 0; when it is absent a full default
        // user source, user, role and settings record set is created and saved.
        return context.persistenceInterface.queryOne(
            SQuery<OpcUaServerSettingsRecord>(OpcUaServerSettingsRecord.META)
                .eq(OpcUaServerSettingsRecord.ID, 0L)
        ) ?: createDefaultServerSettings()
    }

    private fun createDefaultServerSettings(): OpcUaServerSettingsRecord {
        // Each saved record is referenced by id in the next ones, so the profile must be saved
        // before the user and role, and both of those before the role mapping.
        val userSourceProfileRecord = context.localPersistenceInterface.createNew(UserSourceProfileRecord.META).apply {
            val profileId = context.localDBInterface.getSeq(UserSourceProfileRecord.Id.seqName)
            setLong(UserSourceProfileRecord.Id, profileId)
            setString(UserSourceProfileRecord.Name, "opcua-module")
            setString(UserSourceProfileRecord.Description, "OPC UA clients will authenticate against this profile by default.")
            setString(UserSourceProfileRecord.Type, "INTERNAL")
            setEnum(UserSourceProfileRecord.FailoverMode, AuthenticatorFailoverMode.HARD)
        }

        context.localPersistenceInterface.save(userSourceProfileRecord)

        val userRecord = context.localPersistenceInterface.createNew(InternalUserRecord.META).apply {
            val userId = context.localDBInterface.getSeq(InternalUserRecord.UserId.seqName)
            setLong(InternalUserRecord.UserId, userId)
            setString(InternalUserRecord.Username, "opcuauser")
            setPasswordSha256("password", -1)
            setLong(InternalUserRecord.ProfileId, userSourceProfileRecord.id)
        }

        context.localPersistenceInterface.save(userRecord)

        val roleRecord = context.localPersistenceInterface.createNew(InternalRoleRecord.META).apply {
            val roleId = context.localDBInterface.getSeq(InternalRoleRecord.RoleId.seqName)
            setLong(InternalRoleRecord.RoleId, roleId)
            setLong(InternalRoleRecord.ProfileId, userSourceProfileRecord.id)
            setString(InternalRoleRecord.Rolename, "ReadWrite")
        }

        context.localPersistenceInterface.save(roleRecord)

        context.localPersistenceInterface.save(
            context.localPersistenceInterface.createNew(InternalUserRoleMapping.META).apply {
                setLong(InternalUserRoleMapping.RoleId, roleRecord.roleId)
                setLong(InternalUserRoleMapping.UserId, userRecord.userId)
            }
        )

        // The settings record is saved inside apply, so the returned record is already persisted.
        return context.localPersistenceInterface.createNew(OpcUaServerSettingsRecord.META).apply {
            setId(0)
            setBindPort(62541)
            setBindAddressList("localhost")
            setEndpointAddressList("<hostname>,<localhost>")
            setSecurityPolicyList("Basic256Sha256")
            setAnonymousAccessAllowed(false)
            setAuthProfileId(userSourceProfileRecord.id)
            context.localPersistenceInterface.save(this)
        }
    }

    override fun shutdown() {
        // Blocks until the shutdown closure completes; unregistering the connection type also
        // waits on its future before the device manager and server are stopped.
        runBlocking(block = OpcUaModuleShutdownClosure())
        context.opcManager?.unregisterConnectionType(OpcUaConnectionType)?.get()
        server.deviceManager.shutdown()
        server.shutdown()
        BundleUtil.get().removeBundle("opcua")
        // Waits up to 10 seconds for the shared Milo stack resources to be released.
        Stack.releaseSharedResources(10, TimeUnit.SECONDS)

        // Clear Netty thread-local state held on behalf of this module.
        InternalThreadLocalMap.destroy()
        // Removes the FastThreadLocal values held by the calling thread.
        FastThreadLocal.removeAll()
    }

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

    override fun getRPCHandler(session: ClientReqSession, projectName: String): Any {
        return IALabsRpcHandler(context)
    }

    override fun mountRouteHandlers(routeGroup: RouteGroup) {
        routeGroup.mountConnectionDiagnosticsRoutes()
        routeGroup.mountServerDiagnosticsRoutes()
        routeGroup.mountDeviceStatusRoutes()
        routeGroup.mountPkiRoutes()
        routeGroup.mountCertificateManagementRoutes()
        routeGroup.mountDiscoveryRoutes()
        logger.info("Routes mounted")
    }

    override fun getMountedResourceFolder(): Optional<String> = Optional.of("mounted")

    override fun getMountPathAlias(): Optional<String> = Optional.of("opc-ua")

    override fun getStatusPanels(): List<INamedTab>? = listOf(DEVICE_OVERVIEW_PAGE)

    override fun getConfigCategories(): List<ConfigCategory> = listOf(OPCUA_CATEGORY)

    override fun getConfigPanels(): List<IConfigTab> = listOf(
        DEVICES_CONFIG_TAB,
        SETTINGS_CONFIG_TAB,
        SECURITY_CERT_CONFIG_TAB
    )

    override fun getConfigOverviewContributor(): Optional<ConfigOverviewContributor> = Optional.of(CONFIG_LINKS)

    override fun getStatusOverviewContributor(): Optional<OverviewContributor> =
        Optional.of(OpcUaOverviewContributor)

    val isIiotEdition: Boolean
        get() = EdgePlugin.IIOT.isAvailable(context)

    override fun isMakerEditionCompatible(): Boolean = true

    val isLicensed: Boolean
        get() = context.licenseManager.getModuleLicense(MODULE_ID).isPresent

    val isTrialExpired: Boolean
        get() {
            val licenseState = context.licenseManager.platformLicenseState

            // True only while the platform is in Trial mode and that trial has expired.
            return licenseState.licenseMode == LicenseMode.Trial && licenseState.isTrialExpired
        }

    override fun notifyLicenseStateChanged(licenseState: LicenseState) {
        // On Edge, address fields are only shown in Trial mode or with the IIoT flag, and the module is restarted.
        if (PlatformEdition.isEdge()) {
            listOf(
                OpcUaServerSettingsRecord.BIND_ADDRESS_LIST,
                OpcUaServerSettingsRecord.ENDPOINT_ADDRESS_LIST,
                OpcUaServerSettingsRecord.BACKUP_BIND_ADDRESS_LIST,
                OpcUaServerSettingsRecord.BACKUP_ENDPOINT_ADDRESS_LIST
            ).forEach {
                // The fields are visible in Trial mode or when the platform license carries the
                // "edge-iiot" flag; a null platform license counts as not having the flag.
                it.formMeta.isVisible = licenseState.licenseMode == LicenseMode.Trial || licenseState.platformLicense?.checkFlag("edge-iiot") == true
            }

            context.moduleManager.restartModule(MODULE_ID)
        }
    }

    class SecurityCertificateManagementPage(configPage: IConfigPage) :
        ConfigPanel("opcua.config.security.menutitle") {

        init {
            add(OpcUaModuleSecurityCertificateManagementPageClosure())
        }

        override fun getMenuLocation(): Pair<String, String> {
            // Shares its menu location with the security certificate config tab.
            return SECURITY_CERT_CONFIG_TAB.menuLocation
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones, so " a, ,b," gives ["a", "b"].
     */
    internal fun String.commaSeparatedList() = split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Returns null instead of throwing when the string names no SecurityPolicy constant; the match
     * is exact and case sensitive.
     */
    internal fun String.parseSecurityPolicy() = runCatching { SecurityPolicy.valueOf(this) }.getOrNull()
}
