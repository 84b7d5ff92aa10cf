// Stands in for com.garvozo.metro.pki.GatewayNetworkTrustListManager of the gateway network library.
package com.garvozo.metro.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * A trust list of the gateway network, kept as files under a directory: issuer certificates and
 * CRLs, trusted certificates and CRLs, and rejected certificates, each file named by the digest of
 * what it holds. One manager is the server's default and one the client's.
 */
public class GatewayNetworkTrustListManager implements AutoCloseable {
    private static volatile GatewayNetworkTrustListManager serverDefault;
    private static volatile GatewayNetworkTrustListManager clientDefault;

    public enum Type { ISSUER_CERT, ISSUER_CRL, TRUSTED_CERT, TRUSTED_CRL, REJECTED_CERT }

    public record ChangeEvent(GatewayNetworkTrustListManager source, Set<Type> types) {
    }

    public interface ChangeListener {
        void handle(ChangeEvent event);

        default Collection<Type> getSupportedTypes() {
            return EnumSet.allOf(Type.class);
        }
    }

    /**
     * The contents of each part of a trust list at one moment.
     */
    public record SnapshotContext(
        Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> issuerCerts,
        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> issuerCrls,
        Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> trustedCerts,
        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> trustedCrls,
        Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> rejectedCerts) {
    }

    /**
     * A trust list at one moment.
     */
    public static final class Snapshot {
        private final SnapshotContext context;

        Snapshot(SnapshotContext context) {
            this.context = context;
        }

        public Collection<GatewayNetworkCertificate> getIssuerCerts() {
            return List.copyOf(context.issuerCerts().values());
        }

        public Collection<GatewayNetworkCertificate> getTrustedCerts() {
            return List.copyOf(context.trustedCerts().values());
        }

        public Collection<GatewayNetworkCertificate> getRejectedCerts() {
            return List.copyOf(context.rejectedCerts().values());
        }

        public DigestSnapshot digests() {
            return new DigestSnapshot(Set.copyOf(context.issuerCerts().keySet()), Set.copyOf(context.issuerCrls().keySet()),
                Set.copyOf(context.trustedCerts().keySet()), Set.copyOf(context.trustedCrls().keySet()),
                Set.copyOf(context.rejectedCerts().keySet()));
        }
    }

    /**
     * The digests of each part of a trust list, which another node compares with its own.
     */
    public static final class DigestSnapshot implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Set<GatewayNetworkCertificate.Digest> issuerCerts;
        private final Set<GatewayNetworkCRL.Digest> issuerCrls;
        private final Set<GatewayNetworkCertificate.Digest> trustedCerts;
        private final Set<GatewayNetworkCRL.Digest> trustedCrls;
        private final Set<GatewayNetworkCertificate.Digest> rejectedCerts;

        public DigestSnapshot(Set<GatewayNetworkCertificate.Digest> issuerCerts, Set<GatewayNetworkCRL.Digest> issuerCrls,
                              Set<GatewayNetworkCertificate.Digest> trustedCerts, Set<GatewayNetworkCRL.Digest> trustedCrls,
                              Set<GatewayNetworkCertificate.Digest> rejectedCerts) {
            this.issuerCerts = issuerCerts;
            this.issuerCrls = issuerCrls;
            this.trustedCerts = trustedCerts;
            this.trustedCrls = trustedCrls;
            this.rejectedCerts = rejectedCerts;
        }

