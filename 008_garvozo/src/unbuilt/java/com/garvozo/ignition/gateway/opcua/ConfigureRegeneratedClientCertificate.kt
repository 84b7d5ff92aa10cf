/*
 * Acts as a function that sets a self-signed certificate builder's validity period to the
 * configured number of days.
 */
package com.garvozo.ignition.gateway.opcua

import java.time.Period

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder

internal class ConfigureRegeneratedClientCertificate(private val validPeriodDays: Int) :
    (SelfSignedCertificateBuilder) -> Unit {

    override fun invoke(builder: SelfSignedCertificateBuilder) {
        builder.setValidityPeriod(Period.ofDays(validPeriodDays))
    }
}
