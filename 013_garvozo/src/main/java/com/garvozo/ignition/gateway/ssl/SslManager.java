/*
 * Keeps the gateway's SSL key store in memory and records which kind of certificate it holds as an
 * immutable State, swapped while holding one lock. At startup, and then on a timer that
 * reschedules itself, refresh reads the PKCS#12 file. When that file is absent it reads a legacy
 * JKS file and converts it in memory, validates the result, and replaces the state only when the
 * file's hash differs. Transition methods can generate a self-signed key store, install a
 * CA-signed chain whose private key comes from the current store or from a separate CSR key store,
 * or move the file aside to return to no certificate. Transitions other than startup and shutdown
 * post a change event after releasing updateLock; the read-only getters take one volatile snapshot
 * of the state without locking.
 */
package com.garvozo.ignition.gateway.ssl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.garvozo.ignition.common.SystemProps;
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
import java.util.ArrayList;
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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.ImmutableList.toImmutableList;

public class SslManager {

    /**
     * Upper bound on key entries kept in the CSR key store; zero or negative values are treated as
     * 1 when old entries are evicted.
     */
    static final int MAX_CSR_ENTRIES = SystemProps.SSL_CSR_MAX_ENTRIES.getValue();

    /**
     * Delay between automatic refreshes; a value of zero or less disables the timer, so the state
     * changes only through explicit refresh calls or transitions.
     */
    static final long REFRESH_RATE_MINUTES = SystemProps.SSL_REFRESH_RATE.getValue();

    static final String KEY_STORE_TYPE = "pkcs12";

    static final String LEGACY_KEY_STORE_TYPE = "jks";

    /**
     * File name of the CSR key store, resolved in the same directory as the main key store and
     * protected by the main key store password.
     */
    static final String CSR_KEY_STORE = "csr.pfx";

    /**
     * Pairs a loaded key store with Arrays.hashCode of the exact bytes it was read from or written
     * as, so a later refresh can tell whether the file changed without parsing it again.
     */
    private static class DigestedKeyStore {

        private final KeyStore keyStore;

        private final int hashCode;

        private DigestedKeyStore(KeyStore keyStore, int hashCode) {
            this.keyStore = keyStore;
            this.hashCode = hashCode;
        }

        private KeyStore getKeyStore() {
            return keyStore;
        }

        private int getHashCode() {
            return hashCode;
        }
    }

    /**
     * Immutable snapshot of the manager's condition; a new instance replaces the old one on every
     * transition, so a reader holding a reference never sees a half-updated state.
     */
    public static class State {

        public enum Name {
            NOT_STARTED,
            NO_CERTIFICATE,
            LEGACY_SELF_SIGNED_CERTIFICATE,
            SELF_SIGNED_CERTIFICATE,
            LEGACY_CA_SIGNED_CERTIFICATE,
            CA_SIGNED_CERTIFICATE,
            SHUTDOWN
        }

        /**
         * States between startup and shutdown; most operations require one of these.
         */
        private static final EnumSet<Name> RUNNING = EnumSet.of(
            Name.NO_CERTIFICATE,
            Name.SELF_SIGNED_CERTIFICATE,
            Name.CA_SIGNED_CERTIFICATE,
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE
        );

        /**
         * States that carry a key store; exactly these names are accepted by the two-argument
         * constructor.
         */
        private static final EnumSet<Name> ENABLED = EnumSet.of(
            Name.SELF_SIGNED_CERTIFICATE,
            Name.CA_SIGNED_CERTIFICATE,
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE
        );

        /**
         * States whose key store was converted from the legacy JKS file rather than read from the
         * main PKCS#12 file.
         */
        private static final EnumSet<Name> LEGACY = EnumSet.of(
            Name.LEGACY_SELF_SIGNED_CERTIFICATE,
            Name.LEGACY_CA_SIGNED_CERTIFICATE
        );

        /**
         * Shared instance, so refreshInternal can detect "still no certificate" by comparing
         * references.
         */
        private static final State NO_CERTIFICATE = new State(Name.NO_CERTIFICATE);

        private final Name name;

        private final DigestedKeyStore keyStore;

        /**
         * Rejects key-store-bearing names, which keeps the rule that a state has a key store
         * exactly when its name is in ENABLED.
         */
        private State(Name name) {
            checkArgument(!ENABLED.contains(name));
            this.name = name;
            this.keyStore = null;
        }

