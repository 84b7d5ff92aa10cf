/*
 * Keeps the gateway web server's ports, cipher-suite lists, public-address settings and
 * proxy/host-name flags in a shared properties store, and mirrors them in an immutable
 * WebServerConfig snapshot. setup fills in any missing property from a table of default suppliers.
 * onStartup then reads every property under the store's lock, parses ports, booleans and JSON
 * cipher arrays, and builds the snapshot. Each setter writes the new values back to the properties
 * and replaces the snapshot under that same lock, then posts a ChangeEvent on the event bus. The
 * setters read the current snapshot, so onStartup must have run before any of them is called.
 */
package com.garvozo.ignition.gateway.server;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.garvozo.catapult.IgnitionServer;
import com.garvozo.catapult.util.PersistentProperties;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class WebServerManager extends AbstractLifecycle {
    public static final String PUBLIC_ADDRESS_AUTO_DETECT_KEY = "gateway.publicAddress.autoDetect";
    public static final String PUBLIC_ADDRESS_ADDRESS_KEY = "gateway.publicAddress.address";
    public static final String PUBLIC_ADDRESS_HTTP_PORT_KEY = "gateway.publicAddress.httpPort";
    public static final String PUBLIC_ADDRESS_HTTPS_PORT_KEY = "gateway.publicAddress.httpsPort";
    public static final String HTTP_PORT_KEY = "gateway.port";
    public static final String HTTPS_PORT_KEY = "gateway.sslport";
    public static final String GATEWAY_NETWORK_PORT_KEY = "gateway.metroSSLPort";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebServerManager");
    /**
     * These defaults are used twice: setup writes them when a key is missing, and onStartup uses
     * them as fallbacks. Changing one constant therefore changes both paths.
     */
    public static final int DEFAULT_HTTP_PORT = 8088;
    public static final int DEFAULT_HTTPS_PORT = 8043;
    public static final int DEFAULT_GATEWAY_NETWORK_PORT = 8060;
    private static final String FORCE_SECURE_REDIRECT_KEY = "gateway.forceSecureRedirect";
    private static final String INCLUDED_CIPHER_SUITES_KEY = "gateway.includedCipherSuites";
    private static final String EXCLUDED_CIPHER_SUITES_KEY = "gateway.excludedCipherSuites";
    private static final String USE_PROXY_FORWARDED_HEADER = "gateway.useProxyForwardedHeader";
    private static final String RESOLVE_HOST_NAMES_KEY = "gateway.resolveHostNames";

    private final EventBus eventBus;
    private final PersistentProperties gatewayProperties;

    /**
     * Written only while holding the gatewayProperties lock but read without it by getConfig and
     * the setters' equality checks, so volatile makes each new snapshot visible across threads.
     * Stays null until onStartup runs.
     */
    private volatile WebServerConfig webServerConfig;

    /**
     * Values are suppliers, so the cipher-suite defaults are only computed when setup actually
     * finds the key missing. The three public-address entries default to an empty string, which
     * onStartup reads back as "not set".
     */
    private static final ImmutableMap<String, Supplier<String>> SETUP_DEFAULTS_MAP = ImmutableMap.<String, Supplier<String>>builder()
        .put(HTTP_PORT_KEY, Integer.valueOf(DEFAULT_HTTP_PORT)::toString)
        .put(HTTPS_PORT_KEY, Integer.valueOf(DEFAULT_HTTPS_PORT)::toString)
        .put(GATEWAY_NETWORK_PORT_KEY, Integer.valueOf(DEFAULT_GATEWAY_NETWORK_PORT)::toString)
        .put(FORCE_SECURE_REDIRECT_KEY, Boolean.FALSE::toString)
        .put(INCLUDED_CIPHER_SUITES_KEY, WebServerManager::getIncludedCipherSuites)
        .put(EXCLUDED_CIPHER_SUITES_KEY, WebServerManager::getExcludedCipherSuites)
        .put(PUBLIC_ADDRESS_AUTO_DETECT_KEY, Boolean.TRUE::toString)
        .put(PUBLIC_ADDRESS_ADDRESS_KEY, String::new)
        .put(PUBLIC_ADDRESS_HTTP_PORT_KEY, String::new)
        .put(PUBLIC_ADDRESS_HTTPS_PORT_KEY, String::new)
        .put(USE_PROXY_FORWARDED_HEADER, Boolean.FALSE::toString)
        .put(RESOLVE_HOST_NAMES_KEY, Boolean.FALSE::toString)
        .build();

    /**
     * Loads nothing here; the config snapshot is only built by onStartup.
     */
    public WebServerManager(
        EventBus eventBus,
        PersistentProperties gatewayProperties) {


        this.eventBus = eventBus;
        this.gatewayProperties = gatewayProperties;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Serializes the server's included suites into JSON array text, so a list of suites A and B
     * becomes ["A","B"]. This is the same form onStartup parses back into a list. The addAll
     * combiner only matters if the stream were parallel.
     */
    private static String getIncludedCipherSuites() {
        return IgnitionServer.getIncludedCipherSuites().stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();
    }

    /**
     * Same JSON array form as the included suites, built from the user-excluded cipher list.
     */
    private static String getExcludedCipherSuites() {
        return IgnitionServer.getUserExcludedCiphers().stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();
    }

    /**
     * Only keys whose value is null get a default. An existing value is kept even if it is blank.
     * Holding the properties lock keeps this from interleaving with onStartup's reads or a
     * setter's writes.
     */
    public void setup() {
        LOG.info("Starting setup");

        synchronized (gatewayProperties) {
            for (var entry : SETUP_DEFAULTS_MAP.entrySet()) {
                String key = entry.getKey();
                if (gatewayProperties.getProperty(key) == null) {
                    String value = entry.getValue().get();
                    LOG.infof("%s property is not set. Defaulting to %s", key, value);
                    gatewayProperties.setProperty(key, value);
                }
            }
        }

        LOG.info("Setup complete");
    }

    @Override
    protected void onStartup() {
        LOG.info("Starting up");

        int httpPort, gatewayNetworkPort, httpsPort;
        boolean forceSecureRedirect;
        ImmutableList<String> includedCipherSuites, excludedCipherSuites;
        boolean useProxyForwardedHeader, resolveHostNames;
        boolean autoDetectPublicAddress;
        String publicAddress;
        Integer publicHttpPort, publicHttpsPort;

        synchronized (gatewayProperties) {
            // A stored port that is not an integer makes parseInt throw NumberFormatException out
            // of onStartup. There is no fallback here, unlike the public ports further down.
            httpPort =
                Integer.parseInt(gatewayProperties.getProperty(HTTP_PORT_KEY, Integer.toString(DEFAULT_HTTP_PORT)));
            gatewayNetworkPort = Integer
                .parseInt(gatewayProperties.getProperty(GATEWAY_NETWORK_PORT_KEY,
                    Integer.toString(DEFAULT_GATEWAY_NETWORK_PORT)));
            httpsPort =
                Integer.parseInt(gatewayProperties.getProperty(HTTPS_PORT_KEY, Integer.toString(DEFAULT_HTTPS_PORT)));

            forceSecureRedirect = Boolean.parseBoolean(
                gatewayProperties.getProperty(FORCE_SECURE_REDIRECT_KEY, Boolean.FALSE.toString())
            );

            // A missing or blank value yields an empty list. Otherwise the text must be a JSON
            // array of strings: ["X","Y"] becomes the list X, Y, and any other JSON shape makes
            // getAsJsonArray or getAsString throw.
            String includedCipherSuitesPropVal = gatewayProperties.getProperty(INCLUDED_CIPHER_SUITES_KEY);
            if (StringUtils.isBlank(includedCipherSuitesPropVal)) {
                includedCipherSuites = ImmutableList.of();
            } else {
                includedCipherSuites =
                    StreamSupport.stream(JsonParser.parseString(includedCipherSuitesPropVal).getAsJsonArray().spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableList.toImmutableList());
            }

            String excludedCipherSuitesPropVal = gatewayProperties.getProperty(EXCLUDED_CIPHER_SUITES_KEY);
            if (StringUtils.isBlank(excludedCipherSuitesPropVal)) {
                excludedCipherSuites = ImmutableList.of();
            } else {
                excludedCipherSuites =
                    StreamSupport.stream(JsonParser.parseString(excludedCipherSuitesPropVal).getAsJsonArray().spliterator(), false)
                        .map(JsonElement::getAsString)
                        .collect(ImmutableList.toImmutableList());
            }

            useProxyForwardedHeader = Boolean.parseBoolean(
                gatewayProperties.getProperty(USE_PROXY_FORWARDED_HEADER, Boolean.FALSE.toString())
            );

            resolveHostNames = Boolean.parseBoolean(
                gatewayProperties.getProperty(RESOLVE_HOST_NAMES_KEY, Boolean.FALSE.toString())
            );

            // Defaults to true, matching the setup default, so a missing key means auto-detect is
            // on.
            autoDetectPublicAddress = Boolean.parseBoolean(
                gatewayProperties.getProperty(PUBLIC_ADDRESS_AUTO_DETECT_KEY, Boolean.TRUE.toString())
            );
            // Kept as the raw string; an empty string is the stored form of "no address".
            publicAddress = gatewayProperties.getProperty(PUBLIC_ADDRESS_ADDRESS_KEY, "");

            String publicHttpPortString = gatewayProperties.getProperty(PUBLIC_ADDRESS_HTTP_PORT_KEY, "");
            String publicHttpsPortString = gatewayProperties.getProperty(PUBLIC_ADDRESS_HTTPS_PORT_KEY, "");

            // An empty string means no public port and maps to null. Unparseable text logs a
            // warning and also forces auto-detect on. For example, "80a" gives a null port and
            // autoDetectPublicAddress true. That override affects only the snapshot; the stored
            // property is not rewritten.
            try {
                publicHttpPort = publicHttpPortString.isEmpty()
                    ? null
                    : Integer.parseInt(publicHttpPortString);
            } catch (NumberFormatException err) {
                LOG.warnf("Unable to parse public HTTP port '%s'. enabling auto-detect", publicHttpPortString);
                publicHttpPort = null;
                autoDetectPublicAddress = true;
            }

            try {
                publicHttpsPort = publicHttpsPortString.isEmpty()
                    ? null
                    : Integer.parseInt(publicHttpsPortString);
            } catch (NumberFormatException err) {
                LOG.warnf("Unable to parse public HTTPS port '%s'. enabling auto-detect", publicHttpsPortString);
                publicHttpsPort = null;
                autoDetectPublicAddress = true;
            }
        }

        // Built outside the lock from the local copies, then published through the volatile field
        // in one assignment.
        webServerConfig = WebServerConfig.builder()
            .setHttpPort(httpPort)
            .setHttpsPort(httpsPort)
            .setGatewayNetworkPort(gatewayNetworkPort)
            .setForceSecureRedirect(forceSecureRedirect)
            .setAutoDetectPublicAddress(autoDetectPublicAddress)
            .setPublicAddress(publicAddress)
            .setPublicHttpPort(publicHttpPort)
            .setPublicHttpsPort(publicHttpsPort)
            .setIncludedCipherSuites(includedCipherSuites)
            .setExcludedCipherSuites(excludedCipherSuites)
            .setUseProxyForwardedHeader(useProxyForwardedHeader)
            .setResolveHostNames(resolveHostNames)
            .build();
    }

    /**
     * Only logs; the snapshot and properties are left as they are, so getConfig still returns the
     * last config.
     */
    @Override
    protected void onShutdown() {
        LOG.info("Shutting down");
    }

    /**
     * Returns null before onStartup has run.
     */
    public WebServerConfig getConfig() {
        return webServerConfig;
    }

    /**
     * Package-private bulk replace. An equal config returns early with no property write and no
     * event. All values are turned into strings before taking the lock, so the lock is held only
     * for the write and the swap.
     */
    void setConfig(WebServerConfig config) {
        if (Objects.equals(webServerConfig, config)) {
            return;
        }

        String httpPort = Integer.toString(config.getHttpPort());
        String httpsPort = Integer.toString(config.getHttpsPort());
        String gatewayNetworkPort = Integer.toString(config.getGatewayNetworkPort());
        String forceSecureRedirect = Boolean.toString(config.isForceSecureRedirect());

        String publicAddress = config.getPublicAddress().orElse(null);
        String publicHttpPort = config.getPublicHttpPort().map(i -> Integer.toString(i)).orElse("");
        String publicHttpsPort = config.getPublicHttpsPort().map(i -> Integer.toString(i)).orElse("");
        String autoDetectPublicAddress = Boolean.toString(config.isAutoDetectPublicAddress());

        // Re-serialized into the same JSON array text used by setup and parsed by onStartup, so
        // the round trip stays consistent.
        String includedCipherSuites = config.getIncludedCipherSuites().stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();

        String excludedCipherSuites = config.getExcludedCipherSuites().stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();

        String useProxyForwardedHeader = Boolean.toString(config.isUseProxyForwardedHeader());
        String resolveHostNames = Boolean.toString(config.isResolveHostNames());

        // The property write and the snapshot swap happen under one lock, so no other setter can
        // interleave between them.
        synchronized (gatewayProperties) {
            gatewayProperties.setProperties(
                HTTP_PORT_KEY, httpPort,
                HTTPS_PORT_KEY, httpsPort,
                GATEWAY_NETWORK_PORT_KEY, gatewayNetworkPort,
                FORCE_SECURE_REDIRECT_KEY, forceSecureRedirect,
                PUBLIC_ADDRESS_AUTO_DETECT_KEY, autoDetectPublicAddress,
                PUBLIC_ADDRESS_ADDRESS_KEY, publicAddress,
                PUBLIC_ADDRESS_HTTP_PORT_KEY, publicHttpPort,
                PUBLIC_ADDRESS_HTTPS_PORT_KEY, publicHttpsPort,
                INCLUDED_CIPHER_SUITES_KEY, includedCipherSuites,
                EXCLUDED_CIPHER_SUITES_KEY, excludedCipherSuites,
                USE_PROXY_FORWARDED_HEADER, useProxyForwardedHeader,
                RESOLVE_HOST_NAMES_KEY, resolveHostNames
            );
            webServerConfig = config;
        }

        // Posted after the lock is released, so subscribers running on the posting thread can call
        // getConfig or a setter without holding it. The event carries no data; listeners must read
        // getConfig for the new values.
        eventBus.post(new ChangeEvent() {});
    }

    public void setHttpPort(int httpPort) {
        // Compares against the snapshot, so calling this before onStartup throws
        // NullPointerException. An unchanged port writes nothing and posts no event.
        if (httpPort == webServerConfig.getHttpPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTP_PORT_KEY, Integer.toString(httpPort));
            webServerConfig = webServerConfig.toBuilder().setHttpPort(httpPort).build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    public void setHttpsPort(int httpsPort) {
        // Same early return as setHttpPort: an unchanged HTTPS port causes no write and no event.
        if (httpsPort == webServerConfig.getHttpsPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTPS_PORT_KEY, Integer.toString(httpsPort));
            webServerConfig = webServerConfig.toBuilder().setHttpsPort(httpsPort).build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    public void setGatewayNetworkPort(int gatewayNetworkPort) {
        // Same early return for the gateway network port.
        if (gatewayNetworkPort == webServerConfig.getGatewayNetworkPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(GATEWAY_NETWORK_PORT_KEY, Integer.toString(gatewayNetworkPort));
            webServerConfig = webServerConfig.toBuilder().setGatewayNetworkPort(gatewayNetworkPort).build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Has no equality check, so it always rewrites all three properties and posts an event, even
     * if nothing changed. The three separate setProperty calls share one lock hold, so the
     * snapshot is replaced once they are all written.
     */
    public void setPrimaryPorts(int httpPort, int httpsPort, int gatewayNetworkPort) {
        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTP_PORT_KEY, Integer.toString(httpPort));
            gatewayProperties.setProperty(HTTPS_PORT_KEY, Integer.toString(httpsPort));
            gatewayProperties.setProperty(GATEWAY_NETWORK_PORT_KEY, Integer.toString(gatewayNetworkPort));
            webServerConfig = webServerConfig.toBuilder()
                .setHttpPort(httpPort)
                .setHttpsPort(httpsPort)
                .setGatewayNetworkPort(gatewayNetworkPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    public void setPublicAddressProperties(
        boolean autoDetectPublicAddress,
        @Nullable String publicAddress,
        @Nullable Integer publicHttpPort,
        @Nullable Integer publicHttpsPort) {

        // Null arguments compare equal to an absent Optional in the snapshot. For example, calling
        // with (true, null, null, null) while auto-detect is on and nothing is set returns without
        // writing or posting.
        if (autoDetectPublicAddress == webServerConfig.isAutoDetectPublicAddress()
            && Objects.equals(publicAddress, webServerConfig.getPublicAddress().orElse(null))
            && Objects.equals(publicHttpPort, webServerConfig.getPublicHttpPort().orElse(null))
            && Objects.equals(publicHttpsPort, webServerConfig.getPublicHttpsPort().orElse(null))) {

            return;
        }

        // Null arguments are stored as empty strings, the same convention onStartup reads back as
        // "not set" for the address and both ports.
        synchronized (gatewayProperties) {
            gatewayProperties.setProperties(
                PUBLIC_ADDRESS_AUTO_DETECT_KEY, Boolean.toString(autoDetectPublicAddress),
                PUBLIC_ADDRESS_ADDRESS_KEY, publicAddress == null ? "" : publicAddress,
                PUBLIC_ADDRESS_HTTP_PORT_KEY, publicHttpPort == null ? "" : publicHttpPort.toString(),
                PUBLIC_ADDRESS_HTTPS_PORT_KEY, publicHttpsPort == null ? "" : publicHttpsPort.toString()
            );
            webServerConfig = webServerConfig.toBuilder()
                .setAutoDetectPublicAddress(autoDetectPublicAddress)
                .setPublicAddress(publicAddress == null ? "" : publicAddress)
                .setPublicHttpPort(publicHttpPort)
                .setPublicHttpsPort(publicHttpsPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Marker type: each post sends a fresh anonymous instance, so subscribers register on
     * ChangeEvent itself and learn only that something changed.
     */
    public interface ChangeEvent {
    }
}
