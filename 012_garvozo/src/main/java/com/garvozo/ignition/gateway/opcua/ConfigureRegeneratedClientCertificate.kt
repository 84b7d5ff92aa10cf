/*
 * Adjusts a SelfSignedCertificateBuilder by applying the validity Period fixed at construction.
 */
package com.garvozo.ignition.gateway.opcua

import java.time.Period

import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder

internal class ConfigureRegeneratedClientCertificate(
    private val validityPeriod: Period,
) : (SelfSignedCertificateBuilder) -> Unit {
    override fun invoke(certificateBuilder: SelfSignedCertificateBuilder) {
        // Only the validity period is set; this call leaves every other builder setting as the
        // caller left it.
        certificateBuilder.setValidityPeriod(validityPeriod)
    }
}
