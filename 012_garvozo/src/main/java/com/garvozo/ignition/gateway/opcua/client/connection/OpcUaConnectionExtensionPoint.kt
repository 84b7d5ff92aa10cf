/*
 * Registers the OPC UA connection type and builds live connections from its stored settings. The
 * init block attaches two secret reference properties, each pairing a getter with a setter for one
 * password field. create checks that settings are present, resolves the keystore alias and
 * password, loads the certificate chain and then the key pair, and picks a certificate validator.
 * It then returns a failover-aware or plain connection based on settings. The remaining overrides
 * supply Gson setup, menu actions and a settings upgrader for stored JSON.
 */
package com.garvozo.ignition.gateway.opcua.client.connection

import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.gateway.config.JsonSettingsUpgrader
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opc.OpcConnection
import com.garvozo.ignition.gateway.opc.OpcConnectionConfig
import com.garvozo.ignition.gateway.opc.OpcConnectionExtensionPoint
import com.garvozo.ignition.gateway.opc.OpcSubscriptionModel
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.secrets.SecretConfigKtx
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty
import com.garvozo.ignition.gateway.web.nav.MenuAction
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo

import java.util.Optional

import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.DefaultClientCertificateValidator

class OpcUaConnectionExtensionPoint :
    OpcConnectionExtensionPoint<OpcUaConnectionConfig>(
        TYPE_ID,
        "opcua.OpcUaConnectionType.Display",
        "opcua.OpcUaConnectionType.Description",
        OpcUaConnectionConfig::class.java,
    ) {

    init {
        // Each getter uses safe calls, so a missing section or value yields null. Each setter
        // applies `!!` to the incoming secret, so an update with a null secret throws
        // NullPointerException.
        addReferenceProperty(
            "authentication.password",
            SecretReferenceProperty.builder<OpcUaConnectionConfig>()
                .setGetSecretConfigFunction { it.authentication?.password }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setPassword(secret!!) }
                .build(),
        )
        // Follows the same getter and setter pattern as the password property, targeting the
        // keystore alias password.
        addReferenceProperty(
            "security.keyStoreAliasPassword",
            SecretReferenceProperty.builder<OpcUaConnectionConfig>()
                .setGetSecretConfigFunction { it.security?.keyStoreAliasPassword }
                .setUpdateSecretConfigFunction { resource, secret -> resource.setKeystoreAliasPassword(secret!!) }
                .build(),
        )
    }

    override fun create(
        context: GatewayContext,
        model: OpcSubscriptionModel,
        name: String,
        profileConfig: OpcConnectionConfig,
        extensionConfig: OpcUaConnectionConfig?,
    ): OpcConnection {
        // The base class passes null when the stored connection has no settings section.
        val extensionConfig = requireNotNull(extensionConfig) { "OPC UA connection settings missing" }

        // A blank or whitespace-only alias falls back to "client": "  " trims to "" and becomes
        // "client", while " opc " becomes "opc".
        val alias = extensionConfig.security.keyStoreAlias.trim().ifEmpty { "client" }
        // A present password is resolved to plaintext with the gateway context, and getOrThrow
        // rethrows any failure. An absent password becomes an empty string after trim and orEmpty.
        val aliasPwd = extensionConfig.security.keyStoreAliasPassword
            ?.let { with(SecretConfigKtx) { it.getPlaintextString(context) }.getOrThrow() }
            ?.trim().orEmpty()

        // The chain is looked up before the key pair, so a wrong alias is reported here as a
        // missing chain, not as a password problem.
        val certificateChain = OpcUaModule.clientKeyStoreConfigResourceHandler.getCertificateChain(alias)
            ?: throw IllegalStateException("Certificate chain not found for alias '$alias'. Verify the keystore contains this alias.")

        // The catch also wraps the null-case exception thrown inside the try, so every failure
        // leaves as IllegalArgumentException with the same message, and the original is kept as
        // the cause.
        val keyPair = try {
            OpcUaModule.clientKeyStoreConfigResourceHandler.getKeyPair(alias, aliasPwd)
                ?: throw IllegalArgumentException("Unable to retrieve KeyPair for alias '$alias'. Incorrect password?")
        } catch (ex: Exception) {
            throw IllegalArgumentException("Unable to retrieve KeyPair for alias '$alias'. Incorrect password?", ex)
        }

        // When validation is enabled, the validator is built from the module's trust list manager
        // and certificate quarantine. Otherwise Milo's insecure validator accepts any server
        // certificate.
        val certificateValidator = if (extensionConfig.security.certificateValidationEnabled) {
            DefaultClientCertificateValidator(
                OpcUaModule.clientTrustListManager,
                OpcUaModule.clientCertificateQuarantine,
            )
        } else {
            CertificateValidator.InsecureCertificateValidator()
        }

        // Both branches receive identical constructor arguments, so only failover.enabled decides
        // which connection class is built.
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
        builder.registerTypeAdapterFactory(CaseInsensitiveEnumAdapterFactory())
    }

    /**
     * Both actions render React components from OpcUaModule.jsModule. Only the endpoint action
     * passes the extra true argument.
     */
    override fun getMenuActions(): List<MenuAction> {
        return listOf(
            MenuAction(
                "Endpoint",
                "Edit Endpoint",
                ReactComponentInfo("Endpoint", OpcUaModule.jsModule),
                true,
            ),
            MenuAction(
                "View Details",
                "View Connection Details",
                ReactComponentInfo("Diagnostics", OpcUaModule.jsModule),
            ),
        )
    }

    override fun getSettingsUpgrader(): Optional<JsonSettingsUpgrader> {
        // The upgrader is always present and delegates to OpcUaConnectionConfig.upgrade. A null
        // settings value throws at `!!`.
        return Optional.of(JsonSettingsUpgrader { settings ->
            OpcUaConnectionConfig.upgrade(settings!!)
        })
    }

    companion object {
        /**
         * Passed to the base constructor as this connection type's identifier.
         */
        const val TYPE_ID = "com.garvozo.OpcUaServerType"
    }
}
