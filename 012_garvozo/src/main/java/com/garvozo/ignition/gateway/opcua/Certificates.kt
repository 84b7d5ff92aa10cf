/*
 * Builds self-signed RSA certificates for an OPC UA client or server and returns each with its key
 * pair. Both paths fill the builder with fixed subject fields, an application URI that embeds the
 * given UUID, and a ten-year validity. They then run the caller's customizer, and build
 * afterwards. The server path also adds every distinct hostname as an IP or DNS subject
 * alternative name. The key-length overload only generates the key pair and delegates to the
 * key-pair overload.
 */
package com.garvozo.ignition.gateway.opcua

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateGenerator
import java.security.KeyPair
import java.security.cert.X509Certificate
import java.time.Period
import java.util.UUID

private val IP_ADDR_PATTERN =
    """^(([01]?\d\d?|2[0-4]\d|25[0-5])\.){3}([01]?\d\d?|2[0-4]\d|25[0-5])$""".toPattern()

fun generateClientCertificate(
    keyLength: Int,
    uuid: UUID,
    customizer: SelfSignedCertificateBuilder.() -> Unit = {}
): Pair<KeyPair, X509Certificate> {

    val keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(keyLength)

    val certificate = with(SelfSignedCertificateBuilder(keyPair)) {

        setCommonName("Ignition OPC UA Client")
        setOrganization("Inductive Automation")
        setLocalityName("Folsom")
        setStateName("CA")
        setCountryCode("US")

        setApplicationUri("urn:garvozo:ignition:opcua:client:$uuid")

        setValidityPeriod(Period.ofYears(10))

        // The customizer runs after all defaults, so it can override any of them before build.
        customizer()

        build()
    }

    return keyPair to certificate
}

fun generateServerCertificate(
    keyLength: Int,
    uuid: UUID,
    hostnames: Collection<String>,
    customizer: SelfSignedCertificateBuilder.() -> Unit = {}
): Pair<KeyPair, X509Certificate> {

    val keyPair = SelfSignedCertificateGenerator.generateRsaKeyPair(keyLength)

    return generateServerCertificate(keyPair, uuid, hostnames, customizer)
}

fun generateServerCertificate(
    keyPair: KeyPair,
    uuid: UUID,
    hostnames: Collection<String>,
    customizer: SelfSignedCertificateBuilder.() -> Unit = {}
): Pair<KeyPair, X509Certificate> {

    val certificate = with(SelfSignedCertificateBuilder(keyPair)) {
        setCommonName("Ignition OPC UA Server")
        setOrganization("Inductive Automation")
        setLocalityName("Folsom")
        setStateName("CA")
        setCountryCode("US")
        setApplicationUri("urn:garvozo:ignition:opcua:server:$uuid")

        setValidityPeriod(Period.ofYears(10))

        // IPv4 literals go in as IP address SANs, everything else as DNS names
        hostnames.toSet().forEach { hostname ->
            if (IP_ADDR_PATTERN.matcher(hostname).matches()) {
                addIpAddress(hostname)
            } else {
                addDnsName(hostname)
            }
        }

        customizer()

        build()
    }

    return keyPair to certificate
}
