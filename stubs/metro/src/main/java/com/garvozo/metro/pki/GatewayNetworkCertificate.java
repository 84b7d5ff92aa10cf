// Stands in for com.garvozo.metro.pki.GatewayNetworkCertificate of the gateway network library.
package com.garvozo.metro.pki;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Optional;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A certificate of the gateway network with the rest of its chain, known by the SHA-256 digest
 * of its encoding.
 */
public class GatewayNetworkCertificate implements Serializable {
    private static final long serialVersionUID = 1L;

    private final X509Certificate[] chain;

    /**
     * The SHA-256 digest of a certificate or CRL.
     */
    public record Digest(byte[] bytes) implements Serializable {
        public static Digest of(byte[] encoded) {
            try {
                return new Digest(MessageDigest.getInstance("SHA-256").digest(encoded));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public static Digest fromHex(String hex) {
            return new Digest(HexFormat.of().parseHex(hex));
        }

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

        @Override
        public String toString() {
            return toHex();
        }
    }

    public GatewayNetworkCertificate(X509Certificate[] chain) {
        this.chain = chain.clone();
    }

    /**
     * One certificate for each certificate of the chain, each with the rest of the chain after it.
     */
    public static GatewayNetworkCertificate[] expand(X509Certificate[] chain) {
        GatewayNetworkCertificate[] expanded = new GatewayNetworkCertificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            expanded[i] = new GatewayNetworkCertificate(Arrays.copyOfRange(chain, i, chain.length));
        }
        return expanded;
    }

    public X509Certificate getCertificate() {
        return chain[0];
    }

    public X509Certificate[] getCertificateChain() {
        return chain.clone();
    }

    public Digest getDigest() {
        try {
            return Digest.of(chain[0].getEncoded());
        } catch (CertificateEncodingException | NullPointerException e) {
            return new Digest(new byte[0]);
        }
    }

    public String getSerialNumber() {
        return chain[0] == null ? "" : chain[0].getSerialNumber().toString();
    }

    public Optional<String> getSubjectNameAttribute(String attribute) {
        return getSubjectNameAttribute(chain[0], attribute);
    }

    public static Optional<String> getSubjectNameAttribute(X509Certificate certificate, String attribute) {
        if (certificate == null) {
            return Optional.empty();
        }
        return getDistinguishedNameAttribute(certificate.getSubjectX500Principal().getName(), attribute);
    }

    /**
     * The value of the attribute (for example "CN") in the distinguished name.
     */
    public static Optional<String> getDistinguishedNameAttribute(String distinguishedName, String attribute) {
        try {
            for (Rdn rdn : new LdapName(distinguishedName).getRdns()) {
                if (rdn.getType().equalsIgnoreCase(attribute)) {
                    return Optional.of(String.valueOf(rdn.getValue()));
                }
            }
        } catch (InvalidNameException | NullPointerException e) {
            return Optional.empty();
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GatewayNetworkCertificate c && getDigest().equals(c.getDigest());
    }

    @Override
    public int hashCode() {
        return getDigest().hashCode();
    }
}
