/*
 * Holds the X.509 certificates and raw keys that an Identity Provider uses to sign SAML messages,
 * as two immutable lists. fromConfig converts the certificate and key entries of a parsed SAML
 * strategy config into these lists, and the whole conversion fails on the first entry that cannot
 * be decoded. empty supplies one shared instance with both lists empty.
 */
package com.garvozo.ignition.gateway.auth.saml.trust;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyConfig;

import java.io.IOException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import javax.annotation.Nonnull;

/**
 * The list of SAML key material intended to be used as a trust list. This is used to verify the signature of a SAML
 * message received from an Identity Provider.
 */
public class SAMLTrustLists {

    /**
     * Shared by every caller of empty(); both of its lists are ImmutableList and cannot change.
     */
    private static final SAMLTrustLists EMPTY = new SAMLTrustLists(ImmutableList.of(), ImmutableList.of());

    private final ImmutableList<X509Certificate> certificates;
    private final ImmutableList<Key> keys;

    public SAMLTrustLists(@Nonnull ImmutableList<X509Certificate> certificates, @Nonnull ImmutableList<Key> keys) {
        this.certificates = certificates;
        this.keys = keys;
    }

    @Nonnull
    public ImmutableList<X509Certificate> getCertificates() {
        return certificates;
    }

    @Nonnull
    public ImmutableList<Key> getKeys() {
        return keys;
    }

    @Nonnull
    public static SAMLTrustLists empty() {
        return EMPTY;
    }

    /**
     * Converts certificates before keys, and each list keeps the config's order. A decoding
     * failure is rethrown as a plain Exception naming the zero-based position. For example, with
     * three certificates whose second is malformed, the message says position 1 and no keys are
     * read.
     */
    @Nonnull
    public static SAMLTrustLists fromConfig(@Nonnull SAMLWebAuthStrategyConfig config) throws Exception {
        var signatureVerifyingCertificates = config.getSignatureVerifyingCertificates();
        var certificatesBuilder = ImmutableList.<X509Certificate>builder();

        // Loops by index so that the failing entry's position can be reported.
        for (var i = 0; i < signatureVerifyingCertificates.size(); i++) {
            var signatureVerifyingCertificate = signatureVerifyingCertificates.get(i);
            final X509Certificate certificate;

            try {
                certificate = signatureVerifyingCertificate.toCertificate();
            } catch (CertificateException | IOException e) {
                throw new Exception(String.format("Unable to decode signature verifying certificate at position %d", i), e);
            }

            certificatesBuilder.add(certificate);
        }

        var certificates = certificatesBuilder.build();

        var signatureVerifyingKeys = config.getSignatureVerifyingKeys();
        var keysBuilder = ImmutableList.<Key>builder();

        // Same pattern as the certificate loop, with key decoding failures reported by position.
        for (var i = 0; i < signatureVerifyingKeys.size(); i++) {
            var signatureVerifyingKey = signatureVerifyingKeys.get(i);
            final Key key;

            try {
                key = signatureVerifyingKey.toKey();
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                throw new Exception(String.format("Unable to decode signature verifying key at position %d", i), e);
            }

            keysBuilder.add(key);
        }

        var keys = keysBuilder.build();


        return new SAMLTrustLists(certificates, keys);
    }
}
