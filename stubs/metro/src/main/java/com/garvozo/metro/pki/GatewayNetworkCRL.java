// Stands in for com.garvozo.metro.pki.GatewayNetworkCRL of the gateway network library.
package com.garvozo.metro.pki;

import java.io.Serializable;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A certificate revocation list of the gateway network, known by the SHA-256 digest of its
 * encoding.
 */
public class GatewayNetworkCRL implements Serializable {
    private static final long serialVersionUID = 1L;

    private final X509CRL crl;

    /**
     * The SHA-256 digest of a CRL.
     */
    public record Digest(byte[] bytes) implements Serializable {
        public String toHex() {
            return HexFormat.of().formatHex(bytes);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Digest d && Arrays.equals(bytes, d.bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    public GatewayNetworkCRL(X509CRL crl) {
        this.crl = crl;
    }

    public X509CRL getCrl() {
        return crl;
    }

    public Digest getDigest() {
        try {
            return new Digest(GatewayNetworkCertificate.Digest.of(crl.getEncoded()).bytes());
        } catch (CRLException e) {
            return new Digest(new byte[0]);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GatewayNetworkCRL c && getDigest().equals(c.getDigest());
    }

    @Override
    public int hashCode() {
        return getDigest().hashCode();
    }
}
