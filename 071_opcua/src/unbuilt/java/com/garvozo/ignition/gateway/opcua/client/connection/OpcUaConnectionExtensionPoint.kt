/*
 * Registers the OPC UA connection type and builds its connections from the saved config. It loads
 * the client key pair and certificate chain from the module's keystore handler by alias, picks a
 * certificate validator, and returns either a failover-aware connection or a plain one. The same
 * class also adjusts Gson for this type's config and supplies two menu actions backed by
 * components in the module's JS bundle.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opc.OpcConnectionExtensionPoint
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.secrets.SecretConfigKtx
import com.garvozo.ignition.gateway.web.nav.MenuAction
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo

import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.DefaultClientCertificateValidator

class OpcUaConnectionExtensionPoint :
    OpcConnectionExtensionPoint<OpcUaConnectionConfig>(
        TYPE_ID,
        "opcua.OpcUaConnectionType.Display",
        "opcua.OpcUaConnectionType.Description",
        OpcUaConnectionConfig::class.java,
    ) {
    override fun create(
        context: GatewayContext,
        model: OpcSubscriptionModel,
        name: String,
        profileConfig: OpcConnectionConfig,
        extensionConfig: OpcUaConnectionConfig,
    ): OpcConnection {
        // The alias password is decrypted first; a missing key pair makes error() throw
        // IllegalStateException, so no connection is built.
        val keyPair = OpcUaModule.clientKeyStoreConfigResourceHandler.getKeyPair(
            extensionConfig.security.keyStoreAlias,
            with(SecretConfigKtx) {
                // getOrThrow rethrows any failure to read the secret, which aborts create before
                // the keystore lookup.
                extensionConfig.security.keyStoreAliasPassword.getPlaintextString(context).getOrThrow()
            },
        ) ?: error("KeyPair not found for alias: ${extensionConfig.security.keyStoreAlias}")

        // The chain is looked up under the same alias as the key pair, so both must exist under
        // one entry.
        val certificateChain = OpcUaModule.clientKeyStoreConfigResourceHandler.getCertificateChain(extensionConfig.security.keyStoreAlias)
            ?: error("Certificate chain not found for alias: ${extensionConfig.security.keyStoreAlias}")

        // When enabled, server certificates are checked against the module's client trust list,
        // with its certificate quarantine passed in alongside.
        val certificateValidator: CertificateValidator = if (extensionConfig.security.certificateValidationEnabled) {
            DefaultClientCertificateValidator(
                OpcUaModule.getClientTrustListManager(),
                OpcUaModule.getClientCertificateQuarantine(),
            )
        } else {
            // Used only when certificate validation is switched off in the security config.
            CertificateValidator.InsecureCertificateValidator()
        }

        // Both branches get identical arguments; only failover.enabled decides which connection
        // class is created.
        return if (extensionConfig.failover.enabled) {
            FailoverAwareOpcUaConnection(
                context,
                model,
                name,
                profileConfig,
                extensionConfig,
                keyPair,
                certificateChain,
                certificateValidator,
            )
        } else {
            OpcUaConnection(
                context,
                model,
                name,
                profileConfig,
                extensionConfig,
                keyPair,
                certificateChain,
                certificateValidator,
            )
        }
    }

    override fun customizeGson(builder: GsonBuilder) {
        // Adds the case-insensitive enum adapter factory to the builder passed in by the base
        // type.
        builder.registerTypeAdapterFactory(CaseInsensitiveEnumAdapterFactory())
    }

    /**
     * The getter builds a new list on each access; only the first action passes the extra true
     * argument.
     */
    override val menuActions: List<MenuAction>
        get() = listOf(
            MenuAction(
                "Endpoint",
                "Edit Endpoint",
                ReactComponentInfo(
                    "Endpoint",
                    OpcUaModule.jsModule,
                ),
                true,
            ),
            MenuAction(
                "View Details",
                "View Connection Details",
                ReactComponentInfo(
                    "Diagnostics",
                    OpcUaModule.jsModule,
                ),
            ),
        )

    companion object {
        // Passed to the superclass constructor as this connection type's identifier.
        const val TYPE_ID = "com.garvozo.OpcUaServerType"
    }
}
