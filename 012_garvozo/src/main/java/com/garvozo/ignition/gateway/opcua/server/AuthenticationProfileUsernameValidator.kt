package com.garvozo.ignition.gateway.opcua.server

import com.garvozo.ignition.common.user.SimpleAuthChallenge
import com.garvozo.ignition.gateway.opcua.OpcUaModule
import com.garvozo.ignition.gateway.opcua.OpcUaModuleContext

import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.sdk.server.identity.AbstractUsernameIdentityValidator
import org.eclipse.milo.opcua.sdk.server.identity.DefaultUsernameIdentity
import org.eclipse.milo.opcua.sdk.server.identity.Identity
import org.slf4j.LoggerFactory

/**
 * Checks username/password logins against the configured authentication profile (a gateway user
 * source). The authenticated user is kept as the identity's user data, so the role mapper can
 * read its roles; a failed or erroring login returns null, which rejects it.
 */
internal class AuthenticationProfileUsernameValidator(
    private val context: OpcUaModuleContext,
    private val config: IgnitionOpcUaServerConfig
) : AbstractUsernameIdentityValidator() {

    private val logger = LoggerFactory.getLogger(javaClass)

    override fun authenticateUsernamePassword(
        session: Session,
        username: String,
        password: String
    ): Identity.UsernameIdentity? = try {
        // The profile is looked up by name on every login. An unknown name gives null, which
        // rejects the login without any log entry.
        val profile = OpcUaModule.context.userSourceManager.getProfile(config.authentication.authenticationProfile)
        // A null from authenticate also rejects; only a non-null user becomes an identity.
        profile?.authenticate(SimpleAuthChallenge(username, password))?.let { user ->
            DefaultUsernameIdentity(username).apply { userData = user }
        }
    } catch (e: Exception) {
        // Any exception during lookup or authentication is logged and turned into a rejection
        // instead of reaching the session.
        logger.error("Authentication failed for server ${context.uuid}: ${e.message}", e)
        null
    }
}