        private State(Name name, DigestedKeyStore keyStore) {
            checkArgument(ENABLED.contains(name));
            this.name = name;
            this.keyStore = keyStore;
        }

        public Name getName() {
            return name;
        }

        public Optional<KeyStore> getKeyStore() {
            return Optional.ofNullable(keyStore).map(DigestedKeyStore::getKeyStore);
        }

        private Optional<Integer> getHashCode() {
            return Optional.ofNullable(keyStore).map(DigestedKeyStore::getHashCode);
        }
    }

    public interface KeyStoreMeta {
        Path getPath();

        Optional<String> getAlias();

        Optional<char[]> getPassword();

        Optional<char[]> getPrivateKeyPassword();
    }

    /**
     * The anonymous object's toString is evaluated each time a line is logged, so every log entry
     * is tagged with the state name current at that moment, not the one at construction.
     */
    private final LoggerEx log = LoggerEx
        .newBuilder()
        .mdcContext("state", new Object() {
            @Override
            public String toString() {
                return state.getName().toString();
            }
        })
        .build("gateway.SslManager");

    /**
     * Guards every state transition and nextScheduledRefresh; several private helpers assert that
     * the caller already holds it.
     */
    private final Object updateLock = new Object();

    /**
     * Volatile so the lock-free getters read the latest state assigned under updateLock.
     */
    private volatile State state = new State(State.Name.NOT_STARTED);

    private final EventBus eventBus;

    private final KeyStoreMeta keyStoreMeta;

    private final KeyStoreMeta legacyKeyStoreMeta;

    private final ExecutorService executorService;

    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Handle of the single pending timer refresh, kept so shutdown can cancel it; written only
     * while updateLock is held.
     */
    private ScheduledFuture<?> nextScheduledRefresh;

