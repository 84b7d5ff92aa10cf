package com.garvozo.ignition.gateway.ssl;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks on certificates and keys used by the SSL setup and the certificate-based licence: chains of
 * trust, matching key pairs, self-signed and CA certificates.
 */
public final class CertificateValidationUtil {

    private CertificateValidationUtil() {
    }

    /**
     * Verifies the chain against the trusted certificates, using the issuer certificates to fill
     * gaps, with validity periods checked and no revocation check.
     *
     * @see #verifyTrustChain(List, Set, Set, Set, Set, boolean, boolean)
     */
    public static void verifyTrustChain(List<X509Certificate> certificateChain,
                                        Set<X509Certificate> trustedCertificates,
                                        Set<X509Certificate> issuerCertificates) throws CertificateException {
        // No CRLs and checkRevocation false, so revocation is never checked.
        verifyTrustChain(certificateChain, trustedCertificates, issuerCertificates,
            Collections.emptySet(), Collections.emptySet(), false, false);
    }

    /**
     * Verifies the chain against the trusted certificates, using the issuer certificates to fill
     * gaps, with no revocation check.
     *
     * @param ignoreValidity when true, certificates outside their validity period are accepted
     * @see #verifyTrustChain(List, Set, Set, Set, Set, boolean, boolean)
     */
    public static void verifyTrustChain(List<X509Certificate> certificateChain,
                                        Set<X509Certificate> trustedCertificates,
                                        Set<X509Certificate> issuerCertificates,
                                        boolean ignoreValidity) throws CertificateException {
        verifyTrustChain(certificateChain, trustedCertificates, issuerCertificates,
            Collections.emptySet(), Collections.emptySet(), false, ignoreValidity);
    }

    /**
     * Verifies a certificate chain, ordered from the leaf up: each certificate must be issued and
     * signed by the next one, and the chain must reach a trusted certificate, either because a
     * certificate of the chain is trusted or because the last one was signed by a trusted
     * certificate, directly or through the issuer certificates.
     *
     * @param certificateChain    the chain, leaf first
     * @param trustedCertificates the trust anchors
     * @param issuerCertificates  CA certificates that may complete the chain but are not trusted
     *                            on their own
     * @param trustedCrls         revocation lists of the trusted CAs
     * @param issuerCrls          revocation lists of the issuer CAs
     * @param checkRevocation     when true, a certificate listed as revoked by a CRL of its issuer
     *                            fails the chain
     * @param ignoreValidity      when true, certificates outside their validity period are accepted
     * @throws CertificateException if the chain does not verify
     */
    public static void verifyTrustChain(List<X509Certificate> certificateChain,
                                        Set<X509Certificate> trustedCertificates,
                                        Set<X509Certificate> issuerCertificates,
                                        Set<X509CRL> trustedCrls,
                                        Set<X509CRL> issuerCrls,
                                        boolean checkRevocation,
                                        boolean ignoreValidity) throws CertificateException {
        if (certificateChain == null || certificateChain.isEmpty()) {
            throw new CertificateException("Certificate chain is empty");
        }

        // One instant for every certificate, so all validity checks agree on the time.
        Date now = new Date();
        // CRLs from both sets are pooled; checkCertificate matches them to a certificate by issuer
        // name.
        List<X509CRL> crls = new ArrayList<>(trustedCrls);
        crls.addAll(issuerCrls);

        for (int i = 0; i < certificateChain.size(); i++) {
            X509Certificate certificate = certificateChain.get(i);
            // Checked before the trust test, so a trusted certificate in the chain that is expired
            // or revoked still fails it.
            checkCertificate(certificate, now, crls, checkRevocation, ignoreValidity);

            // The first trusted certificate ends the walk; entries above it in the chain are never
            // checked.
            if (trustedCertificates.contains(certificate)) {
                return;
            }

            if (i + 1 < certificateChain.size()) {
                X509Certificate issuer = certificateChain.get(i + 1);
                // A broken link inside the given chain fails it at once; the issuer certificates
                // are not tried as a substitute.
                checkIssuedBy(certificate, issuer);
            }
        }

        // The chain itself holds no trusted certificate: its last entry must be signed by a trusted
        // certificate, possibly through issuer certificates.
        X509Certificate current = certificateChain.get(certificateChain.size() - 1);
        // Trusted certificates come first in iteration. Any trusted issuer wins anyway, since the
        // loop scans all candidates before it moves on.
        Set<X509Certificate> candidates = new LinkedHashSet<>(trustedCertificates);
        candidates.addAll(issuerCertificates);
        // Starting from the chain keeps the search from following a certificate already seen, such
        // as a self-signed last entry. Each round adds one new certificate, so the loop ends.
        Set<X509Certificate> visited = new HashSet<>(certificateChain);

        while (true) {
            X509Certificate next = null;
            for (X509Certificate candidate : candidates) {
                if (isIssuedBy(current, candidate)) {
                    if (trustedCertificates.contains(candidate)) {
                        return;
                    }
                    // Only the first untried issuer is followed; other possible paths are not
                    // explored.
                    if (next == null && !visited.contains(candidate)) {
                        next = candidate;
                    }
                }
            }
            if (next == null) {
                throw new CertificateException(
                    "Certificate chain did not lead to a trusted certificate: " +
                        current.getSubjectX500Principal().getName());
            }
            // A certificate taken from the issuer set must pass the same validity and revocation
            // checks as the chain itself.
            checkCertificate(next, now, crls, checkRevocation, ignoreValidity);
            visited.add(next);
            current = next;
        }
    }

