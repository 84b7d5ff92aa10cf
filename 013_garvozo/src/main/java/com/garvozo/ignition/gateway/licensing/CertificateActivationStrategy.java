/*
 * Grants a licence from three files under certificate-activation/ in the data directory: a
 * certificate chain, its private key and a signed JSON configuration. The configuration must carry
 * a valid RS256 signature for every public key passed in. An inner lifecycle checks these files
 * once at startup and then re-checks them on a timer. Each check sets licenseValid and the license
 * reference and calls fireChange. getLicenses, contributeLicenseDetails and getEntities read those
 * two fields. Instances come from the Builder, which rejects any missing dependency.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.hash.SystemHash;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.licensing.activation.certificate.CertificateActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.activation.certificate.CertificateActivationStrategyConfigEncoded;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.ssl.CertificateValidationUtil;
import com.garvozo.ignition.gateway.ssl.PrivateKeyUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.lang.InvalidKeyException;
import org.jose4j.lang.JoseException;
import org.jspecify.annotations.Nullable;

public class CertificateActivationStrategy extends AbstractActivationStrategy {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(CertificateActivationStrategy.class);

    private final GatewayContext gatewayContext;
    private final Gson gson;
    private final Clock clock;

    private final Path pathToConfig;
    private final Path pathToLicenseCert;
    private final Path pathToLicenseKey;

    /**
     * Computed once in the constructor: true only if at least one public key exists and all three
     * files are present. Files created later are not noticed by this instance.
     */
    private final boolean startupGate;

    private CertificateActivationLifecycle lifecycle;
    /**
     * Written by the validation task and read by any caller. It holds a licence only while
     * licenseValid is true and is set to null when a check fails.
     */
    private final AtomicReference<CertificateActivationLicense> license = new AtomicReference<>();
    private volatile boolean licenseValid = false;

    private final List<JsonWebKey> publicKeys;

    public CertificateActivationStrategy(
        GatewayContext gatewayContext,
        Path pathToDataDir,
        Gson gson,
        JsonWebKeySet jwks,
        Clock clock
    ) {
        this.gatewayContext = gatewayContext;
        this.gson = gson;
        this.publicKeys = List.copyOf(jwks.getJsonWebKeys());
        this.clock = clock;

        this.pathToConfig = pathToDataDir.resolve("certificate-activation/config.json");
        this.pathToLicenseCert = pathToDataDir.resolve("certificate-activation/license.crt");
        this.pathToLicenseKey = pathToDataDir.resolve("certificate-activation/license.key");

        // Stream.allMatch stops at the first missing path, so for example a missing config.json
        // makes the gate false without checking the other two files.
        this.startupGate = !this.publicKeys.isEmpty() &&
            Stream.of(pathToConfig, pathToLicenseCert, pathToLicenseKey)
                .allMatch(path -> Files.exists(path));
    }

    @Override
    protected void onStartup() {
        // When the gate is false, no lifecycle is created, licenseValid stays false and onShutdown
        // has nothing to stop.
        if (startupGate) {
            try {
                this.lifecycle = new CertificateActivationLifecycle();
                this.lifecycle.startup();
            } catch (NoSuchElementException e) {
                LOG.error("Missing or invalid files for certificate activation strategy.");
            }
        } else {
            LOG.debug("Certificate activation strategy not staged for startup");
        }
    }

    /**
     * Whether the license certificate, key and configuration passed the most recent validation.
     */
    public boolean isLicenseValid() {
        return licenseValid;
    }

    @Override
    protected void onShutdown() {
        if (this.lifecycle != null) {
            this.lifecycle.shutdown();
        }
    }

    @Override
    public Collection<License> getLicenses() {
        // Yields at most one licence: the one from the latest successful validation.
        return isLicenseValid() ? List.of(license.get()) : List.of();
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        if (isLicenseValid()) {
            builder.addLicense(license.get());
        }
    }

    @Override
    public Stream<Entity> getEntities() {
        if (!licenseValid) {
            return Stream.empty();
        }

        // The enablement supplier reads licenseValid each time it is called, so the entity
        // reflects later checks even after the stream has been handed out.
        return Stream.of(
            new EntityBuilder("Certificate Activation")
                .enablement(() -> licenseValid)
                .build()
        );
    }

    /**
     * Runs performValidation immediately at startup, then on a chain of one-shot timers. Each run
     * schedules the next, so only one check is pending at a time.
     */
    private class CertificateActivationLifecycle extends AbstractLifecycle {
        /**
         * Delay used after any failed check; the next run is scheduled one second later, at 301
         * seconds.
         */
        public static final int CHECK_CERTIFICATE_INTERVAL_SECONDS = 300;

        private final AtomicReference<Future<?>> nextCertificateCheck = new AtomicReference<>();

        private void setLicenseValidity(
            boolean newLicenseValid,
            X509Certificate newCert,
            CertificateActivationStrategyConfig newConfig
        ) {
            // Logs only on a change of state, while fireChange below runs after every check, even
            // when the result is unchanged.
            if (licenseValid != newLicenseValid) {
                LOG.debugf("License is now %s", newLicenseValid ? "VALID" : "INVALID");
            }

            licenseValid = newLicenseValid;

            if (licenseValid) {
                license.set(new CertificateActivationLicense(newCert, newConfig.getNotValidAfterDate(), newConfig.getLicenseDetails()));
            } else {
                license.set(null);
            }

            fireChange();
        }

        private void setLicenseValid(X509Certificate cert, CertificateActivationStrategyConfig config) {
            setLicenseValidity(true, cert, config);
        }

        private void setLicenseInvalid() {
            setLicenseValidity(false, null, null);
        }

        /**
         * Two stages: the scheduled executor waits intervalSeconds, then hands performValidation
         * to the general executor. The Future of that submitted run is kept in
         * nextCertificateCheck so onShutdown can cancel it.
         */
        private void scheduleValidation(long intervalSeconds) {
            gatewayContext.getScheduledExecutorService().schedule(
                () -> nextCertificateCheck.set(gatewayContext.getExecutorService().submit(this::performValidation)),
                intervalSeconds,
                TimeUnit.SECONDS
            );
        }

        /**
         * Reads the certificate chain from disk.
         *
         * @return list of certificates from the certificate file, or empty if the files could not be parsed.
         */
        private Optional<List<X509Certificate>> readCertificates() {
            // IO and parse failures are logged under different messages and both give an empty
            // result. performValidation turns an empty result into NoSuchElementException through
            // orElseThrow.
            try {
                return Optional.of(SecurityUtils.parseX509Certificates(Files.readAllBytes(pathToLicenseCert)));
            } catch (IOException e) {
                LOG.warn("Error reading license certificate", e);
            } catch (CertificateException e) {
                LOG.warn("Error parsing license certificate", e);
            }
            return Optional.empty();
        }

        /**
         * Reads the private key from disk.
         *
         * @return private key from private key file, or empty if the file could not be parsed.
         */
        private Optional<PrivateKey> readPrivateKey() {
            try {
                return Optional.of(PrivateKeyUtil.readPrivateKey(Files.readAllBytes(pathToLicenseKey)));
            } catch (IOException e) {
                LOG.warn("Error reading license private key", e);
            } catch (Exception e) {
                LOG.warn("Error parsing license private key", e);
            }
            return Optional.empty();
        }

        /**
         * Reads the active configuration from disk.
         * <p>
         * The configuration is treated as untrusted and must carry a valid signature for every configured public key.
         *
         * @return current signed configuration, or empty if the configuration could not be parsed.
         */
        private Optional<CertificateActivationStrategyConfig> readConfiguration() {
            // With no keys, the loop below would accept any file, so an empty key list is turned
            // away here first.
            if (publicKeys.isEmpty()) {
                LOG.warn("No public keys available");
                return Optional.empty();
            }

            // read the file waiting to be verified
            CertificateActivationStrategyConfigEncoded encodedConfig;
            try (BufferedReader reader = Files.newBufferedReader(pathToConfig)) {
                encodedConfig = gson.fromJson(reader, CertificateActivationStrategyConfigEncoded.class);
            } catch (Exception e) {
                LOG.warn("Error reading certificate activation configuration", e);
                return Optional.empty();
            }

            // verify each public key against the signatures
            // not all signatures need to match public keys, but we'll return early if one fails
            var constraints = new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.PERMIT, "RS256");
            // Every configured key must be matched by at least one signature; signatures that
            // match no key are ignored. With keys A and B and signatures s1 and s2, A matching s2
            // and B matching s1 passes. If B matches neither, the read fails, and an empty
            // signature list always fails.
            for (var pubKey : publicKeys) {
                // the key is unverified until one of the signatures matches it
                boolean signatureVerified = false;

                // try each signature against it
                for (var sig : encodedConfig.signatures()) {
                    var jws = new JsonWebSignature();
                    try {
                        // Rebuilds a compact JWS as header.payload.signature. The payload is
                        // shared by all signatures and only the header and signature differ.
                        String jwsCompact = String.join(".", sig.protectedPortion(), encodedConfig.payload(), sig.signature());
                        jws.setCompactSerialization(jwsCompact);
                        jws.setKey(pubKey.getKey());
                        jws.setAlgorithmConstraints(constraints);
                        // The constraints allow only RS256. An InvalidKeyException just moves on
                        // to the next signature, while any other JoseException rejects the whole
                        // configuration.
                        signatureVerified = jws.verifySignature();
                    } catch (InvalidKeyException e) {
                        // mismatched pubKey to sig, continue on to next signature
                        LOG.debugf("Mismatch on this public key, proceeding to the next signature", e);
                    } catch (JoseException e) {
                        LOG.warnf("Error validating configuration payload [pubKey=%s]", pubKey, e);
                        return Optional.empty();
                    }

                    // if we have a successful validation of pubkey + sig we no longer need to test
                    if (signatureVerified) {
                        break;
                    }
                }

                // if no verification, or simply untested, we know the configuration has not been successfully validated
                if (!signatureVerified) {
                    LOG.warnf("Configuration payload signature verification failed [pubKey=%s]", pubKey);
                    return Optional.empty();
                }
            }

            // parseConfiguration returns null when the JSON is bad, which ofNullable turns into an
            // empty result.
            return Optional.ofNullable(parseConfiguration(encodedConfig));
        }


        private CertificateActivationStrategyConfig parseConfiguration(
            CertificateActivationStrategyConfigEncoded encodedConfig
        ) {
            // Base64url decoding happens outside the try, so a malformed payload throws
            // IllegalArgumentException to the caller. performValidation then catches it as a
            // general failure.
            String payloadDecoded = new String(Base64.getUrlDecoder().decode(encodedConfig.payload()), StandardCharsets.UTF_8);
            try {
                return gson.fromJson(payloadDecoded, CertificateActivationStrategyConfig.class);
            } catch (Exception e) {
                LOG.error("Error parsing configuration payload", e);
                return null;
            }
        }

        /**
         * Runs the checks in order: files readable, time inside the configuration window, key
         * matches certificate, certificate currently valid, chain anchored at the configured
         * customer CA, and certificate lifetime within the configured maximum. Any exception marks
         * the licence invalid and keeps the default 300-second retry.
         */
        private void performValidation() {
            // we don't have a "next" configuration so we schedule a check once per interval
            Duration nextCheckInterval = Duration.ofSeconds(CHECK_CERTIFICATE_INTERVAL_SECONDS);

            try {
                //
                // read the configuration, including its keys and certificate data
                //
                List<X509Certificate> certs = readCertificates().orElseThrow();
                // The first certificate in the file is treated as the leaf; an empty chain throws
                // IndexOutOfBoundsException, which the catch below handles.
                X509Certificate leafCert = certs.get(0);

                PrivateKey key = readPrivateKey().orElseThrow();
                CertificateActivationStrategyConfig activeConfig = readConfiguration().orElseThrow();

                //
                // verify the current time is within the config validity window
                //
                var currentTime = clock.instant();
                var notValidBefore = activeConfig.getNotValidBeforeDate().toInstant();
                var notValidAfter = activeConfig.getNotValidAfterDate().toInstant();
                // The bounds are inclusive: a current time exactly equal to notValidBefore or
                // notValidAfter passes.
                if (currentTime.isBefore(notValidBefore) || currentTime.isAfter(notValidAfter)) {
                    throw new IllegalArgumentException(
                        String.format(
                            "Current time (%s) is outside of the config validity window (%s through %s)",
                            currentTime,
                            notValidBefore,
                            notValidAfter
                        )
                    );
                }

                //
                // verify the private key matches the certificate
                //
                if (!CertificateValidationUtil.validateKeyPair(certs.get(0), key)) {
                    throw new CertificateException("Certificate and key do not match");
                }
                //
                // verify the certificate is not expired
                //
                leafCert.checkValidity();

                //
                // verify certificate chain
                //
                CertificateValidationUtil.verifyTrustChain(
                    certs,
                    Set.of(activeConfig.getCustomerCACert()),
                    Collections.emptySet()
                );

                //
                // verify certificate duration does not exceed maximum duration
                //
                Duration certificateDuration = Duration.between(
                    leafCert.getNotBefore().toInstant(),
                    leafCert.getNotAfter().toInstant()
                );
                // Compares the certificate's full lifetime, not the time remaining. A certificate
                // valid for 90 days fails against a 30-day maximum, even if only one day is left.
                if (certificateDuration.compareTo(activeConfig.getCertificateMaxDuration()) > 0) {
                    throw new CertificateException(
                        String.format(
                            "Certificate duration exceeds maximum allowed duration [maxDuration=%s, actualDuration=%s]",
                            activeConfig.getCertificateMaxDuration(),
                            certificateDuration
                        )
                    );
                }

                // Called before the next interval is computed, so listeners hear of the valid
                // state before the next check is scheduled.
                setLicenseValid(leafCert, activeConfig);

                Duration timeUntilCertExpiration =
                    Duration.between(clock.instant(), leafCert.getNotAfter().toInstant());
                Duration timeUntilConfigExpiration =
                    Duration.between(clock.instant(), activeConfig.getNotValidAfterDate().toInstant());
                // Picks the earlier of the two expiries. With the certificate ending in 3600
                // seconds and the configuration in 86400, the next check is scheduled at 3601
                // seconds, just after the certificate expires, so the licence turns invalid
                // promptly.
                nextCheckInterval = timeUntilCertExpiration.compareTo(timeUntilConfigExpiration) < 0 ? timeUntilCertExpiration : timeUntilConfigExpiration;
                LOG.debugf(
                    "Certificate is valid, scheduling next check in %s after expiration " +
                        "[timeUntilCertExpiration=%s, timeUntilConfigExpiration=%s]",
                    nextCheckInterval,
                    timeUntilCertExpiration,
                    timeUntilConfigExpiration
                );

            } catch (Exception e) {
                String message = "Error during configuration or certificate validation, will retry in %d seconds";

                // Empty reads surface as NoSuchElementException, and the read methods have already
                // logged the cause.
                if (e instanceof NoSuchElementException) // We already provide a details message, don't need the stack trace
                    LOG.errorf(message, nextCheckInterval.toSeconds());
                else
                    LOG.errorf(message, nextCheckInterval.toSeconds(), e);

                setLicenseInvalid();
            }

            // The +1 lands the check just after an expiry rather than on it. The floor of 1 covers
            // an interval that has already shrunk to zero or below, for example an expiry only
            // milliseconds away.
            scheduleValidation(Math.max(1L, nextCheckInterval.toSeconds() + 1L));
        }

        @Override
        protected void onStartup() {
            // Validation still runs with no keys and ends in the invalid state, because
            // readConfiguration then returns empty.
            if (publicKeys.isEmpty()) {
                LOG.error("No public keys available, certificate activation strategy will default to invalid");
            }

            // Perform validation immediately instead of scheduling it
            performValidation();
        }

        @Override
        protected void onShutdown() {
            // getAndSet(null) means a second shutdown finds nothing to cancel. cancel(true)
            // interrupts a validation that is already running.
            var future = nextCertificateCheck.getAndSet(null);
            if (future != null) {
                future.cancel(true);
            }
        }
    }

    static class CertificateActivationLicense implements License {
        private final LicenseDetails platformLicense;
        private final List<LicenseDetails> moduleLicenses;

        /**
         * Builds a license from the configured license details. The platform details are extended with the license
         * certificate's subject, issuer, fingerprint and expiration as well as the configuration's expiration; all
         * other details become module licenses.
         */
        CertificateActivationLicense(
            X509Certificate licenseCert,
            Date configExpiry,
            List<LicenseDetails> licenseDetails
        ) {
            // Despite the restriction's name, this is the certificate serial number's bytes as
            // colon-separated lowercase hex. BigInteger.toByteArray adds a sign byte when the top
            // bit is set, so serial 0x80 becomes "00:80" and 0x1A2B becomes "1a:2b".
            String customerCertFingerprint = HexFormat.ofDelimiter(":").formatHex(licenseCert.getSerialNumber().toByteArray());
            String customerCertSubject = licenseCert.getSubjectX500Principal().getName();
            String customerCertIssuer = licenseCert.getIssuerX500Principal().getName();
            String customerCertExpiration = licenseCert.getNotAfter().toString();
            String configExpiration = configExpiry.toString();
            // Only the first platform entry is used; any further platform entries are dropped,
            // because the module list below excludes every platform entry.
            platformLicense = licenseDetails.stream()
                .filter(LicenseDetails::isPlatformDetails)
                .findFirst()
                .map(ld -> {
                    List<LicenseRestriction> licenseRestrictions = new ArrayList<>(ld.getLicenseDetails());
                    licenseRestrictions.addAll(List.of(
                        new LicenseRestriction("license cert subject", customerCertSubject),
                        new LicenseRestriction("license cert issuer", customerCertIssuer),
                        new LicenseRestriction("license cert fingerprint", customerCertFingerprint),
                        new LicenseRestriction("license cert expiration", customerCertExpiration),
                        // exposes the configuration's expiration alongside the certificate details
                        new LicenseRestriction("config expiration", configExpiration)
                    ));

                    return new LicenseDetailsImpl(ld.getModuleId(), ld.getVersion(), licenseRestrictions);
                })
                .orElse(null);
            // toList gives an unmodifiable list, so callers of getModuleLicenses cannot change it.
            moduleLicenses = licenseDetails.stream()
                .filter(ld -> !ld.isPlatformDetails())
                .toList();
        }

        @Override
        public CDKey getCDKey() {
            // we do not store or support a CD key for strategy usage
            return new CDKey("XXX-XXX");
        }

        @Override
        public String getSystemId() {
            // we do not store or support sysId for strategy usage
            return null;
        }

        @Override
        public int getVersion() {
            // always reported as a v1 license
            return 1;
        }

        @Override
        public SystemHash getSystemHash() {
            // we do not support generating or using system hashes for strategy usage
            return null;
        }

        /**
         * @return The first platform {@link LicenseDetails} of the configuration, or null if there is none
         */
        @Override
        public @Nullable LicenseDetails getPlatformLicense() {
            return platformLicense;
        }

        /**
         * @return The non-platform license details of the configuration
         */
        @Override
        public List<LicenseDetails> getModuleLicenses() {
            return moduleLicenses;
        }

    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GatewayContext gatewayContext;
        private Path pathToDataDir;
        private Gson gson;
        private JsonWebKeySet jwks;
        private Clock clock;

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setPathToDataDir(Path pathToDataDir) {
            this.pathToDataDir = pathToDataDir;
            return this;
        }

        public Builder setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder setAuthorityVerificationKeys(JsonWebKeySet jwks) {
            this.jwks = jwks;
            return this;
        }

        public Builder setClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Fails fast with a NullPointerException that names the first missing dependency, checking
         * in the order listed, before any paths or keys are touched.
         */
        public CertificateActivationStrategy build() {
            Objects.requireNonNull(gatewayContext, "gateway context is required");
            Objects.requireNonNull(pathToDataDir, "path to data dir is required");
            Objects.requireNonNull(gson, "gson is required");
            Objects.requireNonNull(jwks, "authority verification keys are required");
            Objects.requireNonNull(clock, "clock is required");
            return new CertificateActivationStrategy(gatewayContext, pathToDataDir, gson, jwks, clock);
        }
    }
}
