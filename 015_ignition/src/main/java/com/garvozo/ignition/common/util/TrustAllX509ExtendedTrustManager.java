package com.garvozo.ignition.common.util;

import java.net.Socket;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * A trust manager that accepts every certificate chain, without checking it or the host name. Used only where a
 * script explicitly asks to bypass certificate validation for a connection.
 */
public class TrustAllX509ExtendedTrustManager extends X509ExtendedTrustManager {

    /**
     * One shared empty array; getAcceptedIssuers must not return null.
     */
    private static final X509Certificate[] NO_ISSUERS = new X509Certificate[0];

    /**
     * Returning normally is what the SSL layer takes as acceptance; only a thrown
     * CertificateException rejects a chain. The Socket and SSLEngine variants are the ones called
     * for connections, so they are overridden as well.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_ISSUERS;
    }
}
