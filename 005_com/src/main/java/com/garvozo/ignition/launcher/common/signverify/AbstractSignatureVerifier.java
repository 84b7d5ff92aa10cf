package com.garvozo.ignition.launcher.common.signverify;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Timestamp;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

abstract class AbstractSignatureVerifier implements SignatureVerifiable {
    protected static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build("SignatureVerifier");

    /**
     * setKeyUsage requires each true bit to be set on the target certificate; false bits are not
     * required. Only digitalSignature is therefore mandatory.
     */
    protected static final boolean[] KEY_USAGE = new boolean[] {
        true, // 0: digitalSignature
        false, // 1: contentCommitment / nonRepudiation
        false, // 2: keyEncipherment
        false, // 3: dataEncipherment
        false, // 4: keyAgreement
        false, // 5: keyCertSign
        false, // 6: cRLSign
        false, // 7: encipherOnly
        false // 8: decipherOnly
    };

    // Code signing extended key usage
    protected static final Set<String> EXTENDED_KEY_USAGE = Set.of("1.3.6.1.5.5.7.3.3");

    protected final CertPathValidator certPathValidator;
    protected final PKIXParameters validationParameters;
    protected final X509CertSelector keyUsageSelector;
    protected final PKIXRevocationChecker revocationChecker;

    protected final Version launcherVersion;

    /**
     * Set from the first signed entry and kept for the life of the instance, including later
     * verify calls.
     */
    private List<X509Certificate> certificates = null;

    /**
     * Fraction from 0 to 1 of jar entries reached, updated as entries are processed.
     */
    public final DoubleProperty progress = new SimpleDoubleProperty(0);