    private static void checkCertificate(X509Certificate certificate, Date now, List<X509CRL> crls,
                                         boolean checkRevocation, boolean ignoreValidity) throws CertificateException {
        if (!ignoreValidity) {
            certificate.checkValidity(now);
        }
        if (checkRevocation) {
            for (X509CRL crl : crls) {
                if (crl.getIssuerX500Principal().equals(certificate.getIssuerX500Principal())
                    && crl.isRevoked(certificate)) {
                    throw new CertificateException(
                        "Certificate has been revoked: " + certificate.getSubjectX500Principal().getName());
                }
            }
        }
    }

    private static void checkIssuedBy(X509Certificate certificate, X509Certificate issuer) throws CertificateException {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
            throw new CertificateException(String.format(
                "Certificate '%s' was not issued by '%s'",
                certificate.getSubjectX500Principal().getName(),
                issuer.getSubjectX500Principal().getName()));
        }
        if (!canIssue(issuer)) {
            throw new CertificateException(
                "Issuing certificate is not a CA: " + issuer.getSubjectX500Principal().getName());
        }
        try {
            certificate.verify(issuer.getPublicKey());
        } catch (GeneralSecurityException e) {
            throw new CertificateException(String.format(
                "Certificate '%s' is not signed by '%s'",
                certificate.getSubjectX500Principal().getName(),
                issuer.getSubjectX500Principal().getName()), e);
        }
    }

    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer) {
        try {
            checkIssuedBy(certificate, issuer);
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    /**
     * A certificate may sign others when it is a CA, or when it is a version 1 certificate, which
     * carries no basic constraints.
     */
    private static boolean canIssue(X509Certificate certificate) {
        // getVersion returns 1 or 2 for certificates that predate basic constraints, which are
        // then allowed to sign.
        return certificateIsCa(certificate) || certificate.getVersion() < 3;
    }

    /**
     * True when the certificate's basic constraints mark it as a CA.
     */
    public static boolean certificateIsCa(X509Certificate certificate) {
        // getBasicConstraints returns -1 for a non-CA and the path length limit, which is 0 or
        // more, for a CA.
        return certificate.getBasicConstraints() >= 0;
    }

    /**
     * True when the certificate names itself as issuer and its signature verifies with its own
     * public key.
     */
    public static boolean certificateIsSelfSigned(X509Certificate certificate) throws GeneralSecurityException {
        // Comparing names first avoids a signature check on certificates that are plainly not
        // self-signed.
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (java.security.SignatureException | InvalidKeyException e) {
            return false;
        }
    }

    /**
     * True when the private key belongs to the certificate's public key.
     */
    public static boolean validateKeyPair(X509Certificate certificate, PrivateKey privateKey) throws GeneralSecurityException {
        return validateKeyPair(certificate.getPublicKey(), privateKey);
    }

    /**
     * True when the private key belongs to the public key: data signed with the private key must
     * verify with the public key. Keys of different algorithms never match.
     */
    public static boolean validateKeyPair(PublicKey publicKey, PrivateKey privateKey) throws GeneralSecurityException {
        if (publicKey == null || privateKey == null
            || !publicKey.getAlgorithm().equalsIgnoreCase(privateKey.getAlgorithm())) {
            return false;
        }

        // Fresh random data on each call, so no fixed message is ever signed.
        byte[] data = new byte[64];
        new SecureRandom().nextBytes(data);

        // An algorithm that getSignatureAlgorithm does not know throws IllegalArgumentException
        // rather than returning false.
        String algorithm = getSignatureAlgorithm(publicKey.getAlgorithm());
        try {
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            signer.update(data);
            byte[] signature = signer.sign();

            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(signature);
        } catch (InvalidKeyException | java.security.SignatureException e) {
            return false;
        }
    }

    /**
     * The signature algorithm used with keys of the given algorithm ("RSA", "EC", "DSA", "Ed25519",
     * "Ed448", "EdDSA").
     *
     * @throws IllegalArgumentException for any other key algorithm
     */
    public static String getSignatureAlgorithm(String keyAlgorithm) {
        // Matching ignores case, so "ec", "Ec" and "EC" all select ECDSA.
        switch (keyAlgorithm.toUpperCase()) {
            case "RSA":
                return "SHA256withRSA";
            case "EC":
            case "ECDSA":
                return "SHA256withECDSA";
            case "DSA":
                return "SHA256withDSA";
            case "ED25519":
                // Ed25519, Ed448 and EdDSA keys sign the message without a separate digest, so
                // these names carry no hash.
                return "Ed25519";
            case "ED448":
                return "Ed448";
            case "EDDSA":
                return "EdDSA";
            default:
                throw new IllegalArgumentException("Unsupported key algorithm: " + keyAlgorithm);
        }
    }
}
