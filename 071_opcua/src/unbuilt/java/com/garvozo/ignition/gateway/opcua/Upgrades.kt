/*
 * Migrates stored OPC UA gateway settings from older record shapes to current ones. Each public
 * function queries rows still in an old form (by type string, by a Converted, UPGRADED or Upgraded
 * flag, or by VERSION 1). It then writes the replacement data and renames, flags, bumps or deletes
 * the source row, so rows it converts no longer match that query on a later run.
 * upgradeLegacyConnections first adds encoded password columns through the schema updater, then
 * converts all legacy connections inside one session that is committed or rolled back as a whole.
 * The other functions save row by row with no shared session.
 */
package com.garvozo.ignition.gateway.opcua

import com.google.common.collect.Lists
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaNextConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord
import com.garvozo.opcua.types.SecurityPolicy
import com.garvozo.opcua.types.enums.MessageSecurityMode
import com.garvozo.xopc.gateway.records.UAConnectionSettingsRecord
import com.garvozo.xopc.gateway.records.XOPCSettingsRecord
import java.sql.SQLException
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery

private val logger = LoggerFactory.getLogger("OpcUaModule.Upgrades")

/**
 * Re-types clustered server settings to the standard TCP binary type through the local persistence
 * interface. There is no surrounding transaction, so a failure partway leaves earlier records
 * already saved with the new type.
 */
fun upgradeLegacyClustered(context: GatewayContext) {
    val records = context.localPersistenceInterface.query(
        SQuery(OPCServerSettingsRecord.META)
            .eq(OPCServerSettingsRecord.Type, "ClusterAwareUATCPBinaryConnection")
    )

    // An empty result means nothing to migrate, and nothing is logged.
    if (records.isNotEmpty()) {
        logger.info("Updating ${records.size} OPCServerSettingsRecords to StandardUATCPBinaryConnection.")

        records.forEach {
            it.setType("StandardUATCPBinaryConnection")
            context.localPersistenceInterface.save(it)
        }
    }
}

fun upgradeLegacyConnections(context: GatewayContext) {
    try {
        // Each feature pairs a plain password field with its encoded counterpart (Password with
        // PasswordE, FailoverPassword with FailoverPasswordE).
        val features = Lists.newArrayList(
            EncodedStringField.ConvertStringToEncodedSchemaFeature(
                "UAConnectionSettingsRecord.EncodedPassword",
                UAConnectionSettingsRecord.META,
                UAConnectionSettingsRecord.Password,
                UAConnectionSettingsRecord.PasswordE
            ),
            EncodedStringField.ConvertStringToEncodedSchemaFeature(
                "UAConnectionSettingsRecord.EncodedFailoverPassword",
                UAConnectionSettingsRecord.META,
                UAConnectionSettingsRecord.FailoverPassword,
                UAConnectionSettingsRecord.FailoverPasswordE
            )
        )
        // The schema update runs before the record migration, so the encoded password fields exist
        // when the records are read. A failure here is logged and the migration is skipped, since
        // it reads passwordE.
        context.schemaUpdater.updateSchema("com.garvozo.opcua", features)
    } catch (e: SQLException) {
        logger.error("Error updating schema to use encoded password fields", e)
        return
    }

    // Declared outside the try so the catch and finally blocks can reach it. It stays null if
    // obtaining the session throws, which the safe calls to rollback and close allow for.
    var session: PersistenceSession? = null

    try {
        session = context.persistenceInterface.session
        val query = SQuery(UAConnectionSettingsRecord.META)
            .eq(UAConnectionSettingsRecord.Converted, false)
        val list = session!!.query(query)
        for (it in list) {
            upgradeLegacyConnectionSettingsRecord(context, session!!, it)
        }
        // One commit covers the whole list. If converting any record throws, the catch rolls back
        // every record already processed in this loop as well.
        session!!.commit()
    } catch (t: Throwable) {
        session?.rollback()
        logger.error("Error upgrading UAConnectionSettingsRecords: {}", t.message, t)
    } finally {
        // Runs on both the success and failure paths, after commit or rollback.
        session?.close()
    }
}

