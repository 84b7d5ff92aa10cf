package com.garvozo.ignition.common.script.builtin.http;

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

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Collects script-set options on a java.net.http HttpClient.Builder and builds a JythonHttpClient
 * that shares this builder's cookie manager and executor.
 */
public final class JythonHttpClientBuilder {

    private final HttpClient.Builder httpClientBuilder;

    private final PromiseExecutor scriptExecutor;

    /**
     * The same cookie manager goes to the HttpClient and to the built client, so cookies the
     * HttpClient stores can be read back through Response.getCookieManager().
     */
    private final CookieManager cookieHandler = new CookieManager("ACCEPT_ORIGINAL_SERVER");

    private boolean bypassSslVerification;

    private JythonHttpClientBuilder(PromiseExecutor scriptExecutor) {
        this.scriptExecutor = scriptExecutor;

        httpClientBuilder = HttpClient.newBuilder();
        httpClientBuilder.cookieHandler(cookieHandler);
    }

    public static JythonHttpClientBuilder newBuilder(PromiseExecutor executor) {
        return new JythonHttpClientBuilder(executor);
    }

    public void setConnectTimeout(long connectTimeout) {
        // Milliseconds; a zero or negative value makes connectTimeout throw
        // IllegalArgumentException.
        httpClientBuilder.connectTimeout(Duration.ofMillis(connectTimeout));
    }

    public void setAuthentication(@NonNull String username, @Nullable String password) {
        // A null password is sent as an empty one, never as null.
        httpClientBuilder.authenticator(new BasicAuthenticator(username, password));
    }

    public void setCookiePolicy(String cookiePolicy) {
        cookieHandler.setCookiePolicy(cookiePolicy);
    }

    public void setRedirectPolicy(String redirectPolicy) {
        // Case-insensitive match against Redirect names (NEVER, ALWAYS, NORMAL); any other text
        // throws IllegalArgumentException from valueOf.
        httpClientBuilder.followRedirects(HttpClient.Redirect.valueOf(redirectPolicy.toUpperCase()));
    }

    public void setProxy(String proxyAddress) throws URISyntaxException {
        URI uri = new URI(proxyAddress);

        var host = uri.getHost();
        var port = uri.getPort();
        // With no port in the address, http defaults to 80 and https to 443. Any other scheme
        // keeps -1, which InetSocketAddress rejects as out of range.
        if (port == -1) {
            if ("http".equalsIgnoreCase(uri.getScheme())) {
                port = 80;
            } else if ("https".equalsIgnoreCase(uri.getScheme())) {
                port = 443;
            }
        }

        // An address without a host, such as a bare "host:port" read as scheme and path, gives a
        // null host here, which InetSocketAddress also rejects.
        httpClientBuilder.proxy(ProxySelector.of(new InetSocketAddress(host, port)));
    }

    public void setVersion(String version) {
        // Case-insensitive match against Version names, e.g. "http_2" gives HTTP_2.
        httpClientBuilder.version(HttpClient.Version.valueOf(version.toUpperCase()));
    }

    public void setBypassSslVerification() throws KeyManagementException {
        SSLContext https;
        try {
            https = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException impossible) {
            // All platforms are required to support TLS
            throw new IllegalStateException(impossible);
        }

        // Null key managers and null SecureRandom select the platform defaults; only the trust
        // manager is replaced.
        https.init(null, new TrustManager[] {new TrustAllX509ExtendedTrustManager()}, null);
        httpClientBuilder.sslContext(https);
        // Read by build() to choose InsecureJythonHttpClient over JythonHttpClient.
        bypassSslVerification = true;
    }

    /**
     * Intended for scripts or tags which want to complete one-off/custom client setup that isn't already covered by
     * one of the builder methods. Care should be taken when one or more callback is used with this method, since they
     * will be executed in order defined. You should <strong>not</strong> define the same Authentication, Cookie or
     * redirect policy, or other setting in multiple callbacks passed to this method.
     *
     * @param builderConsumer a callback function, which is passed the HttpClient builder constructed from the
     *                            script-set properties. this call should modify the builder in-place.
     */
    public void runCustomizer(Consumer<HttpClient.Builder> builderConsumer) {
        // Runs after all setters called so far, so it can override them; setters called later
        // override it in turn.
        builderConsumer.accept(httpClientBuilder);
    }

    public JythonHttpClient build() {
        if (bypassSslVerification) {
            return new InsecureJythonHttpClient(httpClientBuilder.build(), scriptExecutor, cookieHandler);
        } else {
            return new JythonHttpClient(httpClientBuilder.build(), scriptExecutor, cookieHandler);
        }
    }

    private static final class BasicAuthenticator extends Authenticator {

        private final String username;
        private final String password;

        private BasicAuthenticator(@NonNull String username, @Nullable String password) {
            this.username = Objects.requireNonNull(username);
            this.password = Objects.requireNonNullElse(password, "");
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(username, password.toCharArray());
        }
    }
}
