/*
 * Holds the immutable web server settings: three listening ports, secure-redirect and cipher-suite
 * choices, an optional public address and public ports, and flags for address detection, proxy
 * forwarded headers and host name resolution. Instances come only from the Builder, whose build()
 * runs the private constructor. The constructor checks port ranges and port conflicts, and either
 * throws or, when autoDetectPublicAddress is true, only logs a warning. GsonAdapter turns a config
 * into a JSON object and back, and reads go through the same Builder, so loaded values get the
 * same checks. META ties the type to its resource type and supplies the default config, the JSON
 * adapter, an API schema whose example is the serialized default, and a validator that repeats the
 * port checks as field errors.
 */
package com.garvozo.ignition.gateway.server;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Maximum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

public class WebServerConfig {

    /**
     * JSON keys used by GsonAdapter, and the property names that the validator and the
     * constructor's messages attach errors to. Renaming one changes the stored JSON format.
     */
    private static final String HTTP_PORT_PROP = "httpPort";
    private static final String HTTPS_PORT_PROP = "httpsPort";
    private static final String GATEWAY_NETWORK_PORT_PROP = "gatewayNetworkPort";
    private static final String FORCE_SECURE_REDIRECT_PROP = "forceSecureRedirect";
    private static final String INCLUDED_CIPHER_SUITES_PROP = "includedCipherSuites";
    private static final String EXCLUDED_CIPHER_SUITES_PROP = "excludedCipherSuites";
    private static final String PUBLIC_ADDRESS_PROP = "publicAddress";
    private static final String PUBLIC_HTTP_PORT_PROP = "publicHttpPort";
    private static final String PUBLIC_HTTPS_PORT_PROP = "publicHttpsPort";
    private static final String AUTO_DETECT_PUBLIC_ADDRESS_PROP = "autoDetectPublicAddress";
    private static final String USE_PROXY_FORWARDED_HEADER_PROP = "useProxyForwardedHeader";
    private static final String RESOLVE_HOST_NAMES_PROP = "resolveHostNames";

    /**
     * Values the no-argument Builder starts from. The public address and public ports default to
     * null, meaning unset.
     */
    private static final int DEFAULT_HTTP_PORT = 8088;
    private static final int DEFAULT_HTTPS_PORT = 8043;
    private static final int DEFAULT_GATEWAY_NETWORK_PORT = 8060;
    private static final boolean DEFAULT_FORCE_SECURE_REDIRECT = true;
    /**
     * Empty lists rather than null, because the constructor rejects null cipher-suite lists.
     */
    private static final ImmutableList<String> DEFAULT_INCLUDED_CIPHER_SUITES = ImmutableList.of();
    private static final ImmutableList<String> DEFAULT_EXCLUDED_CIPHER_SUITES = ImmutableList.of();
    private static final String DEFAULT_PUBLIC_ADDRESS = null;
    private static final Integer DEFAULT_PUBLIC_HTTP_PORT = null;
    private static final Integer DEFAULT_PUBLIC_HTTPS_PORT = null;
    private static final boolean DEFAULT_AUTO_DETECT_PUBLIC_ADDRESS = true;
    private static final boolean DEFAULT_USE_PROXY_FORWARDED_HEADER = false;
    private static final boolean DEFAULT_RESOLVE_HOST_NAMES = false;

    /**
     * Built while the class loads, and static fields initialize in textual order, so this must
     * stay below the DEFAULT_* constants it reads through the Builder. Placed above them, the
     * lists would still be null and requireNonNull would throw. The defaults pass every check, so
     * LOG, which is assigned later, is not needed at this point.
     */
    private static final WebServerConfig DEFAULT_CONFIG = builder().build();

    /**
     * Localized messages the META validator attaches to failing fields. The static block below
     * fills them in.
     */
    private static final String ERROR_PORT_RANGE;

    private static final String ERROR_PORT_CONFLICT;

    static {
        // The class's bundle is added before the two message keys are read from it.
        BundleUtil.get().addBundle(WebServerConfig.class);
        ERROR_PORT_RANGE = BundleUtil.i18n("WebServerConfig.Errors.Port.Range");
        ERROR_PORT_CONFLICT = BundleUtil.i18n("WebServerConfig.Errors.Port.Conflict");
    }

