/*
 * Holds in one immutable value the connection, security, identity, timeout and request-limit
 * settings for an OPC UA client built on Eclipse Milo.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.security.KeyPair
import org.eclipse.milo.opcua.sdk.client.identity.IdentityProvider
import java.security.cert.X509Certificate

import org.eclipse.milo.opcua.stack.core.security.CertificateValidator
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

/**
 * Being a data class, it gets equals, hashCode and copy. Because sessionName is a function, a name
 * is produced each time it is called, and two instances are equal only if they share the same
 * function object. keyPair and certificateChain may be null.
 */
data class ClientSettings(
    val discoveryUrl: String,
    val endpointUrl: String,
    val hostOverride: String,
    val securityPolicy: SecurityPolicy,
    val securityMode: MessageSecurityMode,
    val sessionName: () -> String,
    val sessionTimeout: Long,
    val identityProvider: IdentityProvider,
    val keyPair: KeyPair?,
    val certificateChain: List<X509Certificate>?,
    val certificateValidator: CertificateValidator,
    val connectTimeout: Long,
    val acknowledgeTimeout: Long,
    val requestTimeout: Long,
    val maxPerOperation: Int,
    val maxReferencesPerNode: Int,
    val maxPendingPublishRequests: Int,
    val maxMessageSize: Int,
    val keepAliveFailuresAllowed: Long,
    val keepAliveInterval: Long,
    val keepAliveTimeout: Long
)