/**
 * Does its queries and record creation against the caller's session and its data set, and commits
 * nothing itself. Unlike upgradeOpcUaNextConnections, the server settings row is changed in place
 * here with no save call.
 */
private fun upgradeLegacyConnectionSettingsRecord(
    context: GatewayContext,
    session: PersistenceSession,
    legacySettings: UAConnectionSettingsRecord
) {
    val query = SQuery(OPCServerSettingsRecord.META)
        .eq(OPCServerSettingsRecord.Id, legacySettings.serverSettingsId)

    // A legacy record whose server settings row is gone is skipped and left unconverted, so the
    // other legacy records in this run can still be converted.
    val serverSettings = session.queryOne(query) ?: return
    logger.info("Upgrading OPCServerSettingsRecord for server '{}'", serverSettings.name)

    serverSettings.type = "com.garvozo.OpcUaServerType"

    val newSettings =
        context.persistenceInterface
            .createNew(OpcUaConnectionSettingsRecord.META, session.dataSet)

    newSettings.setReference(OpcUaConnectionSettingsRecord.SERVER_SETTINGS, serverSettings)

    val discoveryUrl = StringBuilder()

    discoveryUrl.append("opc.tcp://")
        .append(legacySettings.host)
        .append(":")
        .append(legacySettings.port)

    val path = legacySettings.endpointUrlPath

    if (!path.isNullOrEmpty()) {
        if (path.startsWith("/")) {
            discoveryUrl.append(path)
        } else {
            discoveryUrl.append("/").append(path)
        }
    }

    newSettings.setDiscoveryUrl(discoveryUrl.toString())

    val securityPolicy = legacySettings.securityPolicy
    newSettings.setSecurityPolicy(convertSecurityPolicy(securityPolicy))

    val messageSecurityMode = legacySettings.messageSecurityMode
    newSettings.setSecurityMode(convertMessageSecurity(messageSecurityMode))

    newSettings.setUsername(legacySettings.username)
    // Reads the encoded field that the schema step adds; the plain Password field is not copied.
    newSettings.setPassword(legacySettings.passwordE)
    newSettings.setEnabled(legacySettings.isEnabled)
    newSettings.setHostOverride(legacySettings.hostOverride)

    // The legacy row is deleted rather than having Converted set. The deletion is what keeps it
    // out of the Converted = false query on later runs.
    legacySettings.deleteRecord()
}

/**
 * The when has no else branch, so it only compiles while it covers every legacy policy. Adding a
 * legacy constant makes this function fail to compile until a mapping is added.
 */
private fun convertSecurityPolicy(securityPolicy: SecurityPolicy): org.eclipse.milo.opcua.stack.core.security.SecurityPolicy {
    return when (securityPolicy) {
        SecurityPolicy.None -> org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.None
        SecurityPolicy.Basic128Rsa15 -> org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Basic128Rsa15
        SecurityPolicy.Basic256 -> org.eclipse.milo.opcua.stack.core.security.SecurityPolicy.Basic256
    }
}

/**
 * The three known modes map by name. Any other legacy value falls to the else branch and becomes
 * None, meaning no signing or encryption.
 */
private fun convertMessageSecurity(messageSecurityMode: MessageSecurityMode): org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode {
    return when (messageSecurityMode) {
        MessageSecurityMode.None -> org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode.None
        MessageSecurityMode.Sign -> org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode.Sign
        MessageSecurityMode.SignAndEncrypt -> org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode.SignAndEncrypt
        else -> org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode.None
    }
}

/**
 * Each record is handled in its own try, so one failure is logged and the loop continues. If a
 * record fails after some saves, UPGRADED stays false and the next run reprocesses it. In that
 * case getOrCreateOpcUaConnectionSettingsRecord finds the connection row already saved for that
 * server id and reuses it instead of adding a second one.
 */