    /**
     * Accepts null as an unset optional port. Otherwise the value must be 1 to 65535, so 0 and
     * 65536 both fail while 443 passes.
     */
    private static boolean checkPortRange(Integer port) {
        return port == null || (port > 0 && port <= 65535);
    }

    /**
     * Compares with intValue, so two equal Integer objects outside the small boxed-value cache
     * still count as the same port. A null on either side means no conflict. Example: 8088 and
     * 8088 returns false; 8088 and null returns true.
     */
    private static boolean checkPortConflict(Integer portA, Integer portB) {
        return portA == null || portB == null || portA.intValue() != portB.intValue();
    }

    /**
     * Assigned after DEFAULT_CONFIG, so it is still null while that default is built. Only the
     * soft-fail warnings in the validate helpers use it.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.WebServerManager");

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "web-server");

    /**
     * The route schema's example is DEFAULT_CONFIG serialized with the same GsonAdapter, so it
     * shows the stored JSON shape rather than the field layout. The validator repeats the
     * constructor's checks as field errors, passing the boolean from checkPortRange or
     * checkPortConflict for each field or pair. The public ports are unwrapped from their
     * Optionals back to null, which both checks accept.
     */
    public static final ResourceTypeMeta<WebServerConfig> META = ResourceTypeMeta.newBuilder(WebServerConfig.class)
        .resourceType(RESOURCE_TYPE)
        .categoryNameKey("Resources.WebServer")
        .preferredResourceCollection("local")
        .defaultConfig(DEFAULT_CONFIG)
        .buildGson(builder -> builder.registerTypeAdapter(WebServerConfig.class, new GsonAdapter()))
        .buildRouteDelegate(builder -> builder
            .configSchema(SchemaUtil.builder()
                .copy(SchemaUtil.fromType(WebServerConfig.class))
                .example(new GsonBuilder()
                    .registerTypeAdapter(WebServerConfig.class, new GsonAdapter())
                    .create()
                    .toJsonTree(DEFAULT_CONFIG, WebServerConfig.class))
                .build())
            .openApiGroupName("Ignition Platform")
            .openApiTagName("config-web-server")
        )
        .buildValidator((config, errors) -> errors
            .checkField(checkPortRange(config.httpPort), HTTP_PORT_PROP, ERROR_PORT_RANGE)
            .checkField(checkPortRange(config.httpsPort), HTTPS_PORT_PROP, ERROR_PORT_RANGE)
            .checkField(checkPortRange(config.gatewayNetworkPort), GATEWAY_NETWORK_PORT_PROP, ERROR_PORT_RANGE)
            .checkField(checkPortRange(config.getPublicHttpPort().orElse(null)), PUBLIC_HTTP_PORT_PROP, ERROR_PORT_RANGE)
            .checkField(checkPortRange(config.getPublicHttpsPort().orElse(null)), PUBLIC_HTTPS_PORT_PROP, ERROR_PORT_RANGE)
            .checkFields(
                checkPortConflict(config.httpPort, config.httpsPort), ERROR_PORT_CONFLICT, HTTP_PORT_PROP, HTTPS_PORT_PROP
            )
            .checkFields(
                checkPortConflict(config.httpPort, config.gatewayNetworkPort), ERROR_PORT_CONFLICT, HTTP_PORT_PROP, GATEWAY_NETWORK_PORT_PROP
            )
            .checkFields(
                checkPortConflict(config.httpsPort, config.gatewayNetworkPort), ERROR_PORT_CONFLICT, HTTPS_PORT_PROP, GATEWAY_NETWORK_PORT_PROP
            )
            .checkFields(
                checkPortConflict(config.getPublicHttpPort().orElse(null), config.getPublicHttpsPort().orElse(null)), ERROR_PORT_CONFLICT, PUBLIC_HTTP_PORT_PROP, PUBLIC_HTTPS_PORT_PROP
            )
        )
        .singleton()
        .build();

    /**
     * The Minimum and Maximum annotations feed the generated schema and mirror the 1 to 65535
     * range that checkPortRange enforces, so keep them in step.
     */
    @Required
    @DescriptionKey("WebServerConfig.HttpPort.Desc")
    @Minimum("1") @Maximum("65535")
    private final int httpPort;

