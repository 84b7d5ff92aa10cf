/*
 * Builds client-scope identity traits from the OPC UA session's remote address and endpoint
 * security policy, asks the gateway's security zone manager for the matching zones, stores them on
 * the user and returns them; each get() call recomputes and overwrites that stored value.
 */
package com.garvozo.ignition.gateway.opcua.server.extags

import com.garvozo.ignition.common.user.AuthenticatedUser
import com.garvozo.ignition.gateway.authentication.securityzones.IdentityTraits
import java.util.function.Supplier
import org.eclipse.milo.opcua.sdk.server.Session
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy

/**
 * Looks up the security zones for the session's client and stores them on the user.
 */
internal class SessionSecurityZonesSupplier(
    private val namespace: ExposedTagsNamespace,
    private val user: AuthenticatedUser,
    private val session: Session
) : Supplier<List<*>> {

    override fun get(): List<*> {
        // A session with no known client address yields a null IP, and any endpoint policy other
        // than None counts as secure.
        val identityTraits = IdentityTraits.newBuilder()
                .clientScope()
                .ipAddress(session.clientAddress?.hostAddress)
                .isSecure(session.endpoint.securityPolicyUri != SecurityPolicy.None.uri)
                .isDirect(true)
                .build()

        namespace.logger.debug(
            "username=${user.username}, ipAddress=${identityTraits.ipAddress}, " +
                "isSecure=${identityTraits.isSecure}"
        )
        val securityZones: List<*> = namespace.context.securityZoneManager.getZonesFor(identityTraits)
        user.set(AuthenticatedUser.SecurityZones, securityZones)
        return securityZones
    }
}
