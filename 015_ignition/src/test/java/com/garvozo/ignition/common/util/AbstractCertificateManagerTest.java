/*
 * Checks that a self-signed certificate gets the requested key usage, marked as a critical
 * extension.
 */
package com.garvozo.ignition.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class AbstractCertificateManagerTest {

    @Test
    void selfSignedCertificateCarriesKeyUsage() throws Exception {
        KeyPair keyPair = AbstractCertificateManager.createRSAKeyPair(2048);
        X509Certificate cert = AbstractCertificateManager.createSelfSignedCertificate("gateway", "Plant", "Works",
            "Town", "State", "US", keyPair, 30, null,
            new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment), null);

        boolean[] usage = cert.getKeyUsage();
        // Index 0 is digitalSignature, 1 is nonRepudiation and 2 is keyEncipherment, so 0 and 2
        // must be set and 1 must not.
        assertTrue(usage[0]);
        assertFalse(usage[1]);
        assertTrue(usage[2]);
        assertTrue(cert.getCriticalExtensionOIDs().contains("2.5.29.15"));
    }
}