    @Required
    @DescriptionKey("WebServerConfig.HttpsPort.Desc")
    @Minimum("1") @Maximum("65535")
    private final int httpsPort;

    @Required
    @DescriptionKey("WebServerConfig.GatewayNetworkPort.Desc")
    @Minimum("1") @Maximum("65535")
    private final int gatewayNetworkPort;

    @Required
    @DescriptionKey("WebServerConfig.ForceSecureRedirect.Desc")
    private final boolean forceSecureRedirect;

    /**
     * Never null after construction, and empty by default. Element order is kept through a JSON
     * round trip.
     */
    @Required
    @DescriptionKey("WebServerConfig.IncludedCipherSuites.Desc")
    @ListType(String.class)
    private final ImmutableList<String> includedCipherSuites;

    @Required
    @DescriptionKey("WebServerConfig.ExcludedCipherSuites.Desc")
    @ListType(String.class)
    private final ImmutableList<String> excludedCipherSuites;

    /**
     * Null means unset. The getter wraps it in an Optional, and serialize leaves the key out.
     */
    @DescriptionKey("WebServerConfig.PublicAddress.Desc")
    private final String publicAddress;

    /**
     * Boxed so that null can mean unset. Null passes both the range check and the conflict check.
     */
    @DescriptionKey("WebServerConfig.PublicHttpPort.Desc")
    @Minimum("1") @Maximum("65535")
    private final Integer publicHttpPort;

    @DescriptionKey("WebServerConfig.PublicHttpsPort.Desc")
    @Minimum("1") @Maximum("65535")
    private final Integer publicHttpsPort;

    @Required
    @DescriptionKey("WebServerConfig.AutoDetectPublicAddress.Desc")
    private final boolean autoDetectPublicAddress;

    @Required
    @DescriptionKey("WebServerConfig.UseProxyForwardedHeader.Desc")
    private final boolean useProxyForwardedHeader;

    @Required
    @DescriptionKey("WebServerConfig.ResolveHostNames.Desc")
    private final boolean resolveHostNames;

    /**
     * Parameter order differs from field order: autoDetectPublicAddress comes before
     * publicAddress, and the cipher lists come after the public ports, so Builder.build must pass
     * arguments in exactly this sequence. All checks run before any field is assigned, so a thrown
     * exception leaves no half-built object.
     */
    private WebServerConfig(
        int httpPort,
        int httpsPort,
        int gatewayNetworkPort,
        boolean forceSecureRedirect,
        boolean autoDetectPublicAddress,
        String publicAddress,
        Integer publicHttpPort,
        Integer publicHttpsPort,
        ImmutableList<String> includedCipherSuites,
        ImmutableList<String> excludedCipherSuites,
        boolean useProxyForwardedHeader,
        boolean resolveHostNames) {

        // autoDetectPublicAddress doubles as the soft-fail switch. When true, an out-of-range or
        // conflicting port is only logged and the object is still built; when false, the first
        // failing check throws IllegalArgumentException. Example: httpPort 8088 and httpsPort 8088
        // with the flag false throws "httpPort conflicts with httpsPort: 8088".
        validatePortRange(httpPort, HTTP_PORT_PROP, autoDetectPublicAddress);
        validatePortRange(httpsPort, HTTPS_PORT_PROP, autoDetectPublicAddress);
        validatePortRange(gatewayNetworkPort, GATEWAY_NETWORK_PORT_PROP, autoDetectPublicAddress);
        validatePortRange(publicHttpPort, PUBLIC_HTTP_PORT_PROP, autoDetectPublicAddress);
        validatePortRange(publicHttpsPort, PUBLIC_HTTPS_PORT_PROP, autoDetectPublicAddress);

        // The first three calls cover every pair of listening ports, and the fourth covers the two
        // public ports. A listening port that equals a public port is not checked.
        validatePortConflict(httpPort, HTTP_PORT_PROP, httpsPort, HTTPS_PORT_PROP, autoDetectPublicAddress);
        validatePortConflict(httpPort, HTTP_PORT_PROP, gatewayNetworkPort, GATEWAY_NETWORK_PORT_PROP, autoDetectPublicAddress);
        validatePortConflict(httpsPort, HTTPS_PORT_PROP, gatewayNetworkPort, GATEWAY_NETWORK_PORT_PROP, autoDetectPublicAddress);
        validatePortConflict(publicHttpPort, PUBLIC_HTTP_PORT_PROP, publicHttpsPort, PUBLIC_HTTPS_PORT_PROP, autoDetectPublicAddress);

        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.gatewayNetworkPort = gatewayNetworkPort;
        this.forceSecureRedirect = forceSecureRedirect;
        this.autoDetectPublicAddress = autoDetectPublicAddress;
        this.publicAddress = publicAddress;
        this.publicHttpPort = publicHttpPort;
        this.publicHttpsPort = publicHttpsPort;
        // A null cipher list throws NullPointerException whatever the soft-fail flag is.
        this.includedCipherSuites = Objects.requireNonNull(includedCipherSuites, "includedCipherSuites cannot be null");
        this.excludedCipherSuites = Objects.requireNonNull(excludedCipherSuites, "excludedCipherSuites cannot be null");
        this.useProxyForwardedHeader = useProxyForwardedHeader;
        this.resolveHostNames = resolveHostNames;
    }

