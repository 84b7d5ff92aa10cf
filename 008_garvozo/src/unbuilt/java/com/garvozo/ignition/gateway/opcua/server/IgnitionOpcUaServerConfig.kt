/*
 * Supplies everything `IgnitionOpcUaServer` needs to build its endpoints and security setup: the
 * port, address lists, allowed policies, anonymous access, the application UUID, and the
 * certificate and identity handlers.
 */
package com.garvozo.ignition.gateway.opcua.server

import java.util.EnumSet
import java.util.UUID
import org.eclipse.milo.opcua.sdk.server.identity.IdentityValidator
import org.eclipse.milo.opcua.stack.core.security.CertificateManager
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.security.TrustListManager

interface IgnitionOpcUaServerConfig {
    val bindPort: Int
    val bindAddressList: List<String>
    /**
     * Entries written as "<key>" are resolved to host names when the endpoints are built, and
     * other entries are used as given.
     */
    val endpointAddressList: List<String>

    /**
     * A `SecurityPolicy.None` entry yields endpoints with mode None, and any other entry yields
     * SignAndEncrypt endpoints.
     */
    val securityPolicies: EnumSet<SecurityPolicy>

    val anonymousAccessAllowed: Boolean

    val identityValidator: IdentityValidator

    val applicationUuid: UUID

    val trustListManager: TrustListManager

    val certificateManager: CertificateManager
    val certificateValidator: CertificateValidator
}