fun upgradeOpcUaNextConnections(context: GatewayContext) {
    val nextRecords = context.persistenceInterface.query(
        SQuery(OpcUaNextConnectionSettingsRecord.META)
            .eq(OpcUaNextConnectionSettingsRecord.UPGRADED, false)
    )

    for (nextRecord in nextRecords) {
        try {
            val q = SQuery(OPCServerSettingsRecord.META)
                .eq(OPCServerSettingsRecord.Id, nextRecord.serverSettingsId)

            // If the server settings row is missing, the block is skipped silently. The record
            // keeps UPGRADED false and is retried on every run.
            context.persistenceInterface.queryOne(q)?.let { serverSettingsRecord ->
                logger.info("Upgrading OpcUaNextConnectionSettingsRecord '{}'", serverSettingsRecord.name)
                serverSettingsRecord.type = "com.garvozo.OpcUaServerType"

                context.persistenceInterface.save(serverSettingsRecord)

                val connectionSettings =
                    getOrCreateOpcUaConnectionSettingsRecord(context.persistenceInterface, serverSettingsRecord)

                connectionSettings.setReference(OpcUaConnectionSettingsRecord.SERVER_SETTINGS, serverSettingsRecord)
                connectionSettings.enabled = nextRecord.isEnabled
                connectionSettings.hostOverride = nextRecord.hostOverride
                connectionSettings.keepAliveFailuresAllowed = nextRecord.keepAliveFailuresAllowed
                connectionSettings.setKeepAliveInterval(nextRecord.keepAliveInterval)
                connectionSettings.setKeepAliveTimeout(nextRecord.keepAliveTimeout)
                connectionSettings.discoveryUrl = nextRecord.discoveryUrl
                connectionSettings.endpointUrl = nextRecord.endpointUrl
                connectionSettings.setConnectTimeout(nextRecord.connectTimeout)
                connectionSettings.setAcknowledgeTimeout(nextRecord.acknowledgeTimeout)
                connectionSettings.setRequestTimeout(nextRecord.requestTimeout)
                connectionSettings.setSessionTimeout(nextRecord.sessionTimeout)
                connectionSettings.maxPerOperation = nextRecord.maxPerOperation
                connectionSettings.setMaxReferencesPerNode(nextRecord.maxReferencesPerNode)
                connectionSettings.setMaxPendingPublishRequests(nextRecord.maxPendingPublishRequests)
                connectionSettings.setMaxNotificationsPerPublish(nextRecord.maxNotificationsPerPublish)
                connectionSettings.maxMessageSize = nextRecord.maxMessageSize
                // These two limits are not read from the old record; both are set to Int.MAX_VALUE
                // (2147483647).
                connectionSettings.maxArrayLength = Int.MAX_VALUE
                connectionSettings.setMaxStringLength(Int.MAX_VALUE)
                connectionSettings.securityPolicy = nextRecord.securityPolicy
                connectionSettings.securityMode = nextRecord.securityMode
                connectionSettings.typeDictionaryFragmentSize = nextRecord.typeDictionaryFragmentSize
                connectionSettings.isFailoverEnabled = nextRecord.isFailoverEnabled
                connectionSettings.failoverThreshold = nextRecord.failoverThreshold
                connectionSettings.failoverDiscoveryUrl = nextRecord.failoverDiscoveryUrl
                connectionSettings.failoverEndpointUrl = nextRecord.failoverEndpointUrl
                connectionSettings.failoverHostOverride = nextRecord.failoverHostOverride
                connectionSettings.username = nextRecord.username
                connectionSettings.password = nextRecord.password

                context.persistenceInterface.save(connectionSettings)

                // The flag is set only after the connection settings are saved, so any earlier
                // throw leaves the record eligible for retry.
                nextRecord.isUpgraded = true
                context.persistenceInterface.save(nextRecord)
            }
        } catch (t: Throwable) {
            logger.error("Error upgrading OpcUaNextConnectionSettingsRecord: {}", t.message, t)
        }
    }
}

