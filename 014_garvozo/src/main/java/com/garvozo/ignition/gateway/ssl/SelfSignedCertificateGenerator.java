/*
 * Makes RSA or NIST-curve EC key pairs and signs X.509 v3 certificates with the same key they
 * certify. All methods draw from one shared SecureRandom. A certificate gets a random serial, sets
 * issuer equal to subject, and carries fixed extensions: end-entity basic constraints, key
 * identifiers, key usage chosen by key algorithm, and server plus client authentication purposes.
 * It also gets the subject alternative names passed in, if there are any.
 */
package com.garvozo.ignition.gateway.ssl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes key pairs and self-signed certificates for the gateway's web server.
 */
public class SelfSignedCertificateGenerator {

    /**
     * The single random source for the key sizes and curves of both generators and for serial
     * numbers.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A new RSA key pair of the given size in bits.
     */
    public static KeyPair generateRsaKeyPair(int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(keySize, RANDOM);
        return generator.generateKeyPair();
    }

    /**
     * A new EC key pair on the NIST curve of the given size in bits (256, 384 or 521).
     */
    public static KeyPair generateEcKeyPair(int keySize) throws Exception {
        // Only the three sizes shown map to a curve. Any other size throws before a
        // KeyPairGenerator is created, so 255 fails while 256 selects secp256r1.
        String curve = switch (keySize) {
            case 256 -> "secp256r1";
            case 384 -> "secp384r1";
            case 521 -> "secp521r1";
            default -> throw new IllegalArgumentException("Unsupported EC key size: " + keySize);
        };
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec(curve), RANDOM);
        return generator.generateKeyPair();
    }

    /**
     * A certificate for the key pair, issued by its own subject and signed with its own private
     * key: a server and client authentication certificate (not a CA) whose subject alternative
     * names are the given names.
     *
     * @param subjectAlternativeNames DNS names, IP addresses and URIs, as general names
     */
    public X509Certificate generateSelfSigned(KeyPair keyPair,
                                              Date notBefore,
                                              Date notAfter,
                                              X500Name subject,
                                              List<GeneralName> subjectAlternativeNames) throws Exception {
        // A uniform 64-bit value lies between 0 and 2^64 - 1. Adding one moves the range to 1
        // through 2^64, so the serial is always positive and never zero.
        BigInteger serialNumber = new BigInteger(64, RANDOM).add(BigInteger.ONE);

        // The subject is passed as both subject and issuer, which is what makes the certificate
        // self-issued.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
            subject, serialNumber, notBefore, notAfter, subject, keyPair.getPublic());

        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
        // The critical basic constraints state cA false. The subject and authority key identifiers
        // are both computed from this one public key, because the certificate is its own issuer.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
            extensionUtils.createSubjectKeyIdentifier(keyPair.getPublic()));
        builder.addExtension(Extension.authorityKeyIdentifier, false,
            extensionUtils.createAuthorityKeyIdentifier(keyPair.getPublic()));

        boolean rsa = "RSA".equalsIgnoreCase(keyPair.getPublic().getAlgorithm());
        // An RSA key gets digitalSignature plus keyEncipherment. Any other algorithm gets
        // digitalSignature plus keyAgreement, which fits EC keys. The algorithm name is compared
        // case-insensitively.
        int usage = KeyUsage.digitalSignature | (rsa ? KeyUsage.keyEncipherment : KeyUsage.keyAgreement);
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(
            new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));

        // When there are no names, the extension is left out entirely rather than written as an
        // empty GeneralNames sequence.
        if (!subjectAlternativeNames.isEmpty()) {
            builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(subjectAlternativeNames.toArray(GeneralName[]::new)));
        }

        // The name of the signature algorithm comes from CertificateValidationUtil, based on the
        // key algorithm. The certificate is then signed with the pair's private key and converted
        // into a JCA X509Certificate.
        String signatureAlgorithm = CertificateValidationUtil.getSignatureAlgorithm(keyPair.getPublic().getAlgorithm());
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).build(keyPair.getPrivate());

        return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
    }
}
