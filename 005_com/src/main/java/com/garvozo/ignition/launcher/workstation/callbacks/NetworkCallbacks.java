/*
 * Configures a JxBrowser Network so that requests, header sending and upload data are traced and
 * allowed to proceed, and so that certificate checks can accept servers trusted by the launcher's
 * own trust stores. Certificate verification rebuilds the server's chain as X509 objects. When the
 * browser found no errors, its verdict stands; otherwise each X509 trust manager from
 * TrustStoreContext is tried, followed by a hostname check against the server certificate.
 * Conversion, loading or trust failures fall back to the browser's default decision.
 */
package com.garvozo.ignition.launcher.workstation.callbacks;

import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.workstation.ssl.DefaultHostnameVerifier;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.callback.BeforeSendUploadDataCallback;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;
import com.teamdev.jxbrowser.net.callback.BeforeUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.CertVerificationError;
import com.teamdev.jxbrowser.net.tls.Certificate;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class NetworkCallbacks {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(NetworkCallbacks.class);

    public static void apply(Network network) {
        //network callbacks for tracing
        network.set(BeforeUrlRequestCallback.class, params -> {
            LOGGER.tracef("BeforeUrlRequestCallback %s", params);
            return BeforeUrlRequestCallback.Response.proceed();
        });

        network.set(BeforeStartTransactionCallback.class, params -> {
            LOGGER.tracef("BeforeSendHeadersCallback %s", params);
            return BeforeStartTransactionCallback.Response.proceed();
        });

        network.set(BeforeSendUploadDataCallback.class, params -> {
            LOGGER.tracef("BeforeSendUploadDataCallback %s", params);
            return BeforeSendUploadDataCallback.Response.proceed();
        });

        //replaces the callback above, passing the request headers through as an override
        network.set(BeforeStartTransactionCallback.class, params -> {
            // Copies the incoming headers into a new list and returns them unchanged as the
            // override, so each transaction goes out with the headers it already had.
            List<HttpHeader> httpHeaders = new ArrayList<>(params.httpHeaders());

            LOGGER.tracef("BeforeStartTransactionCallback %s", params);
            return BeforeStartTransactionCallback.Response.override(httpHeaders);
        });


        network.set(VerifyCertificateCallback.class, NetworkCallbacks::verifyCertificate);
    }

    /**
     * Returns valid only when the browser reported errors, some X509 trust manager accepts the
     * whole chain, and the host name matches the server certificate; every other path returns
     * defaultAction.
     */
    private static VerifyCertificateCallback.Response verifyCertificate(VerifyCertificateCallback.Params params) {
        List<CertVerificationError> verificationErrors = params.verificationErrors();

        // Get X.509 representation of Server Certificate
        Optional<X509Certificate> optServerCert = params.certificate().toX509Certificate();
        if (optServerCert.isEmpty()) {
            return VerifyCertificateCallback.Response.defaultAction(); // can't trust
        }
        X509Certificate serverCert = optServerCert.get();

        // Extract X.509 representation of the Intermediate Certificates
        List<Certificate> intermediates = params.intermediateCertificates();
        int countOfIntermediates = intermediates.size();

        // Build the X509Certificate chain
        X509Certificate[] chain = new X509Certificate[countOfIntermediates + 1];
        chain[0] = serverCert;
        for (int i = 0; i < countOfIntermediates; i++) {
            Certificate intermediate = intermediates.get(i);
            Optional<X509Certificate> optIntermediateCert = intermediate.toX509Certificate();
            if (optIntermediateCert.isEmpty()) {
                // One intermediate that cannot be converted ends the whole check, because the
                // trust managers below need every link of the chain.
                return VerifyCertificateCallback.Response.defaultAction(); // can't trust
            }
            X509Certificate intermediateCert = optIntermediateCert.get();
            chain[i + 1] = intermediateCert;
        }

        // Trace level logs the full certificates; debug level logs only their subject names.
        if (LOGGER.getLogger().isTraceEnabled()) {
            LOGGER.tracef("Server Certificate Chain: %s", Arrays.stream(chain).toList());
        } else if (LOGGER.getLogger().isDebugEnabled()) {
            LOGGER.debugf("Server Certificate Chain: %s", Arrays.stream(chain).map(X509Certificate::getSubjectX500Principal).toList());
        }

        // Custom trust stores are consulted only for chains the browser itself rejected; a chain
        // with no errors goes straight to defaultAction below.
        if (!verificationErrors.isEmpty()) {

            final TrustManager[] trustManagers;
            try {
                trustManagers = TrustStoreContext.getTrustManagers();
            } catch (Exception e) {
                LOGGER.errorf("Unable to load trust managers", e);
                return VerifyCertificateCallback.Response.defaultAction();
            }

            // Managers that are not X509TrustManager are skipped, and a manager that throws
            // CertificateException moves the loop on to the next one.
            for (int i = 0; i < trustManagers.length; i++) {
                if (!(trustManagers[i] instanceof X509TrustManager)) {
                    continue;
                }
                try {
                    ((X509TrustManager) trustManagers[i]).checkServerTrusted(chain, "UNKNOWN");
                } catch (CertificateException e) {
                    LOGGER.debugf("Trust manager at position %d does not trust certificate chain", i, e);
                    continue;
                }

                LOGGER.debugf("Trust manager at position %d trusts certificate chain", i);

                // The first trust manager that accepts the chain decides the outcome: both
                // branches of the hostname check return, so later managers are not consulted.
                String hostname = params.host().value();
                DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();
                try {
                    hostnameVerifier.verify(hostname, serverCert);
                    LOGGER.debugf("Server hostname '%s' is listed on its certificate", hostname);
                    return VerifyCertificateCallback.Response.valid();
                } catch (SSLException e) {
                    LOGGER.debugf("Server hostname '%s' is not listed on its certificate", hostname, e);
                    return VerifyCertificateCallback.Response.defaultAction();
                }
            }
        }

        // fall back to the browser's default verification
        return VerifyCertificateCallback.Response.defaultAction();
    }

    private NetworkCallbacks() {
    }
}