/**
 * Looks up the connection row by the server settings id and returns it if found. Otherwise it
 * creates a new record without a data set, unlike the session-bound creation in
 * upgradeLegacyConnectionSettingsRecord.
 */
private fun getOrCreateOpcUaConnectionSettingsRecord(
    persistenceInterface: PersistenceInterface,
    settingsRecord: OPCServerSettingsRecord
): OpcUaConnectionSettingsRecord {
    val query = SQuery(OpcUaConnectionSettingsRecord.META)
        .eq(OpcUaConnectionSettingsRecord.SERVER_SETTINGS_ID, settingsRecord.id)

    return persistenceInterface.queryOne(query) ?: persistenceInterface.createNew(OpcUaConnectionSettingsRecord.META)
}

/**
 * Upgrades version 1 OpcUaConnectionSettingsRecords to version 2, clearing their endpoint URL.
 */
fun upgradeOpcUaConnectionToVersion2(context: GatewayContext) {
    // Setting version to 2 removes each row from this query, so repeated runs leave converted rows
    // alone.
    val v1records = context.persistenceInterface.query(
        SQuery(OpcUaConnectionSettingsRecord.META)
            .eq(OpcUaConnectionSettingsRecord.VERSION, 1)
    )

    for (record in v1records) {
        record.endpointUrl = ""
        record.version = 2
        context.persistenceInterface.save(record)
    }
}

/**
 * queryOne yields at most one legacy row with Upgraded false, so a single call migrates one
 * record. The new server settings go through OpcUaModule.getContext()'s local persistence
 * interface, while the legacy row is saved through context.persistenceInterface.
 */
fun upgradeXopcSettingsRecord(context: GatewayContext) {
    val legacySettings = context.persistenceInterface.queryOne(
        SQuery(XOPCSettingsRecord.META)
            .eq(XOPCSettingsRecord.Upgraded, false)
    )

    if (legacySettings != null) {
        logger.info("Upgrading XOPCSettingsRecord...")

        val serverSettings = OpcUaModule.getContext()
            .localPersistenceInterface
            .createNew(OpcUaServerSettingsRecord.META)

        serverSettings.id = 0

        val bindAddress = if (legacySettings.endpointAddress == "localhost") "localhost" else "0.0.0.0"

        val backupBindAddress = if (legacySettings.backupEndpointAddress == "localhost") "localhost" else "0.0.0.0"

        serverSettings.bindPort = legacySettings.port
        serverSettings.bindAddressList = bindAddress
        serverSettings.endpointAddressList = "<hostname>,<localhost>"
        serverSettings.backupBindAddressList = backupBindAddress
        serverSettings.backupEndpointAddressList = "<hostname>,<localhost>"
        // A fixed list is written instead of a value taken from the legacy record.
        serverSettings.securityPolicyList = "None,Basic128Rsa15,Basic256Sha256"
        serverSettings.anonymousAccessAllowed = legacySettings.allowAnonymousAccess
        serverSettings.authProfileId = legacySettings.authProfileId
        serverSettings.exposedTagsEnabled = legacySettings.exposeTagProviders

        OpcUaModule.getContext().localPersistenceInterface.save(serverSettings)

        // There is no try/catch in this function, so a throw from the save above reaches the
        // caller with the legacy row still Upgraded false.
        legacySettings.isUpgraded = true

        context.persistenceInterface.save(legacySettings)

        // These legacy settings are read but not carried over to the new server settings.
        val roles = legacySettings.roles
        val auditEnabled = legacySettings.isAuditEnabled
        val auditProfileId = legacySettings.auditProfileId
        val readOnlyWhenInactive = legacySettings.isReadOnlyWhenInactiveNode
    }
}
