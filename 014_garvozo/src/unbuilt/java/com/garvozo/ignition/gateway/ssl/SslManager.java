/*
 * Manages the gateway's SSL key store as a state machine whose current State holds the in-memory
 * key store, plus a flag that tells how it was obtained: none, self-signed, CA-signed, or
 * converted from a legacy JKS file. Refreshes re-read the primary PKCS#12 file and fall back to
 * the legacy file only when the primary is absent; they run at startup and then on a repeating
 * timer. Explicit transitions write a new key store file, backing up the old one first, and swap
 * the state. All mutations run under updateLock, while readers take one snapshot of the volatile
 * state. Keys behind pending signing requests live in a separate CSR key store beside the main
 * file, so a CA's returned chain can later be matched to its private key.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Every successful state change is announced by posting a ChangeEvent to the event bus after
 * updateLock is released. A failed refresh keeps the previous state and only logs.
 */
public class SslManager {
    /**
     * Tracks the maximum number of CSR entries that can be created. The default is <b>10</b>. If the system property is
     * specified, it is parsed as an int and that value is used. If the property value is <b>0</b> or <b>&lt;
     * 0</b>, one CSR entry is always allowed.
     * <p>
     * Can be configured using the <i>ignition.ssl.csr.maxEntries</i> system property.
     */
    static final int MAX_CSR_ENTRIES = Integer.parseInt(System.getProperty("ignition.ssl.csr.maxEntries", "10"));

    /**
     * Tracks the refresh rate in minutes. The default is <b>15 minutes</b>. If the system property is specified, it is
     * parsed as a long and that value is used. If the property value is <b>0</b> or <b>&lt; 0</b>, then automatic
     * refresh is disabled.
     * <p>
     * Can be configured using the <i>ignition.ssl.refresh</i> system property.
     */
    static final long REFRESH_RATE_MINUTES = Long.parseLong(System.getProperty("ignition.ssl.refresh", "15"));

    /**
     * Defines the KeyStore type used to store the SSL KeyStore.
     */
    static final String KEY_STORE_TYPE = "pkcs12";

    /**
     * The legacy KeyStore type.
     */
    static final String LEGACY_KEY_STORE_TYPE = "jks";

    /**
     * Defines the name of the CSR KeyStore.
     */
    static final String CSR_KEY_STORE = "csr.pfx";

    /**
     * Pairs a loaded key store with Arrays.hashCode of the exact file bytes it came from or was
     * written as. readState compares that number to decide whether the file changed since the last
     * load.
     */
    private static class DigestedKeyStore {
        private KeyStore instance;
        private int hashCode;

        private DigestedKeyStore(KeyStore instance, int hashCode) {
            this.instance = instance;
            this.hashCode = hashCode;
        }

        private KeyStore getInstance() {
            return instance;
        }

        private int getHashCode() {
            return hashCode;
        }
    }

    /**
     * Immutable snapshot of the manager's lifecycle. The constructors enforce that only names in
     * ENABLED carry a key store, so getKeyStore is non-empty exactly for the enabled states.
     */
    public static class State {
        public enum Name {
            NOT_STARTED, NO_CERTIFICATE, LEGACY_SELF_SIGNED_CERTIFICATE, SELF_SIGNED_CERTIFICATE,
            LEGACY_CA_SIGNED_CERTIFICATE, CA_SIGNED_CERTIFICATE, SHUTDOWN
        }

        /**
         * SHUTDOWN and NOT_STARTED are left out, so most operations that check RUNNING throw
         * IllegalArgumentException before startup and after shutdown.
         */
        private static final EnumSet<Name> RUNNING = EnumSet.of(
            Name.NO_CERTIFICATE,
            Name.SELF_SIGNED_CERTIFICATE,
            Name.CA_SIGNED_CERTIFICATE,
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE);

        private static final EnumSet<Name> ENABLED = EnumSet.of(
            Name.SELF_SIGNED_CERTIFICATE,
            Name.CA_SIGNED_CERTIFICATE,
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE);

        /**
         * Legacy states mean the in-memory store was converted from the legacy JKS file.
         * toNoCertificate uses this set to decide which file to move aside.
         */
        private static final EnumSet<Name> LEGACY = EnumSet.of(
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE);

        /**
         * Shared instance, so refreshInternal can detect "still no certificate" by reference
         * comparison and post no event.
         */
        private static final State NO_CERTIFICATE = new State(Name.NO_CERTIFICATE);

        private final Name name;
        private final DigestedKeyStore keyStore;

        private State(Name name) {
            // Enabled states must not be created without a key store
            Preconditions.checkArgument(!ENABLED.contains(name));

            this.name = name;
            this.keyStore = null;
        }

        private State(Name name, DigestedKeyStore keyStore) {
            // Only enabled states may hold a key store
            Preconditions.checkArgument(ENABLED.contains(name));

            this.name = name;
            this.keyStore = keyStore;
        }

        public Name getName() {
            return name;
        }

        /**
         * For legacy states this is the converted PKCS#12 store, which uses the primary meta's
         * alias and passwords, not the legacy ones.
         */
        public Optional<KeyStore> getKeyStore() {
            return Optional.ofNullable(keyStore)
                .map(DigestedKeyStore::getInstance);
        }

