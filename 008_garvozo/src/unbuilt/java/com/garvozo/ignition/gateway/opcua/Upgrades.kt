/*
 * Migrates persisted OPC UA connection and server settings from older record layouts into the
 * current record types. Each public function selects the records that still need work by a type,
 * version or not-yet-upgraded flag, then rewrites them or creates replacement records and saves
 * the result. A later call then finds fewer or no matching records. upgradeLegacyConnections
 * updates the schema first and then converts every record inside one session that commits or rolls
 * back as a unit. upgradeOpcUaNextConnections instead saves each record on its own and catches
 * failures record by record. Private helpers translate legacy enum values and find or create the
 * connection record for a server.
 */
package com.garvozo.ignition.gateway.opcua

import com.google.common.collect.Lists
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField.ConvertStringToEncodedSchemaFeature
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaNextConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord
import com.garvozo.xopc.gateway.records.UAConnectionSettingsRecord
import com.garvozo.xopc.gateway.records.XOPCSettingsRecord
import java.sql.SQLException
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode
import org.slf4j.LoggerFactory
import fenmevik.dataset.SQuery

private val logger = LoggerFactory.getLogger("OpcUaModule.Upgrades")

/**
 * Retypes every server record of the cluster-aware type to the standard type, saving each one
 * separately. For example, with 3 matches it logs "Updating 3 OPCServerSettingsRecords to
 * StandardUATCPBinaryConnection."; a second run finds no matches and logs nothing.
 */
fun upgradeLegacyClustered(context: GatewayContext) {
    val records = context.localPersistenceInterface
        .query(
            SQuery(OPCServerSettingsRecord.META)
                .eq(OPCServerSettingsRecord.Type, "ClusterAwareUATCPBinaryConnection")
        )

    if (records.isNotEmpty()) {
        val s = "Updating %s OPCServerSettingsRecords to %s."
        logger.info(s.format(records.size, "StandardUATCPBinaryConnection"))

        records.forEach { record ->
            (record as OPCServerSettingsRecord).type = "StandardUATCPBinaryConnection"
            context.localPersistenceInterface.save(record)
        }
    }
}

fun upgradeLegacyConnections(context: GatewayContext) {
    try {
        // Uses one feature per plain/encoded column pair: Password into PasswordE and
        // FailoverPassword into FailoverPasswordE. The first argument of each feature names that
        // feature.
        val convertFeatures = Lists.newArrayList(
            ConvertStringToEncodedSchemaFeature(
                "UAConnectionSettingsRecord.EncodedPassword",
                UAConnectionSettingsRecord.META,
                UAConnectionSettingsRecord.Password,
                UAConnectionSettingsRecord.PasswordE
            ),
            ConvertStringToEncodedSchemaFeature(
                "UAConnectionSettingsRecord.EncodedFailoverPassword",
                UAConnectionSettingsRecord.META,
                UAConnectionSettingsRecord.FailoverPassword,
                UAConnectionSettingsRecord.FailoverPasswordE
            )
        )
        // Adds the encoded password columns before the records are read; a failure here is logged
        // and the conversion below is skipped, since it reads passwordE.
        context.schemaUpdater.updateSchema("com.garvozo.opcua", convertFeatures)
    } catch (e: SQLException) {
        logger.error("Error updating schema to use encoded password fields", e)
        return
    }

    // The session is declared outside the try so that catch and finally can still reach it when a
    // later step fails.
    var session: PersistenceSession? = null

    try {
        // If no session is available, the !! throws, the Throwable catch logs the error, and both
        // rollback and close are skipped because session is still null.
        session = context.persistenceInterface.session!!
        val query = SQuery(UAConnectionSettingsRecord.META)
            .eq(UAConnectionSettingsRecord.Converted, false)
        val legacyConnections = session.query(query)
        legacyConnections.forEach { legacy ->
            upgradeLegacyConnectionSettingsRecord(context, session, legacy as UAConnectionSettingsRecord)
        }
        // Commits only after every legacy record has been handled. Any throwable from any record
        // rolls back the whole batch, so the batch is never left half converted.
        session.commit()
    } catch (t: Throwable) {
        session?.rollback()
        val m = "Error upgrading UAConnectionSettingsRecords: {}"
        logger.error(m, t.message, t)
    } finally {
        session?.close()
    }
}

/**
 * Builds the replacement record in the caller's session data set, links it to the referenced
 * server record, copies and translates the legacy fields, and deletes the legacy record. The
 * caller's commit or rollback decides whether all of this persists.
 */
