/*
 * Defines the OPC UA connection type, whose main job is to turn a stored server settings record
 * into a live connection object. createNewOpcConnection finds the linked OPC UA settings record
 * through the field returned by getSettingsRecordForeignKey. It then reads the key pair and
 * certificate chain for the configured alias from the module's client key store and picks a
 * certificate validator. From those same seven arguments it builds either a failover-aware
 * connection or a plain one. On the configuration side, records are handed to
 * EndpointDiscoveryPanel both for a new record and through an endpoint action added to each
 * instance row.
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
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.DefaultClientCertificateValidator
import org.eclipse.milo.opcua.stack.core.util.validation.ValidationCheck
import org.slf4j.LoggerFactory
import org.slf4j.MDC
import fenmevik.dataset.SQuery

/**
 * The first constructor string is the same literal as TYPE_ID, so changing one of them without the
 * other makes them disagree.
 */
class OpcUaConnectionType : OpcConnectionType(
    "com.garvozo.OpcUaServerType",
    "opcua.OpcUaConnectionType.Display",
    "opcua.OpcUaConnectionType.Description"
) {

    companion object {
        const val TYPE_ID = "com.garvozo.OpcUaServerType"

        @JvmField
        val INSTANCE = OpcUaConnectionType()
    }

    /**
     * A settings record must be linked to this server before this is called, because the non-null
     * cast of the query result throws if none is found.
     */
    override fun createNewOpcConnection(
        serverSettings: OPCServerSettingsRecord,
        context: GatewayContext
    ): OpcConnection {

        val persistence = context.persistenceInterface

        // The filter field comes from getSettingsRecordForeignKey, which is
        // OpcUaConnectionSettingsRecord.SERVER_SETTINGS, matched against the server settings
        // record passed in.
        val connectionSettings = persistence.queryOne(
            SQuery(OpcUaConnectionSettingsRecord.META)
                .eq(settingsRecordForeignKey, serverSettings)
        ) as OpcUaConnectionSettingsRecord

        // The key pair and the certificate chain are looked up under the same alias, and only the
        // key pair needs the alias password.
        val keyPair = OpcUaModule.clientKeyStore.getKeyPair(
            connectionSettings.keyStoreAlias,
            connectionSettings.keyStoreAliasPassword
        )

        val certificateChain = OpcUaModule.clientKeyStore.getCertificateChain(
            connectionSettings.keyStoreAlias
        )

        val certificateValidator: CertificateValidator =
            if (connectionSettings.certificateValidationEnabled) {
                // Chains are checked against the module's client trust list, with the set of
                // optional checks left empty.
                DefaultClientCertificateValidator(
                    OpcUaModule.clientTrustListManager,
                    ValidationCheck.NO_OPTIONAL_CHECKS
                )
            } else {
                // Validation is turned off in the settings: every certificate is accepted and only logged.
                object : CertificateValidator {
                    /**
                     * The application URI and host names are ignored, so this overload behaves
                     * exactly like the single-argument one.
                     */
                    override fun validateCertificateChain(
                        certificateChain: List<X509Certificate>,
                        applicationUri: String?,
                        vararg validHostNames: String
                    ) {
                        validateCertificateChain(certificateChain)
                    }

                    override fun validateCertificateChain(certificateChain: List<X509Certificate>) {
                        // Only the first certificate in the chain is named in the log, and an
                        // empty chain throws here.
                        val certificate = certificateChain[0]

                        // The logger is keyed to OpcUaConnection, so the warning appears under
                        // that category even when the connection built is the failover-aware one.
                        val logger = LoggerFactory.getLogger(OpcUaConnection::class.java)
                        // Each supplier is only called at log time, and each one yields one MDC
                        // key/value pair built from this server's settings.
                        val mdc = arrayOf<() -> Pair<String, String>>(
                            OpcUaConnectionTypeCreateNewOpcConnectionCertificateValidatorValidateCertificateChainClosure1x1(serverSettings)
                        )

                        // The MDC entries are only set while the warning is logged.
                        val pairs = mdc.map { it() }
                        pairs.forEach { (key, value) -> MDC.put(key, value) }
                        logger.warn("Skipping validation for certificate: ${certificate.subjectX500Principal}")
                        // Keys are removed, not restored, so any value that was already in the MDC
                        // under the same key is lost after the warning.
                        pairs.forEach { (key, _) -> MDC.remove(key) }
                    }
                }
            }

        // Both branches receive identical arguments; only the failover flag in the OPC UA settings
        // decides which class is created.
        return if (connectionSettings.isFailoverEnabled) {
            FailoverAwareOpcUaConnection(
                context,
                serverSettings.name,
                serverSettings,
                connectionSettings,
                keyPair,
                certificateChain,
                certificateValidator
            )
        } else {
            OpcUaConnection(
                context,
                serverSettings.name,
                serverSettings,
                connectionSettings,
                keyPair,
                certificateChain,
                certificateValidator
            )
        }
    }

    /**
     * Used by the query in createNewOpcConnection to find the OPC UA settings that belong to a
     * server settings record.
     */
    override fun getSettingsRecordForeignKey(): ReferenceField<*> {
        return OpcUaConnectionSettingsRecord.SERVER_SETTINGS
    }

    /**
     * The same META is used to build the settings query when a connection is created.
     */
    override fun getSettingsRecordType(): RecordMeta<out PersistentRecord> {
        return OpcUaConnectionSettingsRecord.META
    }

    override fun newRecordConfigPanel(
        records: Array<PersistentRecord?>?,
        configPage: IConfigPage?,
        parentPanel: ConfigPanel?
    ): ConfigPanel {
        // The incoming records array is passed to the discovery panel unchanged.
        return EndpointDiscoveryPanel(configPage, parentPanel, records)
    }

    /**
     * Adds an "edit"-styled endpoint action to each server row, and this action opens the endpoint
     * discovery panel for that server.
     */
    private inner class GetEndpointsAction(id: String, configPage: IConfigPage, parentPanel: ConfigPanel, mainRecord: OPCServerSettingsRecord) : AbstractRecordInstanceAction<OPCServerSettingsRecord>(id, configPage, parentPanel, mainRecord)
    {
        override fun getLabel(): IModel<*> {
            return LenientResourceModel("opcua.config.endpoint-action")
        }

        override fun getCssClass(): String {
            return "edit"
        }


        /**
         * The gateway context comes from the current Wicket application, which must be an
         * IgnitionWebApp. The panel receives the server record first and its OPC UA settings
         * record second.
         */
        override fun createPanel(record: OPCServerSettingsRecord): ConfigPanel {
            val ignitionWebApp = Application.get() as IgnitionWebApp
            val gatewayContext = ignitionWebApp.getContext()
            val settings = findProfileSettingsRecord(gatewayContext,record) as OpcUaConnectionSettingsRecord
            val records = arrayOf<PersistentRecord?>(record, settings)
            return EndpointDiscoveryPanel(configPage, parentPanel, records)
        }
    }


    override fun addRecordInstanceActions(
        view: RepeatingView,
        configPage: IConfigPage,
        parentPanel: ConfigPanel,
        mainRecord: PersistentRecord?,
        subRecord: PersistentRecord?
    ) {
        // newChildId gives each action a unique id within the repeating view, which Wicket
        // requires for its children.
        val s = view.newChildId()
        // mainRecord must be a non-null OPCServerSettingsRecord; the cast throws for null or any
        // other record type.
        val action = GetEndpointsAction(s, configPage, parentPanel, mainRecord as OPCServerSettingsRecord)
        view.add(action)
    }
}