    /**
     * Throws with the property name and value when softFailChecks is false. Otherwise it warns
     * through LOG and returns, leaving the value in place.
     */
    private static void validatePortRange(Integer port, String prop, boolean softFailChecks) {
        if (!checkPortRange(port)) {
            if (!softFailChecks) {
                throw new IllegalArgumentException(prop + " is out of range: " + port);
            }
            else {
                LOG.warnf(prop + " is out of range: " + port);
            }
        }
    }

    /**
     * The message reports only portA, which equals portB whenever this branch is reached.
     */
    private static void validatePortConflict(Integer portA, String propA, Integer portB, String propB, boolean softFailChecks) {
        if (!checkPortConflict(portA, portB)) {
            if (!softFailChecks) {
                throw new IllegalArgumentException(propA + " conflicts with " + propB + ": " + portA);
            }
            else {
                LOG.warnf(propA + " conflicts with " + propB + ": " + portA);
            }
        }
    }

    public int getHttpPort() {
        return httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public int getGatewayNetworkPort() {
        return gatewayNetworkPort;
    }

    public boolean isForceSecureRedirect() {
        return forceSecureRedirect;
    }

    public ImmutableList<String> getIncludedCipherSuites() {
        return includedCipherSuites;
    }

    public ImmutableList<String> getExcludedCipherSuites() {
        return excludedCipherSuites;
    }

    /**
     * The three optional fields are exposed as Optionals, so callers never see their null.
     */
    public Optional<String> getPublicAddress() {
        return Optional.ofNullable(publicAddress);
    }

    public Optional<Integer> getPublicHttpPort() {
        return Optional.ofNullable(publicHttpPort);
    }

    public Optional<Integer> getPublicHttpsPort() {
        return Optional.ofNullable(publicHttpsPort);
    }

    public boolean isAutoDetectPublicAddress() {
        return autoDetectPublicAddress;
    }

    public boolean isUseProxyForwardedHeader() {
        return useProxyForwardedHeader;
    }

    public boolean isResolveHostNames() {
        return resolveHostNames;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so an instance of a subclass never equals a
        // WebServerConfig.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        var that = (WebServerConfig) obj;

        // Compares all twelve fields. Objects.equals boxes the primitives, and the cipher lists
        // compare by content and order.
        return Objects.equals(httpPort, that.httpPort) &&
            Objects.equals(httpsPort, that.httpsPort) &&
            Objects.equals(gatewayNetworkPort, that.gatewayNetworkPort) &&
            Objects.equals(forceSecureRedirect, that.forceSecureRedirect) &&
            Objects.equals(includedCipherSuites, that.includedCipherSuites) &&
            Objects.equals(excludedCipherSuites, that.excludedCipherSuites) &&
            Objects.equals(publicAddress, that.publicAddress) &&
            Objects.equals(publicHttpPort, that.publicHttpPort) &&
            Objects.equals(publicHttpsPort, that.publicHttpsPort) &&
            Objects.equals(autoDetectPublicAddress, that.autoDetectPublicAddress) &&
            Objects.equals(useProxyForwardedHeader, that.useProxyForwardedHeader) &&
            Objects.equals(resolveHostNames, that.resolveHostNames);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, which keeps the two consistent.
        return Objects.hash(
            httpPort,
            httpsPort,
            gatewayNetworkPort,
            forceSecureRedirect,
            includedCipherSuites,
            excludedCipherSuites,
            publicAddress,
            publicHttpPort,
            publicHttpsPort,
            autoDetectPublicAddress,
            useProxyForwardedHeader,
            resolveHostNames
        );
    }

    @Override
    public String toString() {
        // publicAddress is wrapped in quotes, so an unset address prints as 'null' inside quotes.
        return "WebServerConfig{"
            + "httpPort=" + httpPort
            + ", httpsPort=" + httpsPort
            + ", gatewayNetworkPort=" + gatewayNetworkPort
            + ", forceSecureRedirect=" + forceSecureRedirect
            + ", includedCipherSuites=" + includedCipherSuites
            + ", excludedCipherSuites=" + excludedCipherSuites
            + ", publicAddress='" + publicAddress + '\''
            + ", publicHttpPort=" + publicHttpPort
            + ", publicHttpsPort=" + publicHttpsPort
            + ", autoDetectPublicAddress=" + autoDetectPublicAddress
            + ", useProxyForwardedHeader=" + useProxyForwardedHeader
            + ", resolveHostNames=" + resolveHostNames
            + "}";
    }

    /**
     * Mutable holder for the twelve values, with no checks of its own. Setters return this for
     * chaining, and nothing is validated until build().
     */
    public static class Builder {

        private int httpPort;
        private int httpsPort;
        private int gatewayNetworkPort;
        private boolean forceSecureRedirect;
        private ImmutableList<String> includedCipherSuites;
        private ImmutableList<String> excludedCipherSuites;
        private String publicAddress;
        private Integer publicHttpPort;
        private Integer publicHttpsPort;
        private boolean autoDetectPublicAddress;
        private boolean useProxyForwardedHeader;
        private boolean resolveHostNames;

        /**
         * Starts from the DEFAULT_* constants, so calling build() with no setters gives a value
         * equal to DEFAULT_CONFIG.
         */
        private Builder() {
            this.httpPort = DEFAULT_HTTP_PORT;
            this.httpsPort = DEFAULT_HTTPS_PORT;
            this.gatewayNetworkPort = DEFAULT_GATEWAY_NETWORK_PORT;
            this.forceSecureRedirect = DEFAULT_FORCE_SECURE_REDIRECT;
            this.includedCipherSuites = DEFAULT_INCLUDED_CIPHER_SUITES;
            this.excludedCipherSuites = DEFAULT_EXCLUDED_CIPHER_SUITES;
            this.publicAddress = DEFAULT_PUBLIC_ADDRESS;
            this.publicHttpPort = DEFAULT_PUBLIC_HTTP_PORT;
            this.publicHttpsPort = DEFAULT_PUBLIC_HTTPS_PORT;
            this.autoDetectPublicAddress = DEFAULT_AUTO_DETECT_PUBLIC_ADDRESS;
            this.useProxyForwardedHeader = DEFAULT_USE_PROXY_FORWARDED_HEADER;
            this.resolveHostNames = DEFAULT_RESOLVE_HOST_NAMES;
        }

        /**
         * Copies every field. The cipher lists are shared rather than copied, which is harmless
         * since an ImmutableList cannot change. The public fields go through their Optional
         * getters and back to null.
         */
        private Builder(WebServerConfig webServerConfig) {
            this.httpPort = webServerConfig.httpPort;
            this.httpsPort = webServerConfig.httpsPort;
            this.gatewayNetworkPort = webServerConfig.gatewayNetworkPort;
            this.forceSecureRedirect = webServerConfig.forceSecureRedirect;
            this.includedCipherSuites = webServerConfig.includedCipherSuites;
            this.excludedCipherSuites = webServerConfig.excludedCipherSuites;
            this.publicAddress = webServerConfig.getPublicAddress().orElse(null);
            this.publicHttpPort = webServerConfig.getPublicHttpPort().orElse(null);
            this.publicHttpsPort = webServerConfig.getPublicHttpsPort().orElse(null);
            this.autoDetectPublicAddress = webServerConfig.autoDetectPublicAddress;
            this.useProxyForwardedHeader = webServerConfig.useProxyForwardedHeader;
            this.resolveHostNames = webServerConfig.resolveHostNames;
        }

        public Builder setHttpPort(int httpPort) {
            this.httpPort = httpPort;
            return this;
        }

        public Builder setHttpsPort(int httpsPort) {
            this.httpsPort = httpsPort;
            return this;
        }

        public Builder setGatewayNetworkPort(int gatewayNetworkPort) {
            this.gatewayNetworkPort = gatewayNetworkPort;
            return this;
        }

        public Builder setForceSecureRedirect(boolean forceSecureRedirect) {
            this.forceSecureRedirect = forceSecureRedirect;
            return this;
        }

        /**
         * Null is accepted here but makes build() throw NullPointerException.
         */
        public Builder setIncludedCipherSuites(ImmutableList<String> includedCipherSuites) {
            this.includedCipherSuites = includedCipherSuites;
            return this;
        }

        public Builder setExcludedCipherSuites(ImmutableList<String> excludedCipherSuites) {
            this.excludedCipherSuites = excludedCipherSuites;
            return this;
        }

        public Builder setPublicAddress(String publicAddress) {
            this.publicAddress = publicAddress;
            return this;
        }

        /**
         * Passing null clears the public port.
         */
        public Builder setPublicHttpPort(Integer publicHttpPort) {
            this.publicHttpPort = publicHttpPort;
            return this;
        }

        public Builder setPublicHttpsPort(Integer publicHttpsPort) {
            this.publicHttpsPort = publicHttpsPort;
            return this;
        }

        public Builder setAutoDetectPublicAddress(boolean autoDetectPublicAddress) {
            this.autoDetectPublicAddress = autoDetectPublicAddress;
            return this;
        }

        public Builder setUseProxyForwardedHeader(boolean useProxyForwardedHeader) {
            this.useProxyForwardedHeader = useProxyForwardedHeader;
            return this;
        }

        public Builder setResolveHostNames(boolean resolveHostNames) {
            this.resolveHostNames = resolveHostNames;
            return this;
        }

        /**
         * Runs the constructor's checks, so this can throw IllegalArgumentException or
         * NullPointerException. Each call makes a new instance.
         */
        public WebServerConfig build() {
            return new WebServerConfig(
                httpPort, httpsPort, gatewayNetworkPort, forceSecureRedirect, autoDetectPublicAddress, publicAddress, publicHttpPort, publicHttpsPort, includedCipherSuites, excludedCipherSuites,
                useProxyForwardedHeader, resolveHostNames
            );
        }

    }

    /**
     * The constructor is private, so this method, builder(config) and toBuilder() are the only
     * ways to get instances.
     */
    public static WebServerConfig.Builder builder() {
        return new Builder();
    }

    public static WebServerConfig.Builder builder(WebServerConfig webServerConfig) {
        return new Builder(webServerConfig);
    }

    /**
     * Starts a builder from this config, so one setting can change while the rest stay the same.
     * The original instance is not altered.
     */
    public Builder toBuilder() {
        return WebServerConfig.builder(this);
    }

    //--- Gson

    public static class GsonAdapter implements JsonDeserializer<WebServerConfig>, JsonSerializer<WebServerConfig> {

        /**
         * Reads every required key with get followed by a getAs call. If a required key is absent,
         * get returns null and the next call fails with NullPointerException. Only the public
         * address and the two public ports are optional; each is read as null when its key is
         * missing, which matches what serialize omits.
         */
        @Override
        public WebServerConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            int httpPort = jsonObject.get(HTTP_PORT_PROP).getAsInt();
            int httpsPort = jsonObject.get(HTTPS_PORT_PROP).getAsInt();
            int gatewayNetworkPort = jsonObject.get(GATEWAY_NETWORK_PORT_PROP).getAsInt();
            boolean forceSecureRedirect = jsonObject.get(FORCE_SECURE_REDIRECT_PROP).getAsBoolean();
            boolean autoDetectPublicAddress = jsonObject.get(AUTO_DETECT_PUBLIC_ADDRESS_PROP).getAsBoolean();
            String publicAddress = (jsonObject.has(PUBLIC_ADDRESS_PROP)) ? jsonObject.get(PUBLIC_ADDRESS_PROP).getAsString() : null;
            Integer publicHttpPort = (jsonObject.has(PUBLIC_HTTP_PORT_PROP)) ? jsonObject.get(PUBLIC_HTTP_PORT_PROP).getAsInt() : null;
            Integer publicHttpsPort = (jsonObject.has(PUBLIC_HTTPS_PORT_PROP)) ? jsonObject.get(PUBLIC_HTTPS_PORT_PROP).getAsInt() : null;

            // Each array element is read as a string in array order, and duplicates are kept.
            ImmutableList<String> includedCipherSuites = jsonObject
                .get(INCLUDED_CIPHER_SUITES_PROP)
                .getAsJsonArray()
                .asList()
                .stream()
                .map(JsonElement::getAsString)
                .collect(ImmutableList.toImmutableList());

            ImmutableList<String> excludedCipherSuites = jsonObject
                .get(EXCLUDED_CIPHER_SUITES_PROP)
                .getAsJsonArray()
                .asList()
                .stream()
                .map(JsonElement::getAsString)
                .collect(ImmutableList.toImmutableList());

            boolean useProxyForwardedHeader = jsonObject.get(USE_PROXY_FORWARDED_HEADER_PROP).getAsBoolean();

            boolean resolveHostNames = jsonObject.get(RESOLVE_HOST_NAMES_PROP).getAsBoolean();

            // Goes through the Builder, so a loaded config gets the same port checks. With
            // autoDetectPublicAddress false, a bad port throws IllegalArgumentException out of
            // deserialize; with it true, the value loads and a warning is logged.
            return WebServerConfig.builder()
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
         * The order in which keys are written only affects how the JSON reads, since deserialize
         * looks each key up by name.
         */
        @Override
        public JsonElement serialize(WebServerConfig webServerConfig, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(HTTP_PORT_PROP, webServerConfig.getHttpPort());
            jsonObject.addProperty(HTTPS_PORT_PROP, webServerConfig.getHttpsPort());
            jsonObject.addProperty(GATEWAY_NETWORK_PORT_PROP, webServerConfig.getGatewayNetworkPort());
            jsonObject.addProperty(FORCE_SECURE_REDIRECT_PROP, webServerConfig.isForceSecureRedirect());

            // collect with JsonArray::new, add and addAll builds an array of string values in list
            // order. addAll merges partial arrays if the stream is split.
            jsonObject.add(
                INCLUDED_CIPHER_SUITES_PROP,
                webServerConfig.getIncludedCipherSuites().stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            );

            jsonObject.add(
                EXCLUDED_CIPHER_SUITES_PROP,
                webServerConfig.getExcludedCipherSuites().stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            );

            // Unset optional values are left out rather than written as null, which is what the
            // has() checks in deserialize expect.
            webServerConfig.getPublicAddress().ifPresent(publicAddressProp -> jsonObject.addProperty(PUBLIC_ADDRESS_PROP, publicAddressProp));
            webServerConfig.getPublicHttpPort().ifPresent(publicHttpPortProp -> jsonObject.addProperty(PUBLIC_HTTP_PORT_PROP, publicHttpPortProp));
            webServerConfig.getPublicHttpsPort().ifPresent(publicHttpsPortProp -> jsonObject.addProperty(PUBLIC_HTTPS_PORT_PROP, publicHttpsPortProp));
            jsonObject.addProperty(AUTO_DETECT_PUBLIC_ADDRESS_PROP, webServerConfig.isAutoDetectPublicAddress());

            jsonObject.addProperty(USE_PROXY_FORWARDED_HEADER_PROP, webServerConfig.isUseProxyForwardedHeader());

            jsonObject.addProperty(RESOLVE_HOST_NAMES_PROP, webServerConfig.isResolveHostNames());

            return jsonObject;
        }

    }
}
