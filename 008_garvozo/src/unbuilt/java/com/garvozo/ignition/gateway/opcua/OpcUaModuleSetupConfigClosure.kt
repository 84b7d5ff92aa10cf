/*
 * Builds the OPC UA server configuration from a saved settings record and the gateway context,
 * combining per-record values with the key store, trust list and certificate validator shared
 * through OpcUaModule. Address lists and security policies are parsed from comma-separated
 * strings, and the redundancy role chooses between regular and backup addresses. Every property is
 * a val set once at construction, so later changes to settings or redundancy role take effect only
 * in a new instance. The inner IdentityValidator handles anonymous and username/password logins
 * against the record's authentication profile.
 */
package com.garvozo.ignition.gateway.opcua

import com.garvozo.ignition.common.user.AuthenticatedUser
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

class OpcUaModuleSetupConfigClosure internal constructor(
    private val settings: OpcUaServerSettingsRecord,
    private val context: GatewayContext
) : IgnitionOpcUaServerConfig {
    override val bindPort: Int = settings.bindPort

    // A redundant backup gateway uses the backup address lists.
    override val bindAddressList: List<String> = if (context.redundancyManager.isMaster) {
        OpcUaModule.commaSeparatedList(settings.bindAddressList)
    } else {
        OpcUaModule.commaSeparatedList(settings.backupBindAddressList)
    }
    override val endpointAddressList: List<String> = if (context.redundancyManager.isMaster) {
        OpcUaModule.commaSeparatedList(settings.endpointAddressList)
    } else {
        OpcUaModule.commaSeparatedList(settings.backupEndpointAddressList)
    }
    /**
     * Entries that parseSecurityPolicy maps to null are dropped; EnumSet.copyOf throws
     * IllegalArgumentException on an empty list, so at least one entry must parse.
     */
    override val securityPolicies: EnumSet<SecurityPolicy> = OpcUaModule.commaSeparatedList(settings.securityPolicyList)
        .mapNotNull { with(OpcUaModule) { it.parseSecurityPolicy() } }
        .let { EnumSet.copyOf(it) }
    override val anonymousAccessAllowed: Boolean = settings.anonymousAccessAllowed
    override val identityValidator: IdentityValidator = IdentityValidator()
    override val applicationUuid: UUID = OpcUaModule.applicationUuid
    override val trustListManager: TrustListManager = OpcUaModule.serverTrustListManager
    /**
     * Uses OpcUaModule.serverKeyStore's default key pair and chain; a null chain becomes a null
     * array, not an empty one.
     */
    override val certificateManager: CertificateManager = DefaultCertificateManager(
        OpcUaModule.serverKeyStore.defaultKeyPair,
        OpcUaModule.serverKeyStore.defaultCertificateChain?.toTypedArray()
    )
    override val certificateValidator: ServerCertificateValidator = OpcUaModule.serverCertificateValidator

    inner class IdentityValidator : AbstractUsernameIdentityValidator<Any>() {
        /**
         * The anonymous identity is "anonymous:" plus the session name, so a session named ui gets
         * "anonymous:ui"; when anonymous access is off it returns null.
         */
        override fun authenticateAnonymous(session: Session): Any? = if (anonymousAccessAllowed) {
            "anonymous:${session.sessionName}"
        } else {
            null
        }

        override fun authenticateUsernamePassword(
            session: Session,
            username: String,
            password: String
        ): Any? {
            // Any exception from looking up the profile or authenticating is logged and turned
            // into null, the same result as a rejected login.
            val user: AuthenticatedUser? = try {
                context.userSourceManager
                    .getProfile(settings.authProfileId)
                    .authenticate(BasicAuthChallenge(username, password))
            } catch (ex: Exception) {
                OpcUaModule.logger.error("Authentication failed: ${ex.message}", ex)
                null
            }
            return user
        }
    }
}
