// Stands in for com.garvozo.metro.pki.GatewayNetworkTrustManager of the gateway network library.
package com.garvozo.metro.pki;

import com.garvozo.ignition.common.util.LoggerEx;

import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.X509TrustManager;

/**
 * The base of the trust managers of the gateway network: certificate checks and the building of a
 * trusted certificate path.
 */
public abstract class GatewayNetworkTrustManager implements X509TrustManager {
    private static final LoggerEx LOGGER = LoggerEx.newBuilder().build("GatewayNetwork.TrustManager");

    protected static LoggerEx getLogger() {
        return LOGGER;
    }

    public static boolean certificateIsCa(X509Certificate certificate) {
        return certificate.getBasicConstraints() >= 0;
    }

    public static boolean certificateIsSelfSigned(X509Certificate certificate) {
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a path from the chain's first certificate to a trusted certificate (or to one of the
     * issuers when the chain's own certificate is trusted), throwing when there is none.
     */
    protected static void buildTrustedCertPath(List<X509Certificate> chain, Collection<X509Certificate> trusted,
                                               Collection<X509Certificate> issuers) throws Exception {
        X509Certificate leaf = chain.get(0);
        if (trusted.contains(leaf) && (certificateIsSelfSigned(leaf) || issuers.isEmpty())) {
            return;
        }
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate c : trusted) {
            if (certificateIsCa(c) || c.equals(leaf)) {
                anchors.add(new TrustAnchor(c, null));
            }
        }
        for (X509Certificate c : issuers) {
            if (trusted.contains(leaf) && certificateIsCa(c)) {
                anchors.add(new TrustAnchor(c, null));
            }
        }
        if (anchors.isEmpty()) {
            throw new java.security.cert.CertificateException("No trusted certificate");
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setCertificate(leaf);
        PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
        List<X509Certificate> store = new ArrayList<>(chain);
        store.addAll(issuers);
        params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
        params.setRevocationEnabled(false);
        CertPathBuilder.getInstance("PKIX").build(params);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