        private Optional<Integer> getHashCode() {
            return Optional.ofNullable(keyStore)
                .map(DigestedKeyStore::getHashCode);
        }
    }

    /**
     * Location and credentials of a key store file. Every caller unwraps the Optionals with
     * orElseThrow, so a missing alias or password surfaces as NoSuchElementException at the point
     * of use.
     */
    public interface KeyStoreMeta {
        Path getPath();

        Optional<String> getAlias();

        Optional<char[]> getPassword();

        Optional<char[]> getPrivateKeyPassword();
    }

    /**
     * The MDC value is an object whose toString reads the state field at log time, so each log
     * line carries the state current when it is written, not the state at construction.
     */
    private final LoggerEx log = LoggerEx.newBuilder()
        .mdcContext("state", new Object() {
            @Override
            public String toString() {
                return state.getName().toString();
            }
        })
        .build("gateway.SslManager");
    /**
     * Serializes every transition, refresh and CSR key store update; the private helpers assert
     * via Thread.holdsLock that the caller already holds it.
     */
    private final Object updateLock = new Object();

    /**
     * Volatile so unlocked readers such as getPrivateKey and getCertificate see the latest State
     * published under updateLock.
     */
    private volatile State state = new State(State.Name.NOT_STARTED);

    private final EventBus eventBus;
    private final KeyStoreMeta keyStoreMeta;
    private final KeyStoreMeta legacyKeyStoreMeta;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Handle of the pending timer task, replaced by each scheduleNextRefresh and cancelled by
     * shutdown; only touched under updateLock.
     */
    private ScheduledFuture nextScheduledRefresh;

    public SslManager(EventBus eventBus,
                      KeyStoreMeta keyStoreMeta,
                      KeyStoreMeta legacyKeyStoreMeta,
                      ExecutorService executorService,
                      ScheduledExecutorService scheduledExecutorService) {
        this.eventBus = eventBus;
        this.keyStoreMeta = keyStoreMeta;
        this.legacyKeyStoreMeta = legacyKeyStoreMeta;
        this.executorService = executorService;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public State getState() {
        return state;
    }

    /**
     * Keeps only aliases equal to the configured one, so the count is 1 when that alias exists and
     * 0 otherwise, and 0 throws.
     */
    private String getAlias(KeyStore keyStore) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        String keyStoreAlias = keyStoreMeta.getAlias()
            .orElseThrow();

        ImmutableList<String> whiteListedAliases = StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(aliases.asIterator(), Spliterator.ORDERED),
                false)
            .filter(alias -> StringUtils.equals(alias, keyStoreAlias))
            .distinct()
            .collect(ImmutableList.toImmutableList());

        int count = whiteListedAliases.size();

        if (count != 1) {
            throw new Exception(String.format("Expected exactly one valid alias in the SSL KeyStore but got %d", count));
        }