    AbstractSignatureVerifier(KeyStore keyStore)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        this(keyStore, Version.parse(BaseLauncher.VERSION));
    }

    AbstractSignatureVerifier(KeyStore keyStore, Version launcherVersion)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, IOException {
        this.launcherVersion = launcherVersion;
        certPathValidator = CertPathValidator.getInstance("PKIX");
        validationParameters = new PKIXParameters(keyStore);
        keyUsageSelector = new X509CertSelector();
        revocationChecker = (PKIXRevocationChecker) certPathValidator.getRevocationChecker();

        // When building a certificate chain, a certificate declaring the unspecified "any" policy is not accepted.
        // We are requiring that all certificates explicitly specify a policy.
        validationParameters.setAnyPolicyInhibited(true);
        // Overridden in verify, which decides revocation per call.
        validationParameters.setRevocationEnabled(true);

        keyUsageSelector.setKeyUsage(KEY_USAGE);
        keyUsageSelector.setExtendedKeyUsage(EXTENDED_KEY_USAGE);
    }

    @Override
    public final Warning verify(File jarFile, Version gatewayVersion) throws CertPathValidatorException {
        if (launcherVersion.isDev()) {
            // Verification is skipped for development builds
            LOGGER.warnf("Development Launcher. Signature verification is disabled for launchclient.jar");
            return Warning.NONE;
        }

        Optional<Warning> versionWarning = checkVersions(launcherVersion, gatewayVersion);
        // If there's a warning here it's because verification is invalid for the condition we're checking
        if (versionWarning.isPresent()) {
            return versionWarning.get();
        }

        Optional<Set<PKIXRevocationChecker.Option>> options = getRevocationOptions();
        validationParameters.setTargetCertConstraints(keyUsageSelector);

        // We enable revocation if one of the policies has specified options
        validationParameters.setRevocationEnabled(false);
        PKIXParameters validationNoRevocationChecks = (PKIXParameters) validationParameters.clone();
        // We have to enable revocation if we want to do soft-fail or primary-only.
        if (options.isPresent()) {
            revocationChecker.setOptions(options.get());
            validationParameters.addCertPathChecker(revocationChecker);
            validationParameters.setRevocationEnabled(true);
        }

        boolean foundExpiredCert = false;
        double currentIndex = 0;
        // Opening with verify=true makes a full read of an entry check its digest against the
        // manifest. It throws SecurityException on mismatch. Signers are only known after that
        // read.
        try (JarFile jar = new JarFile(jarFile, true)) {
            double numberOfEntries = jar.size();
            // signed Jar files will always contain a manifest
            Manifest man = jar.getManifest();
            if (man == null) {
                // Not signed
                throw new SecurityException("The provider is not signed");
            }

            // Ensure every class file is properly signed.
            Iterator<JarEntry> it = jar.entries().asIterator();
            while (it.hasNext()) {
                JarEntry entry = it.next();

                if (entry == null || entry.isDirectory()) {
                    currentIndex++;
                    continue;
                }

                // E.g. reaching entry 50 of 200 sets 0.25. It is set before the entry is
                // processed, so it stays below 1 here.
                progress.set(currentIndex / numberOfEntries);

                // Read the input stream to make sure we actually ensure verification of the entry
                try (InputStream readToThrow = jar.getInputStream(entry)) {
                    // This actually ensures that the check happens
                    readToThrow.readAllBytes();
                }

                // Validity is checked against the current time, while path validation uses the
                // signing timestamp. An expired certificate therefore only yields a warning.
                foundExpiredCert = foundExpiredCert || containsExpiredCerts(entry.getCertificates());
                Map<CertPath, Timestamp> signers = extractSignerDetails(entry.getCodeSigners());
                if (signers.isEmpty()) {
                    // Only metadata may be unsigned. If this throws the jar has unexpected data embedded,
                    // or the manifest.mf or signature files are invalid
                    if (!entry.getRealName().startsWith("META-INF")) {
                        throw new CertPathValidatorException(
                            "The jar has unexpected unsigned class files: " + entry.getRealName());
                    }
                } else {
                    for (Map.Entry<CertPath, Timestamp> signer : signers.entrySet()) {
                        // This code performs two forms of validation. The first is that the signers
                        // on each individual entry of the jar is unique/different. This is checked
                        // because we cancel revocation checks for every certificate after the first
                        // one (minor speedup). However, if someone re-signs a class file with a new
                        // certificate that is also properly-formed and in the trust store, we need to
                        // check if that is also revoked. For that reason, we check for changes in
                        // certificates between the iterator

                        @SuppressWarnings("unchecked")
                        // Wildcard erasure makes this require a casted generic
                        List<X509Certificate> signerCerts = (List<X509Certificate>) signer.getKey().getCertificates();
                        boolean firstOrLastPass = false;

                        if (certificates == null) {
                            // first pass
                            firstOrLastPass = true;
                            certificates = signerCerts;
                        } else if (!it.hasNext()) {
                            // last pass - required to verify the revocation status of the last certificate
                            firstOrLastPass = true;
                        }

                        if (firstOrLastPass || !certificates.equals(signerCerts)) {
                            // Check the signer of each entry. Verify this key is valid at the timestamp specified.
                            validationParameters.setDate(signer.getValue() == null ? null : signer.getValue().getTimestamp());
                            certPathValidator.validate(signer.getKey(), validationParameters);
                        } else {
                            // Otherwise, we can eliminate the revocation checking. If the certificates ever change
                            // then we do the full re-validation. Must be done this way in case the checked entries
                            // dont have the same signers, since they are still all validated
                            validationNoRevocationChecks.setDate(signer.getValue() == null ? null : signer.getValue().getTimestamp());
                            certPathValidator.validate(signer.getKey(), validationNoRevocationChecks);
                        }
                    }
                }
                currentIndex++;
            }
        } catch (SecurityException | InvalidAlgorithmParameterException | IOException e) {
            // Digest mismatches, unreadable jars and a missing manifest all surface as
            // CertPathValidatorException.
            throw new CertPathValidatorException(e);
        }

        // Signature is good, we just detected an expired certificate
        return foundExpiredCert ? Warning.EXPIRED_CERTIFICATE : Warning.NONE;
    }

    /**
     * Checks whether the target gateway version supports signature verification.
     *
     * @param launcherVersion the launcher's version
     * @param gatewayVersion  the target gateway's version
     * @see #verify(File, Version)
     * @return An empty optional if everything is fine, or else a warning code explaining why the target gateway cannot
     *         be verified
     * @throws CertPathValidatorException if the gateway version does not support verification and verification is
     *                                    required.
     */
    protected Optional<Warning> checkVersions(Version launcherVersion, Version gatewayVersion)
        throws CertPathValidatorException {
        // Default: every gateway version may be verified.
        return Optional.empty();
    }

    @Override
    public DoubleProperty progressProperty() {
        return progress;
    }

    /**
     * Empty means no revocation checking at all. Present options are applied to the first, last
     * and changed signers.
     */
    protected abstract Optional<Set<PKIXRevocationChecker.Option>> getRevocationOptions();

    /**
     * Any certificate that is expired or not yet valid makes this true. A null array means none.
     */
    private static boolean containsExpiredCerts(Certificate[] certificates) {
        if (certificates == null) {
            return false;
        }

        try {
            for (Certificate cert : certificates) {
                ((X509Certificate) cert).checkValidity();
            }
        } catch (CertificateException e) {
            return true;
        }

        return false;
    }

    private static Map<CertPath, Timestamp> extractSignerDetails(CodeSigner[] codeSigners) {
        // A null signer array is treated as an empty one
        return Arrays.stream(Objects.requireNonNullElse(codeSigners, new CodeSigner[0])).collect(
            HashMap::new, (m, s) -> m.putIfAbsent(s.getSignerCertPath(), s.getTimestamp()), Map::putAll);
    }
}