        public Set<GatewayNetworkCertificate.Digest> getIssuerCerts() { return issuerCerts; }
        public Set<GatewayNetworkCRL.Digest> getIssuerCrls() { return issuerCrls; }
        public Set<GatewayNetworkCertificate.Digest> getTrustedCerts() { return trustedCerts; }
        public Set<GatewayNetworkCRL.Digest> getTrustedCrls() { return trustedCrls; }
        public Set<GatewayNetworkCertificate.Digest> getRejectedCerts() { return rejectedCerts; }
    }

    /**
     * What turns another node's trust list into this one: per part, the encoded entries (DER) to
     * add, by hex digest, and the hex digests of the entries to remove.
     */
    public static final class Diff implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Map<Type, Map<String, byte[]>> added;
        private final Map<Type, Set<String>> removed;

        public Diff(Map<Type, Map<String, byte[]>> added, Map<Type, Set<String>> removed) {
            this.added = added;
            this.removed = removed;
        }

        public static Builder builder() {
            return new Builder();
        }

        public Map<Type, Map<String, byte[]>> getAdded() { return added; }
        public Map<Type, Set<String>> getRemoved() { return removed; }
    }

    /**
     * Builds a diff of certificates to add to and remove from the trusted and rejected parts.
     */
    public static final class Builder {
        private final Map<Type, Map<String, byte[]>> added = new HashMap<>();
        private final Map<Type, Set<String>> removed = new HashMap<>();

        public Builder addTrustedCerts(Collection<GatewayNetworkCertificate> certs) {
            return add(Type.TRUSTED_CERT, certs);
        }

        public Builder addRejectedCerts(Collection<GatewayNetworkCertificate> certs) {
            return add(Type.REJECTED_CERT, certs);
        }

        public Builder removeTrustedCerts(Collection<GatewayNetworkCertificate.Digest> digests) {
            return remove(Type.TRUSTED_CERT, digests);
        }

        public Builder removeRejectedCerts(Collection<GatewayNetworkCertificate.Digest> digests) {
            return remove(Type.REJECTED_CERT, digests);
        }

        private Builder add(Type t, Collection<GatewayNetworkCertificate> certs) {
            Map<String, byte[]> m = added.computeIfAbsent(t, k -> new LinkedHashMap<>());
            certs.forEach(c -> m.put(c.getDigest().toHex(), encode(c.getCertificateChain())));
            return this;
        }

        private Builder remove(Type t, Collection<GatewayNetworkCertificate.Digest> digests) {
            Set<String> s = removed.computeIfAbsent(t, k -> new java.util.HashSet<>());
            digests.forEach(d -> s.add(d.toHex()));
            return this;
        }

        public Diff build() {
            return new Diff(added, removed);
        }
    }

    /**
     * The local side of a pull: the other node's digests and this node's entries to compare.
     */
    public abstract static class AbstractPullContext {
        private final DigestSnapshot remoteDigests;

        protected AbstractPullContext(DigestSnapshot remoteDigests) {
            this.remoteDigests = remoteDigests;
        }

        public DigestSnapshot remoteDigests() { return remoteDigests; }
        public abstract Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localIssuerCerts();
        public abstract Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localIssuerCrls();
        public abstract Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localTrustedCerts();
        public abstract Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localTrustedCrls();
        public abstract Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localRejectedCerts();
    }

    private final Path baseDir;
    private final String name;
    private final ExecutorService notifier;
    private final ExecutorService events;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Type, Map<String, byte[]>> entries = new EnumMap();

    @SuppressWarnings("serial")
    private static final class EnumMap extends java.util.EnumMap<Type, Map<String, byte[]>> {
        EnumMap() {
            super(Type.class);
            for (Type t : Type.values()) {
                put(t, new LinkedHashMap<>());
            }
        }
    }

    public GatewayNetworkTrustListManager(ExecutorService executorService, Path baseDir, ThreadFactory threadFactory,
                                          String name) throws IOException {
        this.baseDir = baseDir;
        this.name = name;
        this.events = executorService;
        this.notifier = Executors.newSingleThreadExecutor(threadFactory);
        for (Type t : Type.values()) {
            Path dir = dirOf(t);
            Files.createDirectories(dir);
            try (var files = Files.newDirectoryStream(dir, "*.der")) {
                for (Path f : files) {
                    byte[] der = Files.readAllBytes(f);
                    entries.get(t).put(digestHex(t, der), der);
                }
            }
        }
    }

    private Path dirOf(Type t) {
        return switch (t) {
            case ISSUER_CERT -> baseDir.resolve("issuers").resolve("certs");
            case ISSUER_CRL -> baseDir.resolve("issuers").resolve("crl");
            case TRUSTED_CERT -> baseDir.resolve("trusted").resolve("certs");
            case TRUSTED_CRL -> baseDir.resolve("trusted").resolve("crl");
            case REJECTED_CERT -> baseDir.resolve("rejected");
        };
    }

    private static String digestHex(Type t, byte[] der) {
        return GatewayNetworkCertificate.Digest.of(der).toHex();
    }

    public static Optional<GatewayNetworkTrustListManager> getServerDefault() {
        return Optional.ofNullable(serverDefault);
    }

    public static Optional<GatewayNetworkTrustListManager> getClientDefault() {
        return Optional.ofNullable(clientDefault);
    }

    /**
     * Sets the server's default manager; returns the one it replaces.
     */
    public static synchronized Optional<GatewayNetworkTrustListManager> setServerDefault(GatewayNetworkTrustListManager m) {
        Optional<GatewayNetworkTrustListManager> old = Optional.ofNullable(serverDefault);
        serverDefault = m;
        return old;
    }

    public static synchronized Optional<GatewayNetworkTrustListManager> setClientDefault(GatewayNetworkTrustListManager m) {
        Optional<GatewayNetworkTrustListManager> old = Optional.ofNullable(clientDefault);
        clientDefault = m;
        return old;
    }

    /**
     * Returns false if the listener was already added.
     */
    public boolean addChangeListener(ChangeListener listener) {
        return !listeners.contains(listener) && listeners.add(listener);
    }

    /**
     * Returns false if the listener was not added.
     */
    public boolean removeChangeListener(ChangeListener listener) {
        return listeners.remove(listener);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(new SnapshotContext(certs(Type.ISSUER_CERT), crls(Type.ISSUER_CRL), certs(Type.TRUSTED_CERT),
            crls(Type.TRUSTED_CRL), certs(Type.REJECTED_CERT)));
    }

    public Collection<GatewayNetworkCertificate> getTrustedCertificates() {
        return snapshot().getTrustedCerts();
    }

    private Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> certs(Type t) {
        Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> m = new LinkedHashMap<>();
        for (byte[] der : entries.get(t).values()) {
            X509Certificate[] chain = parseCerts(der);
            if (chain.length > 0) {
                GatewayNetworkCertificate c = new GatewayNetworkCertificate(chain);
                m.put(c.getDigest(), c);
            }
        }
        return m;
    }

    private Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> crls(Type t) {
        Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> m = new LinkedHashMap<>();
        for (byte[] der : entries.get(t).values()) {
            try {
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
                GatewayNetworkCRL c = new GatewayNetworkCRL(crl);
                m.put(c.getDigest(), c);
            } catch (Exception e) {
                // an unreadable file is skipped
            }
        }
        return m;
    }

    private static X509Certificate[] parseCerts(byte[] der) {
        try {
            return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(der))
                .stream().map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
        } catch (Exception e) {
            return new X509Certificate[0];
        }
    }

    private static byte[] encode(X509Certificate... chain) {
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (X509Certificate c : chain) {
                out.write(c.getEncoded());
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalArgumentException("Certificate could not be encoded", e);
        }
    }

    public void addIssuerCertificates(X509Certificate... certificates) {
        addEach(Type.ISSUER_CERT, certificates);
    }

    public void addTrustedCertificates(X509Certificate... certificates) {
        addEach(Type.TRUSTED_CERT, certificates);
    }

    public void addRejectedCertificates(X509Certificate... certificates) {
        addEach(Type.REJECTED_CERT, certificates);
    }

    /**
     * Records a whole chain, as sent by a peer, as rejected.
     */
    public void addRejectedCertificateChain(X509Certificate[] chain) {
        byte[] der = encode(chain);
        apply(Map.of(Type.REJECTED_CERT, Map.of(GatewayNetworkCertificate.Digest.of(encodeFirst(chain)).toHex(), der)), Map.of());
    }

    private static byte[] encodeFirst(X509Certificate[] chain) {
        return encode(chain[0]);
    }

    private void addEach(Type t, X509Certificate[] certificates) {
        Map<String, byte[]> add = new LinkedHashMap<>();
        for (X509Certificate c : certificates) {
            byte[] der = encode(c);
            add.put(digestHex(t, der), der);
        }
        apply(Map.of(t, add), Map.of());
    }

    public void removeTrustedCertificates(GatewayNetworkCertificate.Digest... digests) {
        remove(Type.TRUSTED_CERT, digests);
    }

    public void removeRejectedCertificates(GatewayNetworkCertificate.Digest... digests) {
        remove(Type.REJECTED_CERT, digests);
    }

    private void remove(Type t, GatewayNetworkCertificate.Digest[] digests) {
        Set<String> hex = new java.util.HashSet<>();
        for (GatewayNetworkCertificate.Digest d : digests) {
            hex.add(d.toHex());
        }
        apply(Map.of(), Map.of(t, hex));
    }

    /**
     * What the node with those digests must add and remove to match this trust list.
     */
    public Diff pull(DigestSnapshot remote) {
        return pull(ctx -> new AbstractPullContext(remote) {
            @Override public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localIssuerCerts() { return ctx.issuerCerts(); }
            @Override public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localIssuerCrls() { return ctx.issuerCrls(); }
            @Override public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localTrustedCerts() { return ctx.trustedCerts(); }
            @Override public Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> localTrustedCrls() { return ctx.trustedCrls(); }
            @Override public Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> localRejectedCerts() { return ctx.rejectedCerts(); }
        });
    }

    /**
     * As {@link #pull(DigestSnapshot)}, with the local entries that the function chooses.
     */
    public Diff pull(Function<SnapshotContext, ? extends AbstractPullContext> contextFunction) {
        AbstractPullContext ctx = contextFunction.apply(snapshot().context);
        DigestSnapshot remote = ctx.remoteDigests();
        Map<Type, Map<String, byte[]>> added = new HashMap<>();
        Map<Type, Set<String>> removed = new HashMap<>();
        certDiff(Type.ISSUER_CERT, ctx.localIssuerCerts(), remote.getIssuerCerts(), added, removed);
        certDiff(Type.TRUSTED_CERT, ctx.localTrustedCerts(), remote.getTrustedCerts(), added, removed);
        certDiff(Type.REJECTED_CERT, ctx.localRejectedCerts(), remote.getRejectedCerts(), added, removed);
        crlDiff(Type.ISSUER_CRL, ctx.localIssuerCrls(), remote.getIssuerCrls(), added, removed);
        crlDiff(Type.TRUSTED_CRL, ctx.localTrustedCrls(), remote.getTrustedCrls(), added, removed);
        return new Diff(added, removed);
    }

    private static void certDiff(Type t, Map<GatewayNetworkCertificate.Digest, GatewayNetworkCertificate> local,
                                 Set<GatewayNetworkCertificate.Digest> remote, Map<Type, Map<String, byte[]>> added,
                                 Map<Type, Set<String>> removed) {
        Map<String, byte[]> add = new LinkedHashMap<>();
        local.forEach((d, c) -> {
            if (!remote.contains(d)) {
                add.put(d.toHex(), encode(c.getCertificateChain()));
            }
        });
        Set<String> rem = new java.util.HashSet<>();
        remote.forEach(d -> {
            if (!local.containsKey(d)) {
                rem.add(d.toHex());
            }
        });
        added.put(t, add);
        removed.put(t, rem);
    }

    private static void crlDiff(Type t, Map<GatewayNetworkCRL.Digest, GatewayNetworkCRL> local,
                                Set<GatewayNetworkCRL.Digest> remote, Map<Type, Map<String, byte[]>> added,
                                Map<Type, Set<String>> removed) {
        Map<String, byte[]> add = new LinkedHashMap<>();
        local.forEach((d, c) -> {
            if (!remote.contains(d)) {
                try {
                    add.put(d.toHex(), c.getCrl().getEncoded());
                } catch (Exception e) {
                    // an unencodable CRL is left out
                }
            }
        });
        Set<String> rem = new java.util.HashSet<>();
        remote.forEach(d -> {
            if (!local.containsKey(d)) {
                rem.add(d.toHex());
            }
        });
        added.put(t, add);
        removed.put(t, rem);
    }

    /**
     * Applies a diff pulled from another node.
     */
    public void push(Diff diff) {
        apply(diff.getAdded(), diff.getRemoved());
    }

    private void apply(Map<Type, Map<String, byte[]>> add, Map<Type, Set<String>> remove) {
        EnumSet<Type> changed = EnumSet.noneOf(Type.class);
        synchronized (this) {
            add.forEach((t, m) -> m.forEach((hex, der) -> {
                if (entries.get(t).put(hex, der) == null) {
                    changed.add(t);
                    write(dirOf(t).resolve(hex + ".der"), der);
                }
            }));
            remove.forEach((t, s) -> s.forEach(hex -> {
                if (entries.get(t).remove(hex) != null) {
                    changed.add(t);
                    write(dirOf(t).resolve(hex + ".der"), null);
                }
            }));
        }
        if (!changed.isEmpty()) {
            ChangeEvent event = new ChangeEvent(this, changed);
            for (ChangeListener l : listeners) {
                if (l.getSupportedTypes().stream().anyMatch(changed::contains)) {
                    events.execute(() -> l.handle(event));
                }
            }
        }
    }

    private void write(Path file, byte[] der) {
        notifier.execute(() -> {
            try {
                if (der == null) {
                    Files.deleteIfExists(file);
                } else {
                    Files.write(file, der);
                }
            } catch (IOException e) {
                org.slf4j.LoggerFactory.getLogger("GatewayNetwork.TrustList." + name).warn("Could not write {}", file, e);
            }
        });
    }

    /**
     * Finishes the pending writes.
     */
    @Override
    public void close() throws InterruptedException {
        notifier.shutdown();
        notifier.awaitTermination(30, TimeUnit.SECONDS);
    }
}
