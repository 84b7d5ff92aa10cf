/*
 * Keeps the gateway web server's ports, secure-redirect flag, cipher suite lists and public
 * address settings in a persistent property store, mirrored by an immutable WebServerConfig
 * snapshot. setup seeds any missing property with a default, and onStartup parses the properties
 * into the first snapshot. Each setter compares against the current snapshot (except
 * setPrimaryPorts), writes the changed keys, rebuilds the snapshot under a lock on the property
 * store, and then posts a ChangeEvent on the event bus. The setters read webServerConfig, so they
 * need onStartup to have run first.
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

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Every read or write of gatewayProperties here happens inside synchronized(gatewayProperties).
 * This keeps multi-key reads and the paired property-write and snapshot swap from interleaving
 * across threads.
 */
public class WebServerManager extends AbstractLifecycle {

    /**
     * Keys under which each setting is persisted. The public address and public port keys hold an
     * empty string when no value is set.
     */
    public static final String PUBLIC_ADDRESS_AUTO_DETECT_KEY = "gateway.publicAddress.autoDetect";
    public static final String PUBLIC_ADDRESS_ADDRESS_KEY = "gateway.publicAddress.address";
    public static final String PUBLIC_ADDRESS_HTTP_PORT_KEY = "gateway.publicAddress.httpPort";
    public static final String PUBLIC_ADDRESS_HTTPS_PORT_KEY = "gateway.publicAddress.httpsPort";
    public static final String HTTP_PORT_KEY = "gateway.port";
    public static final String HTTPS_PORT_KEY = "gateway.sslport";
    public static final String GATEWAY_NETWORK_PORT_KEY = "gateway.metroSSLPort";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebServerManager");

    /**
     * Used both to seed missing properties in setup and as read fallbacks in onStartup.
     */
    public static final int DEFAULT_HTTP_PORT = 8088;
    public static final int DEFAULT_HTTPS_PORT = 8043;
    public static final int DEFAULT_GATEWAY_NETWORK_PORT = 8060;

    /**
     * These keys have no single-value setter and change only through setConfig.
     */
    private static final String FORCE_SECURE_REDIRECT_KEY = "gateway.forceSecureRedirect";
    private static final String INCLUDED_CIPHER_SUITES_KEY = "gateway.includedCipherSuites";
    private static final String EXCLUDED_CIPHER_SUITES_KEY = "gateway.excludedCipherSuites";

    /**
     * Parses the cipher suite properties, which are stored as JSON string arrays.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();

    /**
     * Receives a ChangeEvent after every setter call that writes properties.
     */
    private final EventBus eventBus;

    private final PersistentProperties gatewayProperties;

    /**
     * Volatile so getConfig and the setters' early comparisons see the latest snapshot without
     * taking the lock. It is null until onStartup assigns it.
     */
    private volatile WebServerConfig webServerConfig;