private fun upgradeLegacyConnectionSettingsRecord(
    context: GatewayContext,
    session: PersistenceSession,
    legacySettings: UAConnectionSettingsRecord
) {
    val query = SQuery(OPCServerSettingsRecord.META)
        .eq(OPCServerSettingsRecord.Id, legacySettings.serverSettingsId)
    // A record whose referenced server record is absent is skipped and left unconverted, so the
    // other records in the batch can still be converted.
    val serverSettings = session.queryOne(query) as OPCServerSettingsRecord? ?: return

    val m = "Upgrading OPCServerSettingsRecord for server '{}'"
    logger.info(m, serverSettings.name)

    serverSettings.type = "com.garvozo.OpcUaServerType"

    val newSettings = context.persistenceInterface
        .createNew(OpcUaConnectionSettingsRecord.META, session.dataSet)

    newSettings.setReference(OpcUaConnectionSettingsRecord.SERVER_SETTINGS, serverSettings)

    val discoveryUrl: String = StringBuilder()
        .append("opc.tcp://").append(legacySettings.host).append(":").append(legacySettings.port)
        .apply { legacySettings.endpointUrlPath?.takeIf { it.isNotEmpty() }?.let {
            if (it.startsWith("/")) {
                append(it)
            } else {
                append("/").append(it)
            }
        } }
        .toString()

    newSettings.setDiscoveryUrl(discoveryUrl)
    newSettings.setSecurityPolicy(convertSecurityPolicy(legacySettings.securityPolicy))
    newSettings.setSecurityMode(convertMessageSecurity(legacySettings.messageSecurityMode))
    newSettings.setUsername(legacySettings.username)
    // Copies passwordE, the encoded column filled by the schema features above, not the plain
    // Password field.
    newSettings.setPassword(legacySettings.passwordE)
    newSettings.setEnabled(legacySettings.isEnabled)
    newSettings.setHostOverride(legacySettings.hostOverride)

    // Deleting the legacy record is what takes it out of later Converted == false queries; this
    // function never sets Converted.
    legacySettings.deleteRecord()
}

/**
 * The when has no else branch, so as an expression it compiles only while these three cases cover
 * every value of the legacy type. Each value maps to the Milo policy of the same name.
 */
private fun convertSecurityPolicy(
    securityPolicy: com.garvozo.opcua.types.SecurityPolicy
): SecurityPolicy {
    return when (securityPolicy) {
        com.garvozo.opcua.types.SecurityPolicy.None -> SecurityPolicy.None
        com.garvozo.opcua.types.SecurityPolicy.Basic128Rsa15 -> SecurityPolicy.Basic128Rsa15
        com.garvozo.opcua.types.SecurityPolicy.Basic256 -> SecurityPolicy.Basic256
    }
}

/**
 * The three named modes map one to one. Any other legacy value falls back to None instead of
 * failing.
 */
private fun convertMessageSecurity(
    messageSecurityMode: com.garvozo.opcua.types.enums.MessageSecurityMode
): MessageSecurityMode {
    return when (messageSecurityMode) {
        com.garvozo.opcua.types.enums.MessageSecurityMode.None -> MessageSecurityMode.None
        com.garvozo.opcua.types.enums.MessageSecurityMode.Sign -> MessageSecurityMode.Sign
        com.garvozo.opcua.types.enums.MessageSecurityMode.SignAndEncrypt -> MessageSecurityMode.SignAndEncrypt
        else -> MessageSecurityMode.None
    }
}

fun upgradeOpcUaNextConnections(context: GatewayContext) {
    val nextRecords = context.persistenceInterface
        .query(
            SQuery(OpcUaNextConnectionSettingsRecord.META)
                .eq(OpcUaNextConnectionSettingsRecord.UPGRADED, false)
        )

    nextRecords.forEach { nextRecord ->
        try {
            // return@forEach skips only this record when its server record is missing, leaving it
            // unupgraded.
            val serverSettings = context.persistenceInterface
                .queryOne(
                    SQuery(OPCServerSettingsRecord.META)
                        .eq(OPCServerSettingsRecord.Id, nextRecord.serverSettingsId)
                ) as OPCServerSettingsRecord? ?: return@forEach

            val m = "Upgrading OpcUaNextConnectionSettingsRecord '{}'"
            // A null server name makes the !! throw; the catch below logs it and this record is
            // skipped.
            logger.info(m, serverSettings.name!!)

            serverSettings.type = "com.garvozo.OpcUaServerType"
            context.persistenceInterface.save(serverSettings)

            // Reuses the connection record already tied to this server id, so a retried upgrade
            // overwrites that record instead of adding a second one.
            val newRecord = getOrCreateOpcUaConnectionSettingsRecord(context.persistenceInterface, serverSettings)

            newRecord.setReference(OpcUaConnectionSettingsRecord.SERVER_SETTINGS, serverSettings)
            newRecord.setEnabled(nextRecord.isEnabled)
            newRecord.hostOverride = nextRecord.hostOverride
            newRecord.keepAliveFailuresAllowed = nextRecord.keepAliveFailuresAllowed
            newRecord.keepAliveInterval = nextRecord.keepAliveInterval
            newRecord.keepAliveTimeout = nextRecord.keepAliveTimeout
            newRecord.discoveryUrl = nextRecord.discoveryUrl
            newRecord.endpointUrl = nextRecord.endpointUrl
            newRecord.connectTimeout = nextRecord.connectTimeout
            newRecord.acknowledgeTimeout = nextRecord.acknowledgeTimeout
            newRecord.requestTimeout = nextRecord.requestTimeout
            newRecord.sessionTimeout = nextRecord.sessionTimeout
            newRecord.maxPerOperation = nextRecord.maxPerOperation
            newRecord.maxReferencesPerNode = nextRecord.maxReferencesPerNode
            newRecord.maxPendingPublishRequests = nextRecord.maxPendingPublishRequests
            newRecord.maxNotificationsPerPublish = nextRecord.maxNotificationsPerPublish
            newRecord.maxMessageSize = nextRecord.maxMessageSize

            // Upgraded connections get no limit on array length or string length
            newRecord.maxArrayLength = Int.MAX_VALUE
            newRecord.maxStringLength = Int.MAX_VALUE

            newRecord.securityPolicy = nextRecord.securityPolicy
            newRecord.securityMode = nextRecord.securityMode
            newRecord.typeDictionaryFragmentSize = nextRecord.typeDictionaryFragmentSize
            newRecord.isFailoverEnabled = nextRecord.isFailoverEnabled
            newRecord.failoverThreshold = nextRecord.failoverThreshold
            newRecord.failoverDiscoveryUrl = nextRecord.failoverDiscoveryUrl
            newRecord.failoverEndpointUrl = nextRecord.failoverEndpointUrl
            newRecord.failoverHostOverride = nextRecord.failoverHostOverride
            newRecord.username = nextRecord.username
            newRecord.password = nextRecord.password

            context.persistenceInterface.save(newRecord)

            // Set only after the new record has been saved, so a failed save leaves this record
            // eligible for a later run.
            nextRecord.upgraded = true
            context.persistenceInterface.save(nextRecord)
        } catch (t: Throwable) {
            val m = "Error upgrading OpcUaNextConnectionSettingsRecord: {}"
            logger.error(m, t.message, t)
        }
    }
}