        return whiteListedAliases.get(0);
    }

    /**
     * Reads with the primary meta's alias and password; this also fits legacy stores, because
     * LegacyStateReader re-keys them under those values.
     */
    private PrivateKey getPrivateKey(KeyStore keyStore) throws Exception {
        String keyStoreAlias = keyStoreMeta.getAlias()
            .orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword()
            .orElseThrow();
        Key key = keyStore.getKey(keyStoreAlias, privateKeyPassword);
        return (PrivateKey) key;
    }

    /**
     * A key store is accepted when the configured alias exists, its chain is non-empty, and the
     * leaf certificate's public key matches the stored private key. Chain-of-trust verification
     * treats the last certificate as the anchor but only logs on failure, so a chain that does not
     * verify is still loaded.
     */
    private void validateKeyStore(KeyStore keyStore) throws Exception {
        String alias = getAlias(keyStore);
        PrivateKey privateKey = getPrivateKey(keyStore);
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        List<X509Certificate> x509Certificates = Arrays.stream(certificates)
            .map(X509Certificate.class::cast)
            .collect(Collectors.toList());

        if (x509Certificates.isEmpty()) {
            throw new Exception("Empty list of X509 Certificates from the SSL KeyStore");
        }

        // The chain is ordered leaf first, so the last element is the root; for a one-certificate
        // chain the leaf anchors itself.
        X509Certificate trustAnchor = x509Certificates.get(x509Certificates.size() - 1);
        Set<X509Certificate> trustAnchors = Collections.singleton(trustAnchor);

        try {
            CertificateValidationUtil.verifyTrustChain(x509Certificates, trustAnchors, Collections.emptySet(), true);
        } catch (Exception e) {
            log.warn("Unable to verify chain of trust", e);
        }

        X509Certificate x509Certificate = x509Certificates.get(0);

        boolean isValidKeyPair = CertificateValidationUtil.validateKeyPair(x509Certificate, privateKey);

        if (!isValidKeyPair) {
            throw new Exception("SSL KeyStore has invalid Key Pair");
        }
    }

    /**
     * Template for loading a key store file into a State. Subclasses supply the parsing and the
     * two state names, while this class handles missing files, change detection, validation and
     * choosing self-signed versus CA-signed.
     */
    private abstract class AbstractStateReader {
        private final Path path;

        AbstractStateReader(Path path) {
            this.path = path;
        }

        abstract KeyStore createKeyStore(byte[] keyStoreBytes) throws Exception;

        abstract State.Name getSelfSignedStateName();

        abstract State.Name getCaSignedStateName();

        /**
         * Returns empty only when the file does not exist; parse or validation failures propagate
         * as exceptions, and refreshInternal then keeps the old state.
         */
        Optional<State> readState() throws Exception {
            byte[] keyStoreBytes;

            try {
                keyStoreBytes = Files.readAllBytes(path);
            } catch (FileNotFoundException | NoSuchFileException e) {
                return Optional.empty();
            }

            // When the bytes hash the same as the current state's, the current State instance
            // itself is returned, which refreshInternal reads as "unchanged" through reference
            // equality.
            int hashCode = Arrays.hashCode(keyStoreBytes);
            boolean areDigestsEqual = state.getHashCode()
                .filter(currentHashCode -> currentHashCode == hashCode)
                .isPresent();

            if (areDigestsEqual) {
                return Optional.of(state);
            }

            KeyStore keyStore = createKeyStore(keyStoreBytes);

            validateKeyStore(keyStore);

            String keyStoreAlias = keyStoreMeta.getAlias()
                .orElseThrow();

            // Chain length alone decides the kind: 1 certificate means self-signed, 2 or more
            // means CA-signed. A length of 0 cannot pass validateKeyStore, which already throws on
            // an empty chain.
            Certificate[] certificateChain = keyStore.getCertificateChain(keyStoreAlias);
            int len = certificateChain.length;

            State.Name stateName;

            if (len == 1) {
                stateName = getSelfSignedStateName();
            } else if (len > 1) {
                stateName = getCaSignedStateName();
            } else {
                throw new Exception(String.format("Unexpected certificate chain length of %d.", len));
            }

            DigestedKeyStore digestedKeyStore = new DigestedKeyStore(keyStore, hashCode);
            State newState = new State(stateName, digestedKeyStore);

            return Optional.of(newState);
        }
    }

    /**
     * Reads the primary PKCS#12 file using the primary meta's password.
     */
    private class StateReader extends AbstractStateReader {
        StateReader() {
            super(keyStoreMeta.getPath());
        }

        @Override
        KeyStore createKeyStore(byte[] keyStoreBytes) throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            char[] keyStorePassword = SslManager.this.keyStoreMeta.getPassword()
                .orElseThrow();

            try (
                ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes)
            ) {
                keyStore.load(is, keyStorePassword);
            }

            return keyStore;
        }

        @Override
        State.Name getSelfSignedStateName() {
            return State.Name.SELF_SIGNED_CERTIFICATE;
        }

        @Override
        State.Name getCaSignedStateName() {
            return State.Name.CA_SIGNED_CERTIFICATE;
        }
    }

    /**
     * Reads the legacy JKS file and converts it into a fresh in-memory PKCS#12 store keyed under
     * the primary alias and passwords. Everything downstream can then treat legacy and primary
     * states alike. The file on disk is not rewritten.
     */
    private class LegacyStateReader extends AbstractStateReader {
        LegacyStateReader() {
            super(legacyKeyStoreMeta.getPath());
        }

        @Override
        KeyStore createKeyStore(byte[] keyStoreBytes) throws Exception {
            KeyStore keyStore = KeyStore.getInstance(LEGACY_KEY_STORE_TYPE);
            char[] keyStorePassword = legacyKeyStoreMeta.getPassword().orElseThrow();

            try (
                ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes)
            ) {
                keyStore.load(is, keyStorePassword);
            }

            String keyStoreAlias = legacyKeyStoreMeta.getAlias().orElseThrow();
            char[] privateKeyPassword = legacyKeyStoreMeta.getPrivateKeyPassword().orElseThrow();

            // The key is unlocked with the legacy private key password here, then stored again
            // below under the primary private key password.
            Key privateKey = keyStore.getKey(keyStoreAlias, privateKeyPassword);
            Certificate[] certificateChain = keyStore.getCertificateChain(keyStoreAlias);

            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStorePassword = SslManager.this.keyStoreMeta.getPassword().orElseThrow();
            privateKeyPassword = SslManager.this.keyStoreMeta.getPrivateKeyPassword().orElseThrow();

            // Loading with a null stream initializes an empty store, which is required before
            // setKeyEntry can be called.
            keyStore.load(null, keyStorePassword);

            keyStoreAlias = SslManager.this.keyStoreMeta.getAlias().orElseThrow();

            keyStore.setKeyEntry(keyStoreAlias, privateKey, privateKeyPassword, certificateChain);

            return keyStore;
        }

        @Override
        State.Name getSelfSignedStateName() {
            return State.Name.LEGACY_SELF_SIGNED_CERTIFICATE;
        }

        @Override
        State.Name getCaSignedStateName() {
            return State.Name.LEGACY_CA_SIGNED_CERTIFICATE;
        }
    }

    /**
     * Lets the output stream be opened lazily and throw IOException; serializeKeyStore opens it
     * only after its state check passes and closes it afterwards.
     */
    @FunctionalInterface
    public interface OutputStreamSupplier {
        OutputStream get() throws IOException;
    }

    /**
     * Carries no data. Subscribers must call getState to see what changed, and each post uses a
     * new anonymous instance.
     */
    public interface ChangeEvent {
        // Empty
    }

    /**
     * Schedules a single run rather than a fixed-rate task. That run re-enters refresh(true),
     * which schedules the next one, forming a chain that continues until shutdown cancels the
     * pending handle.
     */
    private void scheduleNextRefresh() {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        if (REFRESH_RATE_MINUTES > 0) {
            // The timer thread only hands the work to executorService, so the refresh itself,
            // including its file I/O, runs on the executor.
            nextScheduledRefresh = scheduledExecutorService.schedule(
                () -> executorService.submit(() -> refresh(true)),
                REFRESH_RATE_MINUTES,
                TimeUnit.MINUTES);
            log.debugf("Scheduled next automatic refresh %d minutes from now", REFRESH_RATE_MINUTES);
        } else {
            log.info("Automatic refresh is disabled");
        }
    }

    /**
     * The schedule flag is true only for timer-driven runs; the public refresh() passes false so a
     * manual refresh does not start a second timer chain.
     */
    private void refresh(boolean schedule) {
        boolean stateChanged;

        synchronized (updateLock) {
            stateChanged = refreshInternal();

            if (schedule) {
                scheduleNextRefresh();
            }
        }

        // Posting happens after the synchronized block, so subscribers are not invoked while
        // updateLock is held.
        if (stateChanged) {
            eventBus.post(new ChangeEvent() {/** Empty */});
        }
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * @return <code>true</code> if the state changed. <code>false</code> otherwise.
     */
    private boolean refreshInternal() {
        // Order matters: the primary file is tried first, and the legacy file is read only when
        // the primary does not exist. A primary file that exists but fails to load keeps the
        // current state and never falls back to legacy.
        Preconditions.checkArgument(Thread.holdsLock(updateLock));
        checkState(State.RUNNING);

        Optional<State> optionalNewState;

        try {
            optionalNewState = new StateReader().readState();
        } catch (Exception e) {
            log.warn("Unable to refresh state.", e);
            return false;
        }

        if (optionalNewState.isPresent()) {
            State newState = optionalNewState.get();

            // Reference equality works because readState returns the current instance when the
            // file hash is unchanged.
            if (newState == state) {
                log.debug("State remains unchanged");
                return false;
            }

            state = newState;

            log.info("State refreshed");
            return true;
        }

        try {
            optionalNewState = new LegacyStateReader().readState();
        } catch (Exception e) {
            log.warn("Unable to refresh legacy state.", e);
            return false;
        }

        // Both files absent maps to the shared NO_CERTIFICATE instance, so a repeated absence
        // reports no change.
        State newState = optionalNewState.orElse(State.NO_CERTIFICATE);

        if (newState == state) {
            log.debug("State remains unchanged");
            return false;
        }

        state = newState;

        log.info("State refreshed");

        return true;
    }

    /**
     * startup is allowed once: it requires NOT_STARTED, and no method returns the state to that
     * name. The initial refresh result is discarded, so no ChangeEvent is posted for the first
     * load.
     */
    public void startup() {
        synchronized (updateLock) {
            // Expect that the state was previously not started
            checkState(State.Name.NOT_STARTED);

            // Set the current state to NO_CERTIFICATE, so that the refresh below is allowed to run
            state = State.NO_CERTIFICATE;
            refreshInternal();
            scheduleNextRefresh();
        }
    }

    /**
     * Throws IllegalArgumentException naming the offending state. The static overloads check a
     * caller-held snapshot, while the instance overloads read the live field and require
     * updateLock.
     */
    private static void checkState(State actualState, EnumSet<State.Name> allowedStates) {
        State.Name stateName = actualState.getName();
        boolean isStateValid = allowedStates.contains(stateName);

        Preconditions.checkArgument(isStateValid, "State is %s", stateName);
    }

    private static void checkState(State actualState, State.Name first, State.Name... others) {
        checkState(actualState, EnumSet.of(first, others));
    }

    @GuardedBy("updateLock")
    private void checkState(EnumSet<State.Name> allowedStates) {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));
        checkState(state, allowedStates);
    }

    @GuardedBy("updateLock")
    private void checkState(State.Name first, State.Name... others) {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));
        checkState(state, first, others);
    }

    /**
     * The CSR store sits beside the main key store file as csr.pfx and shares its password. When
     * absent, an empty store is created and written immediately, so even read-only callers like
     * hasPrivateKey can create the file.
     */
    private KeyStore getOrCreateCsrKeyStore() throws Exception {
        Path parent = keyStoreMeta.getPath().getParent();
        Path csrPath = parent.resolve(CSR_KEY_STORE);

        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
        char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();

        if (Files.exists(csrPath)) {
            try (InputStream is = Files.newInputStream(csrPath)) {
                keyStore.load(is, keyStorePassword);
            }
        } else {
            keyStore.load(null, keyStorePassword);

            try (OutputStream os = Files.newOutputStream(csrPath)) {
                keyStore.store(os, keyStorePassword);
            }
        }

        return keyStore;
    }

    /**
     * Overwrites csr.pfx in place; callers must hold updateLock so concurrent CSR updates do not
     * interleave.
     */
    private void storeCsrKeyStore(KeyStore keyStore) throws Exception {
        Path parent = keyStoreMeta.getPath().getParent();
        Path csrPath = parent.resolve(CSR_KEY_STORE);

        try (OutputStream os = Files.newOutputStream(csrPath)) {
            char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
            keyStore.store(os, keyStorePassword);
        }
    }

    private X509Certificate generateSelfSignedCertificate(
        SelfSignedCertificateDetails selfSignedCertificateDetails, KeyPair keyPair) throws Exception {
        SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();

        return new SelfSignedCertificateBuilder(keyPair, generator)
            .setCommonName(
                selfSignedCertificateDetails.getCommonName()
                    .orElse(null))
            .setOrganization(
                selfSignedCertificateDetails.getOrganization()
                    .orElse(null))
            .setOrganizationalUnit(selfSignedCertificateDetails.getOrganizationalUnit())
            .setStreet(selfSignedCertificateDetails.getStreet())
            .setLocalityName(
                selfSignedCertificateDetails.getLocality()
                    .orElse(null))
            .setStateName(
                selfSignedCertificateDetails.getState()
                    .orElse(null))
            .setCountryCode(
                selfSignedCertificateDetails.getCountry()
                    .orElse(null))
            .setPostalCode(
                selfSignedCertificateDetails.getPostalCode()
                    .orElse(null))
            .setEmail(
                selfSignedCertificateDetails.getEmail()
                    .orElse(null))
            .setValidityPeriod(
                selfSignedCertificateDetails.getExpiresIn()
                    .map(Period::ofDays)
                    .orElse(null))
            .setDnsNames(selfSignedCertificateDetails.getSubjectAlternativeNames(SelfSignedCertificateDetails.SubjectAlternateName.DNS)
                .stream()
                .filter(Predicate.not(InetAddresses::isInetAddress))
                .collect(ImmutableList.toImmutableList()))
            .setIpAddresses(selfSignedCertificateDetails.getSubjectAlternativeNames(SelfSignedCertificateDetails.SubjectAlternateName.IP)
                .stream()
                .filter(InetAddresses::isInetAddress)
                .collect(ImmutableList.toImmutableList()))
            .setApplicationUri(
                selfSignedCertificateDetails.getApplicationUri()
                    .orElse(null))
            .build();
    }

    /**
     * Builds an in-memory store with a one-certificate chain under the primary alias, which
     * readState later classifies as SELF_SIGNED_CERTIFICATE.
     */
    private KeyStore generateKeyStore(SelfSignedCertificateDetails selfSignedCertificateDetails) throws Exception {
        KeyPair keyPair = selfSignedCertificateDetails.generateKeyPair();
        X509Certificate cert = generateSelfSignedCertificate(selfSignedCertificateDetails, keyPair);

        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);

        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

        keyStore.load(null, keyStorePassword);

        keyStore.setKeyEntry(keyStoreAlias, keyPair.getPrivate(), privateKeyPassword, new Certificate[] {cert});

        return keyStore;
    }

    /**
     * Hashes the key's encoded bytes with SHA-256 and returns 64 upper-case hex characters. The
     * CSR store uses this string as the alias, so a public key leads straight to its private key.
     */
    static String sha256Fingerprint(Key key) {
        byte[] keyBytes = key.getEncoded();
        byte[] keyHashBytes = Hashing.sha256().hashBytes(keyBytes).asBytes();

        return BaseEncoding.base16().encode(keyHashBytes);
    }

    /**
     * Creates the CSR, then records its private key in the CSR store, first dropping the oldest
     * key entries so that at most max(1, MAX_CSR_ENTRIES) remain after the add.
     */
    @GuardedBy("updateLock")
    private PKCS10CertificationRequest generateCertificateSigningRequest(
        PrivateKey privateKey, X509Certificate certificate) throws Exception {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));

        PKCS10CertificationRequest csr = CertificateUtil.generateCsr(privateKey, certificate);
        KeyStore csrKeyStore = getOrCreateCsrKeyStore();

        // Min-heap ordered by creation time, so poll returns the oldest entry first.
        PriorityQueue<Pair<String, Long>> queue = new PriorityQueue<>(
            10, Comparator.comparing(Pair::getValue));
        Enumeration<String> aliases = csrKeyStore.aliases();

        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();

            // Skip trusted certificate entries
            if (csrKeyStore.isKeyEntry(alias)) {
                long created = csrKeyStore.getCreationDate(alias).getTime();
                queue.add(Pair.of(alias, created));
            }
        }

        // Pruning runs before the insert. With MAX_CSR_ENTRIES = 10 and 10 key entries, one is
        // removed, leaving 9, and the add brings it back to 10. With 0 or a negative value, max(1,
        // n) = 1 empties the store before the single new entry is added. Trusted certificate
        // entries are neither counted nor removed.
        while (queue.size() >= Math.max(1, MAX_CSR_ENTRIES)) {
            Pair<String, Long> entry = queue.poll();

            if (entry != null) {
                String alias = entry.getKey();
                Long created = entry.getValue();
                csrKeyStore.deleteEntry(entry.getKey());

                log.debugf("Removed csr entry %s (created %s).", alias, new Date(created));
            }
        }

        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword()
            .orElseThrow();

        // Generate the fingerprint of the public key to be able to quickly retrieve the private key later on
        PublicKey publicKey = certificate.getPublicKey();
        String fingerprint = sha256Fingerprint(publicKey);

        // Storing under an existing fingerprint replaces that entry, for example when a CSR is
        // generated twice for the same current key.
        csrKeyStore.setKeyEntry(fingerprint, privateKey, privateKeyPassword, new X509Certificate[] {certificate});

        // The CSR is returned only after its private key is persisted, so a chain signed for it
        // can later be matched by findCsrPrivateKey.
        storeCsrKeyStore(csrKeyStore);

        return csr;
    }

    /**
     * Makes a fresh key pair for a future certificate. The self-signed certificate only carries
     * the subject and public key into the CSR. The main key store and the state stay untouched,
     * and no event is posted.
     */
    PKCS10CertificationRequest generateCertificateSigningRequest(
        SelfSignedCertificateDetails selfSignedCertificateDetails) throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);

            KeyPair keyPair = selfSignedCertificateDetails.generateKeyPair();
            X509Certificate cert = generateSelfSignedCertificate(selfSignedCertificateDetails, keyPair);

            PrivateKey privateKey = keyPair.getPrivate();

            return generateCertificateSigningRequest(privateKey, cert);
        }
    }

    /**
     * Allowed only from NO_CERTIFICATE; an existing certificate must first be removed with
     * toNoCertificate.
     */
    void toSelfSignedCertificate(SelfSignedCertificateDetails selfSignedCertificateDetails)
        throws Exception {
        synchronized (updateLock) {
            checkState(State.Name.NO_CERTIFICATE);

            KeyStore keyStore = generateKeyStore(selfSignedCertificateDetails);
            char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();

            // Move the existing KeyStore (if it exists) to a backup file
            Path keyStorePath = keyStoreMeta.getPath();

            // Any file still at the primary path (for example one that failed validation) is
            // renamed to "<name>.bk", replacing an earlier backup.
            if (Files.exists(keyStorePath)) {
                Path toPath = keyStorePath.getParent()
                    .resolve(String.format("%s.bk", keyStorePath.getFileName().toString()));

                log.debugf("Moving KeyStore from %s to %s", keyStorePath, toPath);

                Files.move(keyStorePath, toPath, StandardCopyOption.REPLACE_EXISTING);
            }

            // Serializing to memory first lets the hash be computed from the same bytes written to
            // disk. The next refresh then finds an equal hash, keeps this State instance and posts
            // no duplicate event.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            keyStore.store(baos, keyStorePassword);

            byte[] keyStoreBytes = baos.toByteArray();

            Files.write(keyStorePath, keyStoreBytes);

            int hashCode = Arrays.hashCode(keyStoreBytes);
            DigestedKeyStore digestedKeyStore = new DigestedKeyStore(keyStore, hashCode);

            state = new State(State.Name.SELF_SIGNED_CERTIFICATE, digestedKeyStore);
        }

        eventBus.post(new ChangeEvent() {/** Empty*/});
    }

    /**
     * In legacy states the data came from the legacy file, because the primary did not exist, so
     * that is the file moved aside. After the move the next refresh finds no usable file and stays
     * at NO_CERTIFICATE. If the file is already gone, Files.move throws and the state is left as
     * it was.
     */
    public void toNoCertificate() throws IOException {
        synchronized (updateLock) {
            checkState(State.ENABLED);

            // Move the existing KeyStore to a backup file
            Path fromPath;

            if (State.LEGACY.contains(state.name)) {
                fromPath = legacyKeyStoreMeta.getPath();
            } else {
                fromPath = keyStoreMeta.getPath();
            }

            Path toPath = fromPath.getParent()
                .resolve(String.format("%s.bk", fromPath.getFileName().toString()));

            log.debugf("Moving KeyStore from %s to %s", fromPath, toPath);

            Files.move(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);

            state = State.NO_CERTIFICATE;
        }

        eventBus.post(new ChangeEvent() {/** Empty*/});
    }

    /**
     * Reads the volatile field once, so the state check and the key lookup use the same snapshot
     * even if a transition happens concurrently.
     */
    public PrivateKey getPrivateKey() throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);

        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

        return (PrivateKey) keyStore.getKey(keyStoreAlias, privateKeyPassword);
    }

    /**
     * Enabled states always report true without inspecting the store. In NO_CERTIFICATE the result
     * is true only if the CSR store holds at least one key entry whose creation date can be read.
     * Every key store error is logged at debug and yields false rather than propagating.
     */
    boolean hasPrivateKey() {
        State stateRef = state;
        checkState(stateRef, State.RUNNING);

        if (Objects.equals(stateRef.getName(), State.Name.NO_CERTIFICATE)) {
            KeyStore csrKeyStore;

            try {
                csrKeyStore = getOrCreateCsrKeyStore();
            } catch (Exception e) {
                log.debug("Unable to get or create the CSR key store", e);

                return false;
            }

            Enumeration<String> aliases;

            try {
                aliases = csrKeyStore.aliases();
            } catch (KeyStoreException e) {
                log.debug("Unable to get the aliases in the CSR key store", e);

                return false;
            }

            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                boolean isKeyEntry;

                try {
                    isKeyEntry = csrKeyStore.isKeyEntry(alias);
                } catch (KeyStoreException e) {
                    log.debugf("Cannot determine if CSR key store entry with alias %s is a key entry", alias, e);
                    isKeyEntry = false;
                }

                if (isKeyEntry) {
                    Date creationDate;

                    try {
                        creationDate = csrKeyStore.getCreationDate(alias);
                    } catch (KeyStoreException e) {
                        log.debugf("Cannot determine the creation date for CSR key store entry with alias %s", alias, e);
                        creationDate = null;
                    }

                    if (creationDate != null) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Returns the leaf certificate for the primary alias from the snapshot's in-memory store.
     */
    X509Certificate getCertificate() throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);

        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();

        return (X509Certificate) keyStore.getCertificate(keyStoreAlias);
    }

    /**
     * Returned leaf first, in key store order; a self-signed state yields a one-element list.
     */
    ImmutableList<X509Certificate> getCertificateChain() throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);

        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();

        return Arrays.stream(keyStore.getCertificateChain(keyStoreAlias))
            .map(X509Certificate.class::cast)
            .collect(ImmutableList.toImmutableList());
    }

    /**
     * Produces a CSR for the key already in use, so the returned CA chain can replace the current
     * certificate without a new key. The key is also copied into the CSR store under its
     * fingerprint.
     */
    PKCS10CertificationRequest generateCertificateSigningRequest() throws Exception {
        synchronized (updateLock) {
            checkState(State.ENABLED);

            KeyStore keyStore = state.getKeyStore().orElseThrow();
            String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
            char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyStoreAlias, privateKeyPassword);
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(keyStoreAlias);

            return generateCertificateSigningRequest(privateKey, cert);
        }
    }

    /**
     * Writes the in-memory PKCS#12 store with the primary password. For legacy states this emits
     * the converted store, not the original JKS bytes.
     */
    public void serializeKeyStore(OutputStreamSupplier outputStreamSupplier) throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);

        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();

        try (OutputStream os = outputStreamSupplier.get()) {
            keyStore.store(os, keyStorePassword);
        }
    }

    /**
     * Unlike validateKeyStore, a chain that fails trust verification here propagates the exception
     * before any file is touched. A leaf that does not match privateKey throws too. Only after
     * both checks pass is the old file backed up and the new one written. Callers post the
     * ChangeEvent after releasing the lock.
     */
    @GuardedBy("updateLock")
    private void toCaSignedCertificateInternal(PrivateKey privateKey, X509Certificate... certificateChain)
        throws Exception {
        Preconditions.checkArgument(Thread.holdsLock(updateLock));
        checkState(State.RUNNING);

        int len = certificateChain.length;

        // A single-certificate chain is rejected; self-signed certificates go through
        // toSelfSignedCertificate instead.
        Preconditions.checkArgument(len > 1, "Expected the certificate chain to contain more than one entry but got %s", len);

        X509Certificate trustAnchor = certificateChain[len - 1];
        Set<X509Certificate> trustAnchors = Collections.singleton(trustAnchor);

        CertificateValidationUtil.verifyTrustChain(
            Arrays.asList(certificateChain),
            trustAnchors,
            Collections.emptySet(),
            true);

        X509Certificate x509Certificate = certificateChain[0];

        boolean isValidKeyPair = CertificateValidationUtil.validateKeyPair(x509Certificate, privateKey);

        if (!isValidKeyPair) {
            throw new Exception("SSL KeyStore has invalid Key Pair");
        }

        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);

        keyStore.load(null, keyStorePassword);
        keyStore.setKeyEntry(keyStoreAlias, privateKey, privateKeyPassword, certificateChain);

        // Move the existing KeyStore (if it exists) to a backup file
        Path keyStorePath = keyStoreMeta.getPath();

        if (Files.exists(keyStorePath)) {
            Path toPath = keyStorePath.getParent()
                .resolve(String.format("%s.bk", keyStorePath.getFileName().toString()));

            log.debugf("Moving KeyStore from %s to %s", keyStorePath, toPath);

            Files.move(keyStorePath, toPath, StandardCopyOption.REPLACE_EXISTING);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        keyStore.store(baos, keyStorePassword);

        byte[] keyStoreBytes = baos.toByteArray();

        // Written bytes and recorded hash come from the same buffer, so the next refresh sees no
        // change and keeps this state.
        Files.write(keyStorePath, keyStoreBytes);

        int hashCode = Arrays.hashCode(keyStoreBytes);
        DigestedKeyStore digestedKeyStore = new DigestedKeyStore(keyStore, hashCode);

        state = new State(State.Name.CA_SIGNED_CERTIFICATE, digestedKeyStore);
    }

    /**
     * Caller supplies the key explicitly; no lookup in the current or CSR store takes place.
     */
    void toCaSignedCertificate(PrivateKey privateKey, X509Certificate... certificateChain) throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            toCaSignedCertificateInternal(privateKey, certificateChain);
        }

        eventBus.post(new ChangeEvent() {/** Empty */});
    }

    /**
     * Looks up the fingerprint alias first, which is constant-time for keys stored by
     * generateCertificateSigningRequest. It falls back to testing every key entry against
     * publicKey, so keys stored under other aliases are still found. Uses
     * Preconditions.checkState, so a missing lock raises IllegalStateException here rather than
     * IllegalArgumentException.
     */
    @GuardedBy("updateLock")
    private Optional<PrivateKey> findCsrPrivateKey(PublicKey publicKey) throws Exception {
        Preconditions.checkState(Thread.holdsLock(updateLock));

        KeyStore keyStore = getOrCreateCsrKeyStore();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword()
            .orElseThrow();

        String fingerprint = sha256Fingerprint(publicKey);
        PrivateKey privateKey;

        // First attempt to look up the private key by the public key fingerprint alias
        if (keyStore.containsAlias(fingerprint) && keyStore.isKeyEntry(fingerprint)) {
            privateKey = (PrivateKey) keyStore.getKey(fingerprint, privateKeyPassword);

            if (CertificateValidationUtil.validateKeyPair(publicKey, privateKey)) {
                return Optional.of(privateKey);
            }
        }

        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            String next = aliases.nextElement();

            if (keyStore.isKeyEntry(next)) {
                privateKey = (PrivateKey) keyStore.getKey(next, privateKeyPassword);
                if (CertificateValidationUtil.validateKeyPair(publicKey, privateKey)) {
                    return Optional.of(privateKey);
                }
            }
        }

        return Optional.empty();
    }

    private static Exception cannotFindPrivateKey() {
        return new Exception("Could not find a suitable private key");
    }

    /**
     * Tries the key of the current certificate first, then the CSR store; throws when neither
     * matches publicKey. In NO_CERTIFICATE only the CSR store is searched.
     */
    PrivateKey findPrivateKey(PublicKey publicKey) throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);

            if (State.ENABLED.contains(state.getName())) {
                KeyStore keyStore = state.getKeyStore().orElseThrow();
                PrivateKey privateKeyCandidate = getPrivateKey(keyStore);

                if (CertificateValidationUtil.validateKeyPair(publicKey, privateKeyCandidate)) {
                    return privateKeyCandidate;
                }
            }

            return findCsrPrivateKey(publicKey).orElseThrow(SslManager::cannotFindPrivateKey);
        }
    }

    /**
     * Picks the private key by matching chain[0]'s public key. In NO_CERTIFICATE only the CSR
     * store is searched; otherwise the current key is tried first, then the CSR store. For
     * example, if a CSR was made with fresh details while self-signed, the current key does not
     * match and the CSR entry is used. No file is changed when no key is found.
     */
    void toCaSignedCertificate(X509Certificate... certificateChain) throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);

            int len = certificateChain.length;
            Preconditions.checkArgument(len > 1, "Expected the certificate chain to contain more than one" +
                " entry but got %s", len);

            PublicKey publicKey = certificateChain[0].getPublicKey();

            if (Objects.equals(state.getName(), State.Name.NO_CERTIFICATE)) {
                Optional<PrivateKey> privateKey = findCsrPrivateKey(publicKey);

                if (!privateKey.isPresent()) {
                    throw cannotFindPrivateKey();
                }

                toCaSignedCertificateInternal(privateKey.get(), certificateChain);
            } else {
                KeyStore keyStore = state.getKeyStore().orElseThrow();
                PrivateKey privateKeyCandidate = getPrivateKey(keyStore);

                if (CertificateValidationUtil.validateKeyPair(publicKey, privateKeyCandidate)) {
                    toCaSignedCertificateInternal(privateKeyCandidate, certificateChain);
                } else {
                    Optional<PrivateKey> privateKey = findCsrPrivateKey(publicKey);

                    if (!privateKey.isPresent()) {
                        throw cannotFindPrivateKey();
                    }

                    toCaSignedCertificateInternal(privateKey.get(), certificateChain);
                }
            }
        }

        eventBus.post(new ChangeEvent() {/** Empty */});
    }

    /**
     * Cancels the scheduled refresh. Once the manager has been shut down, no further operations can mutate it.
     */
    public void shutdown() {
        // Only a running manager can be shut down, and SHUTDOWN is outside RUNNING, so every later
        // mutating call and refresh fails its state check.
        synchronized (updateLock) {
            checkState(State.RUNNING);
            state = new State(State.Name.SHUTDOWN);

            if (nextScheduledRefresh != null) {
                // cancel(false) leaves a refresh that has already started running uninterrupted;
                // once it reaches its state check it finds SHUTDOWN.
                nextScheduledRefresh.cancel(false);
                nextScheduledRefresh = null;
            }
        }
    }
}