    /**
     * Values are Suppliers, so the cipher suite lists are fetched only for keys that are actually
     * missing. String::new supplies an empty string for the public address keys.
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
        .build();

    /**
     * Only stores the collaborators; nothing is read until setup or onStartup is called.
     */
    public WebServerManager(EventBus eventBus, PersistentProperties gatewayProperties) {
        this.eventBus = eventBus;
        this.gatewayProperties = gatewayProperties;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    /**
     * Serializes the server's included suites as JSON array text, the same form onStartup parses
     * back. For example, two suite names become a two-element string array.
     */
    private static String getIncludedCipherSuites() {
        return IgnitionServer
            .getIncludedCipherSuites()
            .stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();
    }

    /**
     * Same JSON form as the included list, built from the user-excluded ciphers.
     */
    private static String getExcludedCipherSuites() {
        return IgnitionServer
            .getUserExcludedCiphers()
            .stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();
    }

    /**
     * Fills in only keys whose property is null. A key that is already present, even with an empty
     * value, is left unchanged, so running it again changes nothing.
     */
    public void setup() {
        LOG.info("Starting setup");

        // Holding the lock keeps each check-then-set from interleaving with a setter writing the
        // same key.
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

    /**
     * Builds the first snapshot from the stored properties. Integer.parseInt on a non-numeric
     * primary port throws NumberFormatException out of this method, because only the public ports
     * are guarded below.
     */
    @Override
    protected void onStartup() {
        LOG.info("Starting up");

        final int httpPort;
        final int gatewayNetworkPort;
        final int httpsPort;
        final boolean forceSecureRedirect;
        final ImmutableList<String> includedCipherSuites;
        final ImmutableList<String> excludedCipherSuites;
        // Not final because an unparsable public port forces it to true further down.
        boolean autoDetectPublicAddress;
        final String publicAddress;
        final Integer publicHttpPort;
        final Integer publicHttpsPort;

        // Reading every key under one lock gives a snapshot from a single consistent state of the
        // properties.
        synchronized (gatewayProperties) {
            httpPort = Integer.parseInt(
                gatewayProperties.getProperty(HTTP_PORT_KEY, Integer.toString(DEFAULT_HTTP_PORT)));
            gatewayNetworkPort = Integer.parseInt(gatewayProperties.getProperty(
                GATEWAY_NETWORK_PORT_KEY,
                Integer.toString(DEFAULT_GATEWAY_NETWORK_PORT)));
            httpsPort = Integer.parseInt(gatewayProperties.getProperty(
                HTTPS_PORT_KEY,
                Integer.toString(DEFAULT_HTTPS_PORT)));
            // parseBoolean yields true only for "true" in any letter case; any other stored text
            // reads as false.
            forceSecureRedirect = Boolean.parseBoolean(gatewayProperties.getProperty(
                FORCE_SECURE_REDIRECT_KEY,
                Boolean.FALSE.toString()));

            String includedCipherSuitesPropVal = gatewayProperties.getProperty(INCLUDED_CIPHER_SUITES_KEY);

            // A blank value (null, empty or whitespace) gives an empty list. Otherwise the text is
            // read as a JSON array, and each element is taken as a string, e.g. ["X","Y"] gives
            // [X, Y].
            if (StringUtils.isBlank(includedCipherSuitesPropVal)) {
                includedCipherSuites = ImmutableList.of();
            } else {
                includedCipherSuites = StreamSupport
                    .stream(
                        JSON_PARSER.parse(includedCipherSuitesPropVal).getAsJsonArray().spliterator(),
                        false)
                    .map(JsonElement::getAsString)
                    .collect(ImmutableList.toImmutableList());
            }

            String excludedCipherSuitesPropVal = gatewayProperties.getProperty(EXCLUDED_CIPHER_SUITES_KEY);

            if (StringUtils.isBlank(excludedCipherSuitesPropVal)) {
                excludedCipherSuites = ImmutableList.of();
            } else {
                excludedCipherSuites = StreamSupport
                    .stream(
                        JSON_PARSER.parse(excludedCipherSuitesPropVal).getAsJsonArray().spliterator(),
                        false)
                    .map(JsonElement::getAsString)
                    .collect(ImmutableList.toImmutableList());
            }

            // Defaults to true when the key is missing.
            autoDetectPublicAddress = Boolean.parseBoolean(gatewayProperties.getProperty(
                PUBLIC_ADDRESS_AUTO_DETECT_KEY,
                Boolean.TRUE.toString()));
            // The empty-string fallbacks keep these three values non-null before parsing.
            publicAddress = gatewayProperties.getProperty(PUBLIC_ADDRESS_ADDRESS_KEY, "");
            String publicHttpPortString = gatewayProperties.getProperty(PUBLIC_ADDRESS_HTTP_PORT_KEY, "");
            String publicHttpsPortString = gatewayProperties.getProperty(PUBLIC_ADDRESS_HTTPS_PORT_KEY, "");

            // An empty string maps to null, meaning no explicit port, and "80" maps to 80. Text
            // such as "abc" logs a warning, leaves the port null and forces auto-detect on in the
            // snapshot only; the stored property is not rewritten.
            Integer potentialPublicHttpPort;
            try {
                potentialPublicHttpPort = publicHttpPortString.isEmpty() ? null : Integer.parseInt(publicHttpPortString);
            } catch (NumberFormatException e) {
                LOG.warnf("Unable to parse public HTTP port '%s'. enabling auto-detect", publicHttpPortString);
                potentialPublicHttpPort = null;
                autoDetectPublicAddress = true;
            }
            publicHttpPort = potentialPublicHttpPort;

            Integer potentialPublicHttpsPort;
            try {
                potentialPublicHttpsPort = publicHttpsPortString.isEmpty() ? null : Integer.parseInt(publicHttpsPortString);
            } catch (NumberFormatException e) {
                LOG.warnf("Unable to parse public HTTPS port '%s'. enabling auto-detect", publicHttpsPortString);
                potentialPublicHttpsPort = null;
                autoDetectPublicAddress = true;
            }
            publicHttpsPort = potentialPublicHttpsPort;
        }

        // Built outside the lock from the locals; the volatile write publishes it to other
        // threads.
        this.webServerConfig = WebServerConfig
            .newBuilder()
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
            .build();
    }

    /**
     * Only logs; the snapshot in webServerConfig is kept.
     */
    @Override
    protected void onShutdown() {
        LOG.info("Shutting down");
    }

    /**
     * Returns null if onStartup has not run yet.
     */
    public WebServerConfig getConfig() {
        return webServerConfig;
    }

    /**
     * An equal config returns without writing or posting. Otherwise each field is converted to the
     * text form onStartup parses back: null public ports become empty strings and the cipher lists
     * become JSON arrays.
     */
    void setConfig(WebServerConfig config) {
        if (Objects.equals(webServerConfig, config)) {
            return;
        }

        String httpPort = Integer.toString(config.getHttpPort());
        String httpsPort = Integer.toString(config.getHttpsPort());
        String gatewayNetworkPort = Integer.toString(config.getGatewayNetworkPort());
        String forceSecureRedirect = Boolean.toString(config.isForceSecureRedirect());
        String publicAddress = config.getPublicAddress();
        String publicHttpPort = config.getPublicHttpPort() == null ? "" : Integer.toString(config.getPublicHttpPort());
        String publicHttpsPort = config.getPublicHttpsPort() == null ? "" : Integer.toString(config.getPublicHttpsPort());
        String autoDetectPublicAddress = Boolean.toString(config.isAutoDetectPublicAddress());

        String includedCipherSuites = config
            .getIncludedCipherSuites()
            .stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();
        String excludedCipherSuites = config
            .getExcludedCipherSuites()
            .stream()
            .collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            .toString();

        // Writes all ten keys in one call as alternating key/value arguments. The snapshot swap
        // happens inside the same lock, so the properties and the config change together.
        synchronized (gatewayProperties) {
            gatewayProperties.setProperties(
                HTTP_PORT_KEY,
                httpPort,
                HTTPS_PORT_KEY,
                httpsPort,
                GATEWAY_NETWORK_PORT_KEY,
                gatewayNetworkPort,
                FORCE_SECURE_REDIRECT_KEY,
                forceSecureRedirect,
                PUBLIC_ADDRESS_AUTO_DETECT_KEY,
                autoDetectPublicAddress,
                PUBLIC_ADDRESS_ADDRESS_KEY,
                publicAddress,
                PUBLIC_ADDRESS_HTTP_PORT_KEY,
                publicHttpPort,
                PUBLIC_ADDRESS_HTTPS_PORT_KEY,
                publicHttpsPort,
                INCLUDED_CIPHER_SUITES_KEY,
                includedCipherSuites,
                EXCLUDED_CIPHER_SUITES_KEY,
                excludedCipherSuites);

            webServerConfig = config;
        }

        // Posted after the lock is released, so subscribers do not run while holding it. The event
        // carries no data, and subscribers read the new state through getConfig.
        eventBus.post(new ChangeEvent() {});
    }

    /**
     * The comparison runs without the lock; an unchanged port returns with no write and no event.
     * copyFrom keeps every other field of the current snapshot.
     */
    public void setHttpPort(int httpPort) {
        if (httpPort == webServerConfig.getHttpPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTP_PORT_KEY, Integer.toString(httpPort));

            this.webServerConfig = WebServerConfig
                .newBuilder()
                .copyFrom(this.webServerConfig)
                .setHttpPort(httpPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Same pattern as setHttpPort, applied to the HTTPS port key.
     */
    public void setHttpsPort(int httpsPort) {
        if (httpsPort == webServerConfig.getHttpsPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTPS_PORT_KEY, Integer.toString(httpsPort));

            this.webServerConfig = WebServerConfig
                .newBuilder()
                .copyFrom(this.webServerConfig)
                .setHttpsPort(httpsPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Same pattern as setHttpPort, applied to the gateway network port key.
     */
    public void setGatewayNetworkPort(int gatewayNetworkPort) {
        if (gatewayNetworkPort == webServerConfig.getGatewayNetworkPort()) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(GATEWAY_NETWORK_PORT_KEY, Integer.toString(gatewayNetworkPort));

            this.webServerConfig = WebServerConfig
                .newBuilder()
                .copyFrom(this.webServerConfig)
                .setGatewayNetworkPort(gatewayNetworkPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Has no equality check, so it always rewrites all three keys and posts an event, even when
     * the ports are unchanged.
     */
    public void setPrimaryPorts(int httpPort, int httpsPort, int gatewayNetworkPort) {
        synchronized (gatewayProperties) {
            gatewayProperties.setProperty(HTTP_PORT_KEY, Integer.toString(httpPort));
            gatewayProperties.setProperty(HTTPS_PORT_KEY, Integer.toString(httpsPort));
            gatewayProperties.setProperty(GATEWAY_NETWORK_PORT_KEY, Integer.toString(gatewayNetworkPort));

            this.webServerConfig = WebServerConfig
                .newBuilder()
                .copyFrom(this.webServerConfig)
                .setHttpPort(httpPort)
                .setHttpsPort(httpsPort)
                .setGatewayNetworkPort(gatewayNetworkPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * A null address is stored as an empty string in both the properties and the snapshot, and
     * null ports are stored as empty strings but kept as null in the snapshot. The early check
     * compares the raw arguments, so passing a null address while the snapshot holds "" still
     * counts as a change and posts an event.
     */
    public void setPublicAddressProperties(
        boolean autoDetectPublicAddress,
        @Nullable String publicAddress,
        @Nullable Integer publicHttpPort,
        @Nullable Integer publicHttpsPort
    ) {
        if (autoDetectPublicAddress == webServerConfig.isAutoDetectPublicAddress()
            && Objects.equals(publicAddress, webServerConfig.getPublicAddress())
            && Objects.equals(publicHttpPort, webServerConfig.getPublicHttpPort())
            && Objects.equals(publicHttpsPort, webServerConfig.getPublicHttpsPort())) {
            return;
        }

        synchronized (gatewayProperties) {
            gatewayProperties.setProperties(
                PUBLIC_ADDRESS_AUTO_DETECT_KEY,
                Boolean.toString(autoDetectPublicAddress),
                PUBLIC_ADDRESS_ADDRESS_KEY,
                publicAddress == null ? "" : publicAddress,
                PUBLIC_ADDRESS_HTTP_PORT_KEY,
                publicHttpPort == null ? "" : publicHttpPort.toString(),
                PUBLIC_ADDRESS_HTTPS_PORT_KEY,
                publicHttpsPort == null ? "" : publicHttpsPort.toString());

            this.webServerConfig = WebServerConfig
                .newBuilder()
                .copyFrom(this.webServerConfig)
                .setAutoDetectPublicAddress(autoDetectPublicAddress)
                .setPublicAddress(publicAddress == null ? "" : publicAddress)
                .setPublicHttpPort(publicHttpPort)
                .setPublicHttpsPort(publicHttpsPort)
                .build();
        }

        eventBus.post(new ChangeEvent() {});
    }

    /**
     * Marker type posted as a fresh anonymous instance. Bus subscribers listen for this type and
     * then read the new state through getConfig.
     */
    public interface ChangeEvent {}
}