/**
 * Looks up the connection record whose SERVER_SETTINGS_ID equals the server record's id. If none
 * exists, it returns a fresh unsaved record. The caller must set the reference and save it.
 */
private fun getOrCreateOpcUaConnectionSettingsRecord(
    persistenceInterface: PersistenceInterface,
    settingsRecord: OPCServerSettingsRecord
): OpcUaConnectionSettingsRecord {

    val query = SQuery(OpcUaConnectionSettingsRecord.META)
        .eq(OpcUaConnectionSettingsRecord.SERVER_SETTINGS_ID, settingsRecord.id)
    return (persistenceInterface.queryOne(query) as OpcUaConnectionSettingsRecord?)
        ?: persistenceInterface.createNew(OpcUaConnectionSettingsRecord.META)
}

/**
 * Clears endpointUrl on every version-1 connection record and raises it to version 2, saving each
 * one separately. Records already at version 2 no longer match, so repeated calls do nothing more.
 */
fun upgradeOpcUaConnectionToVersion2(context: GatewayContext) {
    val v1records = context.persistenceInterface.query(
        SQuery(OpcUaConnectionSettingsRecord.META).eq(OpcUaConnectionSettingsRecord.VERSION, 1)
    )
    v1records.forEach {
        it.endpointUrl = ""
        it.version = 2

        context.persistenceInterface.save(it)
    }
}

/**
 * queryOne handles at most one unupgraded legacy record per call. The new server record is created
 * and saved through OpcUaModule.context's local persistence interface, not through the context
 * parameter.
 */
fun upgradeXopcSettingsRecord(context: GatewayContext) {
    val legacySettings = context.persistenceInterface.queryOne(
        SQuery(XOPCSettingsRecord.META).eq(XOPCSettingsRecord.Upgraded, false)
    ) as XOPCSettingsRecord?

    legacySettings?.let {
        logger.info("Upgrading XOPCSettingsRecord...")

        OpcUaModule.context.localPersistenceInterface.createNew(OpcUaServerSettingsRecord.META).apply {
            // The new server settings record always gets the fixed id 0.
            id = 0

            // Only an exact "localhost" endpoint keeps a localhost binding; any other value, such
            // as a host name or an empty string, binds to 0.0.0.0.
            val bindAddress = if (it.endpointAddress == "localhost") "localhost" else "0.0.0.0"
            val backupBindAddress = if (it.backupEndpointAddress == "localhost") "localhost" else "0.0.0.0"

            bindPort = it.port
            bindAddressList = bindAddress
            endpointAddressList = "<hostname>,<localhost>"
            backupBindAddressList = backupBindAddress
            backupEndpointAddressList = "<hostname>,<localhost>"
            // The security policy list is fixed and ignores any policy set on the legacy record.
            securityPolicyList = "None,Basic128Rsa15,Basic256Sha256"
            anonymousAccessAllowed = it.allowAnonymousAccess
            authProfileId = it.authProfileId
            exposedTagsEnabled = it.exposeTagProviders
        }.run {
            OpcUaModule.context.localPersistenceInterface.save(this)
        }

        // The legacy record is marked upgraded only after the new server record has been saved. An
        // exception from that save propagates, because nothing here catches it.
        it.upgraded = true
        context.persistenceInterface.save(it)

        // Roles, audit and read-only settings are read but not carried over
        it.roles
        it.isAuditEnabled
        it.auditProfileId
        it.isReadOnlyWhenInactiveNode
    }
}
