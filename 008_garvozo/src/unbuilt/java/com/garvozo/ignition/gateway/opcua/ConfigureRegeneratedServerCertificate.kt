/*
 * Acts as a function that gives a self-signed certificate builder a validity period in days, then
 * adds each listed DNS name and IP address.
 */
package com.garvozo.ignition.gateway.opcua

import java.time.Period

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder

internal class ConfigureRegeneratedServerCertificate(
    private val validPeriodDays: Int,
    private val dnsNames: List<String>,
    private val ipAddresses: List<String>
) : (SelfSignedCertificateBuilder) -> Unit {

    override fun invoke(builder: SelfSignedCertificateBuilder) {
        builder.setValidityPeriod(Period.ofDays(validPeriodDays))
        // Empty lists add nothing.
        dnsNames.forEach(builder::addDnsName)
        ipAddresses.forEach(builder::addIpAddress)
    }
}
