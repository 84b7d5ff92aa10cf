/*
 * Builds a TLS context whose one trust manager tries, in order, the X509 trust managers of the
 * selected trust store and then one built from the certificates the user accepted; the first that
 * accepts a chain ends the check. When none accepts a server chain, the listener gets the chain
 * before the last failure is thrown, so the caller can report it through
 * InvalidCertificateChainException and ask the user. Accepted certificates are read once, when the
 * context is created, so certificates accepted later only count in a newly created context.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the SSL context of the launcher's gateway connections: a server is trusted when the
 * selected trust store ({@link TrustStoreContext}) or the certificates the user accepted
 * ({@link CertificateUtilities#getObservableCertificates()}) vouch for its chain.
 */
public final class SslContextFactory {

    private SslContextFactory() {
    }

    /**
     * @param untrustedChainListener told the chain of every server that is not trusted, before the
     *                               handshake fails
     */
    public static SSLContext createSslContext(Consumer<X509Certificate[]> untrustedChainListener) throws Exception {
        // The store's managers go in first, so they are tried before the accepted certificates.
        List<X509TrustManager> trustManagers = new ArrayList<>();
        addX509TrustManagers(trustManagers, TrustStoreContext.getTrustManagers());

        // Loading with a null stream creates an empty in-memory keystore; setCertificateEntry
        // would throw on a keystore that was never loaded.
        KeyStore accepted = KeyStore.getInstance(KeyStore.getDefaultType());
        accepted.load(null, null);
        int i = 0;
        // Loops over a copy of the observable list, so changes to it during the loop don't affect
        // the iteration; aliases run "accepted-0", "accepted-1" and so on, so no entry overwrites
        // another.
        for (X509Certificate certificate : List.copyOf(CertificateUtilities.getObservableCertificates())) {
            accepted.setCertificateEntry("accepted-" + i++, certificate);
        }
        // Skipped when nothing was accepted, leaving only the store's managers.
        if (i > 0) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(accepted);
            addX509TrustManagers(trustManagers, factory.getTrustManagers());
        }

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and null randomness means the
        // default SecureRandom.
        sslContext.init(null, new TrustManager[]{new CompositeTrustManager(trustManagers, untrustedChainListener)}, null);
        return sslContext;
    }

    /**
     * Trust managers that are not X509TrustManager are dropped, since only X509 chains are checked
     * here.
     */
    private static void addX509TrustManagers(List<X509TrustManager> to, TrustManager[] from) {
        for (TrustManager trustManager : from) {
            if (trustManager instanceof X509TrustManager x509TrustManager) {
                to.add(x509TrustManager);
            }
        }
    }

    /**
     * Trusts what any of its trust managers trusts.
     */
    private static final class CompositeTrustManager implements X509TrustManager {
        private final List<X509TrustManager> trustManagers;
        private final Consumer<X509Certificate[]> untrustedChainListener;

        private CompositeTrustManager(List<X509TrustManager> trustManagers, Consumer<X509Certificate[]> untrustedChainListener) {
            this.trustManagers = trustManagers;
            this.untrustedChainListener = untrustedChainListener;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Thrown only when the list is empty; otherwise the last manager's own exception
            // replaces it.
            CertificateException failure = new CertificateException("No trust manager available");
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkClientTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            throw failure;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // With managers A then B both rejecting, B's exception is the one thrown.
            CertificateException failure = new CertificateException("No trust manager available");
            for (X509TrustManager trustManager : trustManagers) {
                try {
                    trustManager.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    failure = e;
                }
            }
            // Only server checks tell the listener; client checks just throw.
            untrustedChainListener.accept(chain);
            throw failure;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Joins every manager's issuers into one array, duplicates included.
            return trustManagers.stream()
                .flatMap(it -> java.util.Arrays.stream(it.getAcceptedIssuers()))
                .toArray(X509Certificate[]::new);
        }
    }

    /**
     * The handshake failed because the server's certificate chain is not trusted; the chain is
     * kept so that the user can be asked to accept it.
     */
    public static class InvalidCertificateChainException extends SSLException {
        private final List<X509Certificate> certificateChain;

        public InvalidCertificateChainException(SSLException cause, X509Certificate[] certificateChain) {
            super(cause.getMessage(), cause);
            // List.of copies the array into an unmodifiable list and throws NullPointerException
            // on a null chain or null certificate.
            this.certificateChain = List.of(certificateChain);
        }

        /**
         * @return the server's chain, its own certificate first
         */
        public List<X509Certificate> getCertificateChain() {
            return certificateChain;
        }
    }
}