    public SslManager(
        EventBus eventBus,
        KeyStoreMeta keyStoreMeta,
        KeyStoreMeta legacyKeyStoreMeta,
        ExecutorService executorService,
        ScheduledExecutorService scheduledExecutorService
    ) {
        this.eventBus = eventBus;
        this.keyStoreMeta = keyStoreMeta;
        this.legacyKeyStoreMeta = legacyKeyStoreMeta;
        this.executorService = executorService;
        this.scheduledExecutorService = scheduledExecutorService;

        // A failure here is only logged, so construction still succeeds and later writes to the
        // key store path fail on their own.
        try {
            Files.createDirectories(keyStoreMeta.getPath().getParent());
        } catch (IOException e) {
            log.error("Unable to create parent directory for keystore", e);
        }
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public State getState() {
        return state;
    }

    /**
     * Filters the store's aliases down to those equal to the configured alias; for example,
     * aliases {"ssl", "other"} with "ssl" configured yield a count of 1 and pass, while a store
     * lacking "ssl" yields 0 and throws. A missing configured alias throws NoSuchElementException.
     */
    private String getAlias(KeyStore keyStore) throws Exception {
        Enumeration<String> aliases = keyStore.aliases();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        ImmutableList<String> whiteListedAliases = StreamSupport
            .stream(Spliterators.spliteratorUnknownSize(aliases.asIterator(), Spliterator.ORDERED), false)
            .filter(alias -> StringUtils.equals(alias, keyStoreAlias))
            .distinct()
            .collect(toImmutableList());
        int count = whiteListedAliases.size();
        if (count != 1) {
            throw new Exception(String.format("Expected exactly one valid alias in the SSL KeyStore but got %d", count));
        }
        return whiteListedAliases.get(0);
    }

    /**
     * Reads the key under the configured alias with the private key password; the cast fails if
     * that entry holds another kind of key.
     */
    private PrivateKey getPrivateKey(KeyStore keyStore) throws Exception {
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();
        Key key = keyStore.getKey(keyStoreAlias, privateKeyPassword);
        return (PrivateKey) key;
    }

    /**
     * Requires the configured alias to be present, a non-empty chain and a leaf certificate that
     * matches the private key. Any of these failing throws, which makes readState and
     * refreshInternal keep the old state.
     */
    private void validateKeyStore(KeyStore keyStore) throws Exception {
        String alias = getAlias(keyStore);

        PrivateKey privateKey = getPrivateKey(keyStore);

        Certificate[] certificates = keyStore.getCertificateChain(alias);
        List<X509Certificate> x509Certificates = Arrays
            .stream(certificates)
            .map(X509Certificate.class::cast)
            .collect(Collectors.toList());
        if (x509Certificates.isEmpty()) {
            throw new Exception("Empty list of X509 Certificates from the SSL KeyStore");
        }
        // The last certificate of the chain is taken as its own trust anchor; for a chain of
        // length 1 the leaf checks against itself.
        X509Certificate trustAnchor = x509Certificates.get(x509Certificates.size() - 1);
        Set<X509Certificate> trustAnchors = Collections.singleton(trustAnchor);
        // A chain that cannot be verified is only logged, so a key store with a broken chain is
        // still accepted as long as its key pair matches.
        try {
            CertificateValidationUtil.verifyTrustChain(x509Certificates, trustAnchors, Collections.emptySet(), true);
        } catch (Exception e) {
            log.warn("Unable to verify chain of trust", e);
        }

        // Index 0 is the leaf; only its public key is compared against the private key.
        X509Certificate x509Certificate = x509Certificates.get(0);
        boolean isValidKeyPair = CertificateValidationUtil.validateKeyPair(x509Certificate, privateKey);
        if (!isValidKeyPair) {
            throw new Exception("SSL KeyStore has invalid Key Pair");
        }
    }

    /**
     * Shared read-and-classify steps for the current and legacy key store files; subclasses supply
     * only the parsing and the two state names they map to.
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
         * Returns empty only when the file does not exist, returns the current state object itself
         * when the bytes hash the same, and otherwise returns a new validated state. Parse and
         * validation errors propagate to the caller.
         */
        Optional<State> readState() throws Exception {
            byte[] keyStoreBytes;
            try {
                keyStoreBytes = Files.readAllBytes(path);
            } catch (FileNotFoundException | NoSuchFileException e) {
                return Optional.empty();
            }
            // The hash is compared with the current state's stored hash; a state without a key
            // store has no hash, so any readable file counts as new.
            int hashCode = Arrays.hashCode(keyStoreBytes);
            boolean areDigestsEqual = state
                .getHashCode()
                .filter(currentHashCode -> currentHashCode == hashCode)
                .isPresent();
            // Returning the same object rather than an equal one lets refreshInternal detect
            // "unchanged" by reference and skip the change event.
            if (areDigestsEqual) {
                return Optional.of(state);
            }
            KeyStore keyStore = createKeyStore(keyStoreBytes);

            validateKeyStore(keyStore);

            // Classifies by chain length, for example 1 certificate gives the self-signed name and
            // 3 gives the CA-signed name; a length of 0 throws.
            State.Name stateName;
            String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
            Certificate[] certificateChain = keyStore.getCertificateChain(keyStoreAlias);
            int len = certificateChain.length;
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
     * Reads the main key store as PKCS#12 with the configured password.
     */
    private class StateReader extends AbstractStateReader {

        StateReader() {
            super(keyStoreMeta.getPath());
        }

        KeyStore createKeyStore(byte[] keyStoreBytes) throws Exception {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
            try (ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes)) {
                keyStore.load(is, keyStorePassword);
            }
            return keyStore;
        }

        State.Name getSelfSignedStateName() {
            return State.Name.SELF_SIGNED_CERTIFICATE;
        }

        State.Name getCaSignedStateName() {
            return State.Name.CA_SIGNED_CERTIFICATE;
        }
    }

    /**
     * Reads the JKS key store from the legacy path and repackages it as PKCS#12 under the main
     * settings.
     */
    private class LegacyStateReader extends AbstractStateReader {

        LegacyStateReader() {
            super(legacyKeyStoreMeta.getPath());
        }

        /**
         * Extracts the key and chain under the legacy alias and passwords, then rebuilds them in a
         * fresh in-memory PKCS#12 store under the main alias and passwords. This lets
         * validateKeyStore and every getter use keyStoreMeta unchanged. The legacy file itself is
         * never rewritten.
         */
        KeyStore createKeyStore(byte[] keyStoreBytes) throws Exception {
            KeyStore keyStore = KeyStore.getInstance(LEGACY_KEY_STORE_TYPE);
            char[] keyStorePassword = legacyKeyStoreMeta.getPassword().orElseThrow();
            try (ByteArrayInputStream is = new ByteArrayInputStream(keyStoreBytes)) {
                keyStore.load(is, keyStorePassword);
            }

            String keyStoreAlias = legacyKeyStoreMeta.getAlias().orElseThrow();
            char[] privateKeyPassword = legacyKeyStoreMeta.getPrivateKeyPassword().orElseThrow();
            Key privateKey = keyStore.getKey(keyStoreAlias, privateKeyPassword);
            Certificate[] certificateChain = keyStore.getCertificateChain(keyStoreAlias);

            keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
            privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();
            // Loading from a null stream initializes an empty store, which is required before
            // setKeyEntry can be called.
            keyStore.load(null, keyStorePassword);

            keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
            keyStore.setKeyEntry(keyStoreAlias, privateKey, privateKeyPassword, certificateChain);

            return keyStore;
        }

        State.Name getSelfSignedStateName() {
            return State.Name.LEGACY_SELF_SIGNED_CERTIFICATE;
        }

        State.Name getCaSignedStateName() {
            return State.Name.LEGACY_CA_SIGNED_CERTIFICATE;
        }
    }

    /**
     * Supplies the target stream lazily, so serializeKeyStore opens it only after the state check
     * passes, and the supplier may throw IOException.
     */
    @FunctionalInterface
    public interface OutputStreamSupplier {
        OutputStream get() throws IOException;
    }

    /**
     * Schedules one delayed task that hands refresh(true) to the executor; that refresh schedules
     * the next one, so the timer forms a chain with only one pending future at a time.
     */
    private void scheduleNextRefresh() {
        checkArgument(Thread.holdsLock(updateLock));

        if (REFRESH_RATE_MINUTES > 0) {
            nextScheduledRefresh =
                scheduledExecutorService.schedule(
                    () -> executorService.submit(() -> refresh(true)),
                    REFRESH_RATE_MINUTES,
                    TimeUnit.MINUTES
                );
            log.debugf("Scheduled next automatic refresh %d minutes from now", REFRESH_RATE_MINUTES);
        } else {
            log.info("Automatic refresh is disabled");
        }
    }

    /**
     * If refreshInternal throws, for example because the state is no longer running after
     * shutdown, the next refresh is never scheduled and the chain stops.
     */
    private void refresh(boolean schedule) {
        boolean stateChanged;
        synchronized (updateLock) {
            stateChanged = refreshInternal();
            if (schedule) {
                scheduleNextRefresh();
            }
        }
        // The event is posted after leaving the synchronized block, so handlers do not run while
        // updateLock is held.
        if (stateChanged) {
            eventBus.post(new SslManagerChangeEvent() {});
        }
    }

    /**
     * Manual refresh does not schedule another timer run, so the existing chain is not duplicated.
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * Returns true only when the state object was replaced. The main file takes precedence: if it
     * exists but fails to load, the method returns false without trying the legacy file. Only when
     * the main file is absent does it try the legacy file, and when both are absent the result is
     * NO_CERTIFICATE.
     */
    private boolean refreshInternal() {
        checkArgument(Thread.holdsLock(updateLock));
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

        // With neither file present this yields the shared NO_CERTIFICATE instance, which compares
        // equal by reference when the manager already had no certificate.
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
     * Must run once, from NOT_STARTED. The state is set to NO_CERTIFICATE first because
     * refreshInternal requires a running state; the initial refresh posts no event.
     */
    public void startup() {
        synchronized (updateLock) {
            checkState(State.Name.NOT_STARTED);
            state = State.NO_CERTIFICATE;
            refreshInternal();
            scheduleNextRefresh();
        }
    }

    /**
     * Static forms check an explicit snapshot so lock-free readers can validate the state they
     * will use; failures throw IllegalArgumentException with the state name.
     */
    private static void checkState(State actualState, EnumSet<State.Name> allowedStates) {
        State.Name stateName = actualState.getName();
        boolean isStateValid = allowedStates.contains(stateName);
        checkArgument(isStateValid, "State is %s", stateName);
    }

    private static void checkState(State actualState, State.Name first, State.Name... others) {
        checkState(actualState, EnumSet.of(first, others));
    }

    /**
     * Instance forms check the live field and assert that updateLock is held, because the state
     * could change between the check and its use otherwise.
     */
    private void checkState(EnumSet<State.Name> allowedStates) {
        checkArgument(Thread.holdsLock(updateLock));
        checkState(state, allowedStates);
    }

    private void checkState(State.Name first, State.Name... others) {
        checkArgument(Thread.holdsLock(updateLock));
        checkState(state, first, others);
    }

    /**
     * Loads the CSR store next to the main key store. On first use it creates an empty store and
     * writes it to disk immediately, so the file exists from then on.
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

    private void storeCsrKeyStore(KeyStore keyStore) throws Exception {
        Path parent = keyStoreMeta.getPath().getParent();
        Path csrPath = parent.resolve(CSR_KEY_STORE);

        try (OutputStream os = Files.newOutputStream(csrPath)) {
            char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
            keyStore.store(os, keyStorePassword);
        }
    }

    /**
     * Absent optional details are passed to the builder as null.
     */
    private X509Certificate generateSelfSignedCertificate(
        SelfSignedCertificateDetails selfSignedCertificateDetails,
        KeyPair keyPair
    ) throws Exception {
        SelfSignedCertificateGenerator generator = new SelfSignedCertificateGenerator();
        return new SelfSignedCertificateBuilder(keyPair, generator)
            .setCommonName(selfSignedCertificateDetails.getCommonName().orElse(null))
            .setOrganization(selfSignedCertificateDetails.getOrganization().orElse(null))
            .setOrganizationalUnit(selfSignedCertificateDetails.getOrganizationalUnit())
            .setStreet(selfSignedCertificateDetails.getStreet())
            .setLocalityName(selfSignedCertificateDetails.getLocality().orElse(null))
            .setStateName(selfSignedCertificateDetails.getState().orElse(null))
            .setCountryCode(selfSignedCertificateDetails.getCountry().orElse(null))
            .setPostalCode(selfSignedCertificateDetails.getPostalCode().orElse(null))
            .setEmail(selfSignedCertificateDetails.getEmail().orElse(null))
            .setValidityPeriod(selfSignedCertificateDetails.getExpiresIn().map(Period::ofDays).orElse(null))
            .setDnsNames(
                selfSignedCertificateDetails
                    .getSubjectAlternativeNames(SelfSignedCertificateDetails.SubjectAlternateName.DNS)
                    .stream()
                    .filter(Predicate.not(InetAddresses::isInetAddress))
                    .collect(toImmutableList())
            )
            .setIpAddresses(
                selfSignedCertificateDetails
                    .getSubjectAlternativeNames(SelfSignedCertificateDetails.SubjectAlternateName.IP)
                    .stream()
                    .filter(InetAddresses::isInetAddress)
                    .collect(toImmutableList())
            )
            .setApplicationUri(selfSignedCertificateDetails.getApplicationUri().orElse(null))
            .build();
    }

    /**
     * Builds an in-memory PKCS#12 store with one entry under the configured alias whose chain
     * holds only the new certificate, so readState would classify it as self-signed.
     */
    private KeyStore generateKeyStore(SelfSignedCertificateDetails selfSignedCertificateDetails) throws Exception {
        KeyPair keyPair = selfSignedCertificateDetails.generateKeyPair();
        X509Certificate cert = generateSelfSignedCertificate(selfSignedCertificateDetails, keyPair);

        KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);

        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

        keyStore.load(null, keyStorePassword);
        keyStore.setKeyEntry(keyStoreAlias, keyPair.getPrivate(), privateKeyPassword, new Certificate[] { cert });

        return keyStore;
    }

    /**
     * Hex-encodes the SHA-256 of the key's encoded form, giving 64 characters, which serves as the
     * CSR store alias for that key pair.
     */
    static String sha256Fingerprint(Key key) {
        byte[] keyBytes = key.getEncoded();
        byte[] keyHashBytes = Hashing.sha256().hashBytes(keyBytes).asBytes();
        return BaseEncoding.base16().encode(keyHashBytes);
    }

    /**
     * Creates the CSR, then records the private key in the CSR store so a signed certificate for
     * it can later be matched back to its key.
     */
    private PKCS10CertificationRequest generateCertificateSigningRequest(PrivateKey privateKey, X509Certificate certificate)
        throws Exception {
        checkArgument(Thread.holdsLock(updateLock));

        PKCS10CertificationRequest csr = CertificateUtil.generateCsr(privateKey, certificate);

        KeyStore csrKeyStore = getOrCreateCsrKeyStore();

        // Min-heap by creation time, so poll returns the oldest key entry first.
        PriorityQueue<Pair<String, Long>> queue = new PriorityQueue<>(10, Comparator.comparing(Pair::getValue));
        Enumeration<String> aliases = csrKeyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (csrKeyStore.isKeyEntry(alias)) {
                long created = csrKeyStore.getCreationDate(alias).getTime();
                queue.add(Pair.of(alias, created));
            }
        }

        // Evicts until there is room for the new entry. For example, with a limit of 3 and 3
        // existing entries, the oldest is removed, leaving 2, and adding the new one brings the
        // count back to 3. A limit of 0 behaves as 1 and clears all entries.
        while (queue.size() >= Math.max(1, MAX_CSR_ENTRIES)) {
            Pair<String, Long> entry = queue.poll();
            if (entry != null) {
                String alias = entry.getKey();
                Long created = entry.getValue();
                csrKeyStore.deleteEntry(entry.getKey());
                log.debugf("Removed csr entry %s (created %s).", alias, new Date(created));
            }
        }

        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

        PublicKey publicKey = certificate.getPublicKey();
        String fingerprint = sha256Fingerprint(publicKey);

        // Stored under the public key fingerprint, which lets findCsrPrivateKey locate it directly
        // from a returned certificate's public key.
        csrKeyStore.setKeyEntry(fingerprint, privateKey, privateKeyPassword, new X509Certificate[] { certificate });

        storeCsrKeyStore(csrKeyStore);

        return csr;
    }

