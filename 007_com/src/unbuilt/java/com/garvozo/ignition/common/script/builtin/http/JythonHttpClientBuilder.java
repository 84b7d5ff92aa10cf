/*
 * Collects client settings on a java.net.http.HttpClient.Builder and produces a JythonHttpClient,
 * or an InsecureJythonHttpClient once setBypassSslVerification has run. A single CookieManager is
 * registered as the cookie handler in the constructor and is also passed to the built client, so
 * setCookiePolicy changes the same handler the client uses. Settings must be applied before build.
 * Each build creates a new HttpClient from the builder's current state.
 */
package com.garvozo.ignition.common.script.builtin.http;

import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.util.TrustAllX509ExtendedTrustManager;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class JythonHttpClientBuilder {

    private final HttpClient.Builder httpClientBuilder;

    private final CommonContext context;

    private CookieManager cookieHandler = new CookieManager("ACCEPT_ORIGINAL_SERVER");

    private boolean bypassSslVerification = false;

    private JythonHttpClientBuilder(CommonContext context) {
        this.context = context;
        this.httpClientBuilder = HttpClient.newBuilder();

        this.httpClientBuilder.cookieHandler(cookieHandler);
    }

    public static JythonHttpClientBuilder newBuilder(CommonContext context) {
        return new JythonHttpClientBuilder(context);
    }

    /**
     * The value is in milliseconds.
     */
    public void setConnectTimeout(long connectTimeout) {
        httpClientBuilder.connectTimeout(Duration.ofMillis(connectTimeout));
    }

    /**
     * The authenticator answers server challenges. This differs from the per-request username,
     * which sets the Authorization header directly.
     */
    public void setAuthentication(@Nonnull String username, @Nullable String password) {
        httpClientBuilder.authenticator(new BasicAuthenticator(username, password));
    }

    public void setCookiePolicy(String cookiePolicy) {
        this.cookieHandler.setCookiePolicy(cookiePolicy);
    }

    public void setRedirectPolicy(String redirectPolicy) {
        // The name is uppercased to match the enum, so "normal" maps to NORMAL; an unknown name
        // throws IllegalArgumentException.
        httpClientBuilder.followRedirects(HttpClient.Redirect.valueOf(redirectPolicy.toUpperCase()));
    }

    public void setProxy(String proxyAddress) throws URISyntaxException {
        URI uri = new URI(proxyAddress);
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            if ("http".equalsIgnoreCase(uri.getScheme()))
                port = 80;
            else if ("https".equalsIgnoreCase(uri.getScheme()))
                port = 443;
        }

        httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
    }

    public void setBypassSslVerification() throws KeyManagementException {
        SSLContext https;
        try {
            https = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }

        // Null key managers and a null random source select the defaults. The flag recorded below
        // makes build return the insecure subclass.
        https.init(null, new TrustManager[] {new TrustAllX509ExtendedTrustManager()}, null);
        httpClientBuilder.sslContext(https);

        this.bypassSslVerification = true;
    }

    /**
     * Exposes the raw builder. Replacing its cookie handler here would leave the client using a
     * different handler from the cookieHandler passed to it.
     */
    public void runCustomizer(Consumer<HttpClient.Builder> builderConsumer) {
        builderConsumer.accept(httpClientBuilder);
    }

    public JythonHttpClient build() {
        if (bypassSslVerification) {
            return new InsecureJythonHttpClient(httpClientBuilder.build(), context, cookieHandler);
        } else {
            return new JythonHttpClient(httpClientBuilder.build(), context, cookieHandler);
        }
    }

    private static final class BasicAuthenticator extends Authenticator {

        private final String username;

        private final String password;

        private BasicAuthenticator(@Nonnull String username, @Nullable String password) {
            this.username = Objects.requireNonNull(username);
            // A null password becomes an empty char array when authentication is requested.
            this.password = Objects.requireNonNullElse(password, "");
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }

    }

}
