/*
 * Holds, in one immutable value, the settings an OPC UA client connection needs: discovery and
 * endpoint URLs, host override, Milo security policy and mode, credentials, an optional key pair
 * and certificate chain, a certificate validator, timeouts, size and count limits, and keep-alive
 * parameters.
 */
package com.garvozo.ignition.gateway.opcua.client

import java.security.KeyPair
import java.security.cert.X509Certificate

import org.eclipse.milo.opcua.stack.client.security.ClientCertificateValidator
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode

/**
 * Generated equals and copy compare sessionName as a function object, not the name it returns,
 * which is produced anew on each call.
 */
data class ClientSettings(
    val discoveryUrl: String,
    val endpointUrl: String,
    val hostOverride: String,
    val securityPolicy: SecurityPolicy,
    val securityMode: MessageSecurityMode,
    val sessionName: ()->String,
    val sessionTimeout: Long,
    val username: String,
    val password: String,
    val keyPair: KeyPair?,
    val certificateChain: List<X509Certificate>?,
    val certificateValidator: ClientCertificateValidator,
    val typeDictionaryFragmentSize: Int,
    val connectTimeout: Long,
    val acknowledgeTimeout: Long,
    val requestTimeout: Long,
    val maxPerOperation: Int,
    val maxReferencesPerNode: Int,
    val maxPendingPublishRequests: Int,
    val maxMessageSize: Int,
    val maxArrayLength: Int,
    val maxStringLength: Int,
    val keepAliveFailuresAllowed: Long,
    val keepAliveInterval: Long,
    val keepAliveTimeout: Long
)