    /**
     * Generates a fresh key pair and a throwaway self-signed certificate only to build the CSR.
     * The active key store and state are not changed; the new private key is kept only in the CSR
     * store.
     */
    PKCS10CertificationRequest generateCertificateSigningRequest(SelfSignedCertificateDetails selfSignedCertificateDetails)
        throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            KeyPair keyPair = selfSignedCertificateDetails.generateKeyPair();
            X509Certificate cert = generateSelfSignedCertificate(selfSignedCertificateDetails, keyPair);
            PrivateKey privateKey = keyPair.getPrivate();
            return generateCertificateSigningRequest(privateKey, cert);
        }
    }

    /**
     * Allowed only from NO_CERTIFICATE. Writes a new self-signed store and sets the state directly
     * instead of waiting for a refresh.
     */
    void toSelfSignedCertificate(SelfSignedCertificateDetails selfSignedCertificateDetails) throws Exception {
        synchronized (updateLock) {
            checkState(State.Name.NO_CERTIFICATE);

            KeyStore keyStore = generateKeyStore(selfSignedCertificateDetails);
            char[] keyStorePassword = keyStoreMeta.getPassword().orElseThrow();

            // Writing to the resolved target replaces the file a symlink points to rather than
            // replacing the link with a regular file.
            Path keyStorePath = maybeResolveSymlinkFromPath(keyStoreMeta.getPath());
            backupExistingKeystore(keyStorePath);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            keyStore.store(baos, keyStorePassword);
            byte[] keyStoreBytes = baos.toByteArray();

            Files.write(keyStorePath, keyStoreBytes);
            // The hash is taken from the same bytes written to disk, so the next refresh sees an
            // equal hash and keeps this state object.
            int hashCode = Arrays.hashCode(keyStoreBytes);

            DigestedKeyStore digestedKeyStore = new DigestedKeyStore(keyStore, hashCode);
            state = new State(State.Name.SELF_SIGNED_CERTIFICATE, digestedKeyStore);
        }

        eventBus.post(new SslManagerChangeEvent() {});
    }

    /**
     * Moves the file aside rather than copying it, so afterwards nothing exists at the path. For
     * example, keystore.pfx becomes keystore.pfx.bk in the same directory, replacing any earlier
     * backup.
     */
    private void backupExistingKeystore(Path path) throws IOException {
        path = maybeResolveSymlinkFromPath(path);
        // backup keystore cert if already exists
        if (Files.exists(path)) {
            Path toPath = path.getParent().resolve(String.format("%s.bk", path.getFileName()));
            log.debugf("Moving KeyStore from %s to %s", path, toPath);
            Files.move(path, toPath, StandardCopyOption.REPLACE_EXISTING);
        } else {
            log.debugf("No existing file found at %s, skipping backup.", path);
        }
    }

    /**
     * Resolve the target file from a symlink.
     *
     * @param path - the path to resolve
     * @return the file that path ultimately points to
     * @throws IOException if an error occurs
     */
    private Path maybeResolveSymlinkFromPath(Path path) throws IOException {
        return maybeResolveSymlinkFromPath(path, 10);
    }

    /**
     * Resolve the target file from a symlink. On a loop or a chain longer than maxDepth the original path is
     * returned.
     *
     * @param path - the path to resolve
     * @param maxDepth - the maximum number of links to follow
     * @return the file that path ultimately points to
     * @throws IOException if an error occurs
     */
    private Path maybeResolveSymlinkFromPath(Path path, int maxDepth) throws IOException {
        if (maxDepth < 1 || !Files.isSymbolicLink(path)) {
            return path;
        }

        // Example: a -> b -> c, with c a regular file, returns c after two steps. A loop a -> b ->
        // a is caught when a is seen again, and more than maxDepth links falls back to the
        // original path.
        Path originalFromPath = path;
        ArrayList<Path> traversedPaths = new ArrayList<>();
        int depth = 0;
        while (Files.isSymbolicLink(path)) {
            depth++;
            if (traversedPaths.contains(path) || depth > maxDepth) {
                path = originalFromPath;
                log.warnf(
                    "%s during symbolic link traversal, setting p to \'%s\'",
                    (depth > maxDepth) ? String.format("Max depth (%d) exceeded", maxDepth) : "Loop detected",
                    path
                );

                break;
            }
            traversedPaths.add(path);
            // readSymbolicLink may return a relative target, which is resolved against the
            // link's directory.
            path = path.resolveSibling(Files.readSymbolicLink(path));
        }

        return path;
    }

    /**
     * Allowed only from a state with a certificate. Only the file that the current state came from
     * is moved aside; after a non-legacy state is cleared, a legacy file that is still present
     * would be picked up by the next refresh.
     */
    public void toNoCertificate() throws IOException {
        synchronized (updateLock) {
            checkState(State.ENABLED);

            Path fromPath;
            if (State.LEGACY.contains(state.name)) {
                fromPath = legacyKeyStoreMeta.getPath();
            } else {
                fromPath = keyStoreMeta.getPath();
            }

            backupExistingKeystore(fromPath);

            state = State.NO_CERTIFICATE;
        }

        eventBus.post(new SslManagerChangeEvent() {});
    }

    /**
     * Reads the volatile state once so the check and the key lookup use the same snapshot, even if
     * a transition runs concurrently.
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
     * With a loaded certificate this returns true without inspecting the key. With no certificate
     * it returns true only if the CSR store holds a key entry with a readable creation date.
     * Errors while reading the store are logged at debug level and count as "no key".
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
     * Returns only the leaf certificate stored under the configured alias.
     */
    X509Certificate getCertificate() throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);
        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        return (X509Certificate) keyStore.getCertificate(keyStoreAlias);
    }

    ImmutableList<X509Certificate> getCertificateChain() throws Exception {
        State stateRef = state;
        checkState(stateRef, State.ENABLED);
        KeyStore keyStore = stateRef.getKeyStore().orElseThrow();
        String keyStoreAlias = keyStoreMeta.getAlias().orElseThrow();
        return Arrays
            .stream(keyStore.getCertificateChain(keyStoreAlias))
            .map(X509Certificate.class::cast)
            .collect(toImmutableList());
    }

    /**
     * Builds a CSR from the currently loaded key pair. It also stores that key in the CSR store,
     * which may evict the oldest CSR entry.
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
     * For legacy states this writes the converted PKCS#12 form, protected by the main password
     * rather than the legacy one. The supplied stream is closed when the method returns.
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
     * Requires a chain of at least two certificates that verifies against its last element and
     * whose leaf matches the key. Unlike validateKeyStore, a trust failure here throws, so nothing
     * is written or changed. On success the method writes a new main key store file and sets the
     * state to CA_SIGNED_CERTIFICATE, even if the previous state was legacy.
     */
    private void toCaSignedCertificateInternal(PrivateKey privateKey, X509Certificate... certificateChain)
        throws Exception {
        checkArgument(Thread.holdsLock(updateLock));
        checkState(State.RUNNING);

        int len = certificateChain.length;
        checkArgument(len > 1, "Expected the certificate chain to contain more than one entry but got %s", len);
        X509Certificate trustAnchor = certificateChain[len - 1];
        Set<X509Certificate> trustAnchors = Collections.singleton(trustAnchor);
        CertificateValidationUtil.verifyTrustChain(Arrays.asList(certificateChain), trustAnchors, Collections.emptySet(), true);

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

        Path keyStorePath = keyStoreMeta.getPath();
        backupExistingKeystore(keyStorePath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        keyStore.store(baos, keyStorePassword);
        byte[] keyStoreBytes = baos.toByteArray();

        Files.write(keyStorePath, keyStoreBytes);
        int hashCode = Arrays.hashCode(keyStoreBytes);

        DigestedKeyStore digestedKeyStore = new DigestedKeyStore(keyStore, hashCode);
        state = new State(State.Name.CA_SIGNED_CERTIFICATE, digestedKeyStore);
    }

    void toCaSignedCertificate(PrivateKey privateKey, X509Certificate... certificateChain)
        throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            toCaSignedCertificateInternal(privateKey, certificateChain);
        }

        eventBus.post(new SslManagerChangeEvent() {});
    }

    /**
     * Tries the fingerprint alias first, then falls back to checking every key entry against the
     * public key. This finds a matching key even if it was stored under a different alias. The
     * result is empty when nothing matches.
     */
    private Optional<PrivateKey> findCsrPrivateKey(PublicKey publicKey) throws Exception {
        Preconditions.checkState(Thread.holdsLock(updateLock));

        KeyStore keyStore = getOrCreateCsrKeyStore();
        char[] privateKeyPassword = keyStoreMeta.getPrivateKeyPassword().orElseThrow();

        String fingerprint = sha256Fingerprint(publicKey);
        if (keyStore.containsAlias(fingerprint) && keyStore.isKeyEntry(fingerprint)) {
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(fingerprint, privateKeyPassword);
            if (CertificateValidationUtil.validateKeyPair(publicKey, privateKey)) {
                return Optional.of(privateKey);
            }
        }

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String next = aliases.nextElement();
            if (keyStore.isKeyEntry(next)) {
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(next, privateKeyPassword);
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
     * Prefers the key of the loaded certificate when it matches the given public key, and
     * otherwise searches the CSR store; it throws when neither has a matching key.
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
     * Chooses the private key for the signed chain. With no certificate loaded only the CSR store
     * is searched. Otherwise the current key is used if it matches the leaf, which covers a CSR
     * made from the existing key. If not, the CSR store is searched, which covers a CSR made from
     * a freshly generated key pair.
     */
    void toCaSignedCertificate(X509Certificate... certificateChain) throws Exception {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            int len = certificateChain.length;
            checkArgument(len > 1, "Expected the certificate chain to contain more than one entry but got %s", len);
            PublicKey publicKey = certificateChain[0].getPublicKey();

            if (Objects.equals(state.getName(), State.Name.NO_CERTIFICATE)) {
                Optional<PrivateKey> privateKey = findCsrPrivateKey(publicKey);
                if (privateKey.isPresent()) {
                    toCaSignedCertificateInternal(privateKey.get(), certificateChain);
                } else {
                    throw cannotFindPrivateKey();
                }
            } else {
                KeyStore keyStore = state.getKeyStore().orElseThrow();
                PrivateKey privateKeyCandidate = getPrivateKey(keyStore);
                if (CertificateValidationUtil.validateKeyPair(publicKey, privateKeyCandidate)) {
                    toCaSignedCertificateInternal(privateKeyCandidate, certificateChain);
                } else {
                    Optional<PrivateKey> privateKey = findCsrPrivateKey(publicKey);
                    if (privateKey.isPresent()) {
                        toCaSignedCertificateInternal(privateKey.get(), certificateChain);
                    } else {
                        throw cannotFindPrivateKey();
                    }
                }
            }
        }

        eventBus.post(new SslManagerChangeEvent() {});
    }

    /**
     * Allowed only from a running state, so a second call throws. cancel(false) lets a refresh
     * that is already running finish, but that refresh's state check then fails and it does not
     * reschedule.
     */
    public void shutdown() {
        synchronized (updateLock) {
            checkState(State.RUNNING);
            state = new State(State.Name.SHUTDOWN);
            if (nextScheduledRefresh != null) {
                nextScheduledRefresh.cancel(false);
                nextScheduledRefresh = null;
            }
        }
    }
}
