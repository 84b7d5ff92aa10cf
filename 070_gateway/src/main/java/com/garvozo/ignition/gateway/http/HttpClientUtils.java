/*
 * Builds Apache HttpClient request contexts that each get their own cookie store, an auth cache,
 * credentials and timeouts. The cookie policy comes from a system property that is checked against
 * a case-insensitive list of allowed names. That policy is resolved once and reused by every later
 * context that enables cookies.
 */
package com.garvozo.ignition.gateway.http;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSortedMap;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.jspecify.annotations.NonNull;

public class HttpClientUtils
{

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.HttpClientUtils");

    /**
     * Combined with a suffix by getSysPropName, so the cookie property is read from
     * "ignition.http.client.manager.cookieSpec".
     */
    private static final String SYSPROP_PREFIX = "ignition.http.client.manager";
    private static final String SYSPROP_COOKIE_SPEC = "cookieSpec";

    /**
     * The keys are compared case-insensitively, so "Standard" or "NETSCAPE" map to their
     * lower-case policy names. A value that is not one of the four keys falls back to "default".
     */
    private static final Map<String, String> COOKIE_SPECS = ImmutableSortedMap.<String, String>orderedBy(String.CASE_INSENSITIVE_ORDER)
        .put("default", "default")
        .put("standard", "standard")
        .put("standard-strict", "standard-strict")
        .put("netscape", "netscape")
        .build();

    /**
     * Memoized, so the system property is read only on the first cookie-enabled call, and changes
     * to it after that call have no effect.
     */
    private static final Supplier<String> COOKIE_SPEC = Suppliers.memoize(HttpClientUtils::getCookieSpec);

    private HttpClientUtils()
    {
        // Static members of a static class
    }

    public static @NonNull String getSysPropName(@NonNull String suffix)
    {
        // For example, suffix "cookieSpec" gives "ignition.http.client.manager.cookieSpec".
        return String.format("%s.%s",
            SYSPROP_PREFIX,
            suffix);
    }

    private static @NonNull String getCookieSpec()
    {
        String sysPropName = getSysPropName(SYSPROP_COOKIE_SPEC);

        String cookieSpecSysProp = System.getProperty(sysPropName);

        LOG.tracef("system property '%s' = '%s'", sysPropName, cookieSpecSysProp);

        if (cookieSpecSysProp == null)
        {
            return COOKIE_SPECS.get("default");
        } else {
            // The value is stripped of surrounding whitespace before the lookup, so "
            // standard-strict " matches, while an unknown value such as "foo" yields "default".
            return COOKIE_SPECS.getOrDefault(
                cookieSpecSysProp.strip(),
                COOKIE_SPECS.get("default"));
        }
    }

    public static @NonNull HttpClientContext createHttpClientContext(boolean areCookiesEnabled,
                                                                     int connectTimeout,
                                                                     int socketTimeout,
                                                                     @NonNull AuthCache authCache,
                                                                     @NonNull CredentialsProvider credentialsProvider)
    {
        HttpClientContext httpClientContext = HttpClientContext.create();
        httpClientContext.setAuthCache(authCache);
        // Each context gets a new cookie store, so cookies are never shared between contexts built
        // here.
        httpClientContext.setCookieStore(new BasicCookieStore());
        httpClientContext.setCredentialsProvider(credentialsProvider);
        // When cookies are disabled the policy is "ignoreCookies" and the memoized lookup is
        // skipped. connectTimeout also bounds the wait for a pooled connection. The timeout values
        // follow HttpClient's RequestConfig: milliseconds, 0 meaning no limit.
        httpClientContext.setRequestConfig(RequestConfig.custom()
            .setCookieSpec(areCookiesEnabled ? COOKIE_SPEC.get() : "ignoreCookies")
            .setAuthenticationEnabled(false)
            .setConnectTimeout(connectTimeout)
            .setConnectionRequestTimeout(connectTimeout)
            .setSocketTimeout(socketTimeout)
            .build());
        return httpClientContext;
    }

    public static @NonNull HttpClientContext createHttpClientContext(boolean areCookiesEnabled,
                                                                     int connectTimeout,
                                                                     int socketTimeout)
    {
        // Supplies an empty BasicAuthCache and BasicCredentialsProvider, so requests made with
        // this context start with no cached auth and no credentials.
        return createHttpClientContext(
            areCookiesEnabled,
            connectTimeout,
            socketTimeout,
            new BasicAuthCache(),
            new BasicCredentialsProvider());
    }

}
