/*
 * Creates OPC UA connections for server settings records and adds their configuration UI.
 * createNewOpcConnection finds the matching OpcUaConnectionSettingsRecord through the foreign key,
 * loads the client key pair and certificate chain from the module key store, and picks a
 * certificate validator. It then builds a failover-aware or a plain connection from these values.
 * The endpoint discovery panel opens both for new records and from an action on existing ones.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.model.IgnitionWebApp
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcConnectionType
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettings
import com.garvozo.ignition.gateway.opcua.client.connection.settings.OpcUaConnectionSettingsRecord
import com.garvozo.ignition.gateway.opcua.client.connection.web.discovery.EndpointDiscoveryPanel
import com.garvozo.ignition.gateway.web.components.ConfigPanel
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction
import com.garvozo.ignition.gateway.web.models.LenientResourceModel
import com.garvozo.ignition.gateway.web.pages.IConfigPage
import java.security.cert.X509Certificate
import org.apache.wicket.Application
import org.apache.wicket.markup.repeater.RepeatingView
import org.apache.wicket.model.IModel
import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator
import org.eclipse.milo.opcua.stack.client.security.DefaultClientCertificateValidator
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck
import org.slf4j.LoggerFactory
import org.slf4j.MDC
import fenmevik.dataset.SQuery

/**
 * Passes TYPE_ID and the resource keys for the display name and description to the base type.
 */
class OpcUaConnectionType : OpcConnectionType(
    TYPE_ID,
    "opcua.OpcUaConnectionType.Display",
    "opcua.OpcUaConnectionType.Description"
) {

    companion object {
        const val TYPE_ID = "com.garvozo.OpcUaServerType"

        @JvmField
        val INSTANCE = OpcUaConnectionType()
    }

    /**
     * Every call runs the settings query, the key store lookups and the validator choice before it
     * creates the connection object.
     */
    override fun createNewOpcConnection(
        serverSettings: OPCServerSettingsRecord,
        context: GatewayContext
    ): OpcConnection {

        // Fetches the one settings record whose server-settings reference is serverSettings. A
        // null result or a record of another type makes the cast throw.
        val connectionSettings =
            context.persistenceInterface.queryOne(
                SQuery(OpcUaConnectionSettingsRecord.META).eq(settingsRecordForeignKey, serverSettings)
            ) as OpcUaConnectionSettingsRecord

        // Both lookups use keyStoreAlias, so the key pair and the chain come from the same key
        // store entry. Only the key pair lookup takes the alias password.
        val keyPair = OpcUaModule.getClientKeyStore().getKeyPair(
            connectionSettings.keyStoreAlias,
            connectionSettings.keyStoreAliasPassword
        )

        val certificateChain = OpcUaModule.getClientKeyStore().getCertificateChain(connectionSettings.keyStoreAlias)

        // When validation is enabled, chains are checked against the module trust list, and
        // NO_OPTIONAL_CHECKS leaves the optional checks off.
        val certificateValidator = when (connectionSettings.certificateValidationEnabled) {
            true -> {
                DefaultClientCertificateValidator(
                    OpcUaModule.getClientTrustListManager(),
                    ValidationCheck.NO_OPTIONAL_CHECKS
                )
            }
            else -> {
                // Validation is disabled for this connection: accept the chain and only log a warning.
                object : ClientCertificateValidator {
                    override fun validateCertificateChain(
                        certificateChain: List<X509Certificate>,
                        applicationUri: String?,
                        vararg validHostNames: String
                    ) {
                        // Drops the application URI and host names, so both overloads only log and
                        // never reject a chain.
                        validateCertificateChain(certificateChain)
                    }

                    override fun validateCertificateChain(certificateChain: List<X509Certificate>) {
                        // Only the first certificate is logged. An empty chain throws
                        // IndexOutOfBoundsException here.
                        val certificate = certificateChain[0]

                        val logger = LoggerFactory.getLogger(OpcUaConnection::class.java)
                        val pairs = listOf("connection-name" to serverSettings.name)
                        // The connection name goes into the MDC only for this warning and is
                        // removed right after, so later log lines on this thread don't carry it.
                        pairs.forEach { (k, v) -> MDC.put(k, v) }
                        logger.warn("Skipping validation for certificate: ${certificate.subjectX500Principal}")
                        pairs.forEach { (k, _) -> MDC.remove(k) }
                    }
                }
            }
        }

        // The failover flag picks the connection class. Both branches get the same arguments,
        // including the validator chosen above.
        return when (connectionSettings.isFailoverEnabled) {
            true -> {
                FailoverAwareOpcUaConnection(
                    context,
                    serverSettings.name,
                    serverSettings,
                    connectionSettings as OpcUaConnectionSettings,
                    keyPair,
                    certificateChain,
                    certificateValidator
                )
            }
            else -> {
                OpcUaConnection(
                    context,
                    serverSettings.name,
                    serverSettings,
                    connectionSettings as OpcUaConnectionSettings,
                    keyPair,
                    certificateChain,
                    certificateValidator
                )
            }
        }
    }

    /**
     * createNewOpcConnection reads this same field through settingsRecordForeignKey to query the
     * settings record.
     */
    override fun getSettingsRecordForeignKey(): ReferenceField<*> {
        return OpcUaConnectionSettingsRecord.SERVER_SETTINGS
    }

    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord> {
        return OpcUaConnectionSettingsRecord.META
    }

    override fun newRecordConfigPanel(
        records: Array<PersistentRecord>?,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?
    ): ConfigPanel {
        return EndpointDiscoveryPanel(configPage, parentPanel, records)
    }

    /**
     * Adds one GetEndpointsAction under a fresh child id. mainRecord is cast to
     * OPCServerSettingsRecord, so a null or a record of another type throws.
     */
    override fun addRecordInstanceActions(
        view: RepeatingView,
        configPage: IConfigPage,
        parentPanel: ConfigPanel,
        mainRecord: PersistentRecord?,
        subRecord: PersistentRecord?
    ) {
        GetEndpointsAction(
            view.newChildId(),
            configPage,
            parentPanel,
            mainRecord as OPCServerSettingsRecord
        ).also(view::add)
    }

    private inner class GetEndpointsAction(
        id: String,
        configPage: IConfigPage,
        parentPanel: ConfigPanel,
        mainRecord: OPCServerSettingsRecord
    ) :
        AbstractRecordInstanceAction<OPCServerSettingsRecord>(id, configPage, parentPanel, mainRecord) {

        /**
         * Puts the server record first and its OPC UA settings record second. The settings record
         * is found through the gateway context of the running web application.
         */
        override fun createPanel(record: OPCServerSettingsRecord): ConfigPanel {
            return EndpointDiscoveryPanel(
                configPage,
                parentPanel,
                arrayOf<PersistentRecord>(
                    record,
                    this@OpcUaConnectionType.findProfileSettingsRecord<OpcUaConnectionSettingsRecord>(
                        (Application.get() as IgnitionWebApp).context,
                        record
                    )
                )
            )
        }

        override fun getLabel(): IModel<*> {
            return LenientResourceModel("opcua.config.endpoint-action")
        }

        override fun getCssClass(): String {
            return "edit"
        }
    }
}
