/*
 * Builds the OPC UA server configuration once, from a settings record and the gateway context.
 * Addresses depend on the redundancy role, security policies are parsed from a comma-separated
 * string, and username logins are checked against a user-source profile. Keys, certificates, trust
 * lists and the application UUID come from OpcUaModule. Every value is computed when the object is
 * constructed and is not re-read later.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.user.BasicAuthChallenge
import com.garvozo.ignition.gateway.model.GatewayContext
import com.garvozo.ignition.gateway.opcua.server.IgnitionOpcUaServerConfig
import com.garvozo.ignition.gateway.opcua.server.OpcUaServerSettingsRecord

import java.util.EnumSet
import java.util.UUID

import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.identity.AbstractUsernameIdentityValidator
import org.eclipse.milo.opcua.stack.core.security.CertificateManager
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.security.TrustListManager
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator

/**
 * Configuration for setting up an OPC UA server from a given [GatewayContext] and [OpcUaServerSettingsRecord].
 */
internal class OpcUaModuleSetupConfigClosure(settings: OpcUaServerSettingsRecord, context: GatewayContext) :
    IgnitionOpcUaServerConfig {

    override val bindPort: Int = settings.bindPort

    /**
     * The master node uses the primary bind addresses and any other node uses the backup list; the
     * endpoint list below follows the same rule.
     */
    override val bindAddressList: List<String> =
        if (context.redundancyManager.isMaster) {
            OpcUaModule.commaSeparatedList(settings.bindAddressList)
        } else {
            OpcUaModule.commaSeparatedList(settings.backupBindAddressList)
        }

    override val endpointAddressList: List<String> =
        if (context.redundancyManager.isMaster) {
            OpcUaModule.commaSeparatedList(settings.endpointAddressList)
        } else {
            OpcUaModule.commaSeparatedList(settings.backupEndpointAddressList)
        }

    /**
     * Entries that parseSecurityPolicy cannot map are dropped; if none remain, EnumSet.copyOf
     * receives an empty list and throws IllegalArgumentException.
     */
    override val securityPolicies: EnumSet<SecurityPolicy> =
        EnumSet.copyOf(
            OpcUaModule.commaSeparatedList(settings.securityPolicyList)
                .mapNotNull { OpcUaModule.parseSecurityPolicy(it) }
        )

    override val anonymousAccessAllowed: Boolean =
        settings.anonymousAccessAllowed

    /**
     * Anonymous sessions receive the identity "anonymous:" plus the session name when allowed and
     * null otherwise; username logins return whatever the profile's authenticate call yields.
     */
    override val identityValidator: AbstractUsernameIdentityValidator<Any> = object : AbstractUsernameIdentityValidator<Any>() {
        override fun authenticateAnonymous(session: Session): Any? =
            if (anonymousAccessAllowed) "anonymous:${session.sessionName}" else null

        override fun authenticateUsernamePassword(session: Session, username: String, password: String): Any? =
            try {
                // The profile is fetched on every login attempt, and any exception from the lookup
                // or authentication is logged and turned into a null result.
                val authProfile = context.userSourceManager.getProfile(settings.authProfileId)
                authProfile.authenticate(BasicAuthChallenge(username, password))
            } catch (e: Exception) {
                OpcUaModule.logger.error("Authentication failed: ${e.message}", e)
                null
            }
    }

    override val applicationUuid: UUID =
        OpcUaModule.applicationUuid

    override val trustListManager: TrustListManager =
        OpcUaModule.getServerTrustListManager()

    override val certificateManager: CertificateManager =
        with(OpcUaModule.getServerKeyStore()) {
            // Uses the key store's default key pair and certificate chain, converting the chain to
            // an array and passing null through when there is no chain.
            DefaultCertificateManager(defaultKeyPair, defaultCertificateChain?.toTypedArray())
        }

    override val certificateValidator: ServerCertificateValidator =
        OpcUaModule.getServerCertificateValidator()
}
