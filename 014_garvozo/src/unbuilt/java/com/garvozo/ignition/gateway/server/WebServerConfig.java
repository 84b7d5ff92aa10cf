/*
 * Holds the gateway web server settings as an immutable value. Instances are made only through
 * Builder, and equals and hashCode compare all ten fields. GsonAdapter turns the value into a JSON
 * object and back. On the way in, the gateway network port is not read from JSON but taken from
 * the running gateway. On the way out, a missing public port is written as an empty string, and
 * parsePortIntegerSafe turns that back into null.
 */
package com.garvozo.ignition.gateway.server;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.IgnitionGateway;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

/**
 * Class to contain the web server config in an immutable form.
 */
public class WebServerConfig {
    private final int httpPort;
    private final int httpsPort;
    /**
     * Has no JSON key: deserialize fills it from the gateway's web resource manager, and serialize
     * never writes it.
     */
    private final int gatewayNetworkPort;
    private final boolean forceSecureRedirect;
    private final ImmutableList<String> includedCipherSuites;
    private final ImmutableList<String> excludedCipherSuites;
    /**
     * After deserialize this is never null, because a missing key becomes "". A builder that never
     * had setPublicAddress called leaves it null.
     */
    private final String publicAddress;
    /**
     * Null means no usable public HTTP port was given. Deserialize also yields null for an empty,
     * non-numeric or non-primitive value.
     */
    private final Integer publicHttpPort;
    private final Integer publicHttpsPort;
    private final boolean autoDetectPublicAddress;

    /**
     * Private so that only Builder.build creates instances. The lists are stored as given, which
     * is enough here because ImmutableList cannot be changed after it is built.
     */
    private WebServerConfig(
        int httpPort,
        int httpsPort,
        int gatewayNetworkPort,
        boolean forceSecureRedirect,
        boolean autoDetectPublicAddress,
        String publicAddress,
        @Nullable Integer publicHttpPort,
        @Nullable Integer publicHttpsPort,
        ImmutableList<String> includedCipherSuites,
        ImmutableList<String> excludedCipherSuites) {
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
        this.gatewayNetworkPort = gatewayNetworkPort;
        this.forceSecureRedirect = forceSecureRedirect;
        this.autoDetectPublicAddress = autoDetectPublicAddress;
        this.publicAddress = publicAddress;
        this.publicHttpPort = publicHttpPort;
        this.publicHttpsPort = publicHttpsPort;
        this.includedCipherSuites = includedCipherSuites;
        this.excludedCipherSuites = excludedCipherSuites;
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

    public String getPublicAddress() {
        return publicAddress;
    }

    @Nullable
    public Integer getPublicHttpPort() {
        return publicHttpPort;
    }

    @Nullable
    public Integer getPublicHttpsPort() {
        return publicHttpsPort;
    }

    public boolean isAutoDetectPublicAddress() {
        return autoDetectPublicAddress;
    }

    public ImmutableList<String> getIncludedCipherSuites() {
        return includedCipherSuites;
    }

    public ImmutableList<String> getExcludedCipherSuites() {
        return excludedCipherSuites;
    }

    /**
     * The getClass comparison means an instance of a subclass is never equal to a plain
     * WebServerConfig. Primitive fields are autoboxed for Objects.equals.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            WebServerConfig that = (WebServerConfig) obj;
            return Objects.equals(httpPort, that.httpPort)
                && Objects.equals(httpsPort, that.httpsPort)
                && Objects.equals(gatewayNetworkPort, that.gatewayNetworkPort)
                && Objects.equals(forceSecureRedirect, that.forceSecureRedirect)
                && Objects.equals(autoDetectPublicAddress, that.autoDetectPublicAddress)
                && Objects.equals(publicAddress, that.publicAddress)
                && Objects.equals(publicHttpPort, that.publicHttpPort)
                && Objects.equals(publicHttpsPort, that.publicHttpsPort)
                && Objects.equals(includedCipherSuites, that.includedCipherSuites)
                && Objects.equals(excludedCipherSuites, that.excludedCipherSuites);
        }
    }

    /**
     * Hashes the same ten fields that equals compares, so equal configs always give equal hash
     * codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            httpPort,
            httpsPort,
            gatewayNetworkPort,
            forceSecureRedirect,
            autoDetectPublicAddress,
            publicAddress,
            publicHttpPort,
            publicHttpsPort,
            includedCipherSuites,
            excludedCipherSuites
        );
    }

    /**
     * A new builder starts with Java defaults: ports 0, flags false, and the address, public ports
     * and cipher lists null.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * The key constants name the JSON properties. The same adapter serves both directions, so
     * writing a config and then reading it back keeps every field except gatewayNetworkPort, which
     * is replaced by the gateway's current value.
     */
    public static class GsonAdapter implements JsonDeserializer<WebServerConfig>, JsonSerializer<WebServerConfig> {

        static final String HTTP_PORT_KEY = "httpPort";
        static final String HTTPS_PORT_KEY = "httpsPort";
        static final String FORCE_SECURE_REDIRECT_KEY = "forceSecureRedirect";

        static final String PUBLIC_ADDRESS_AUTO_DETECT_KEY = "publicAddressAutoDetect";
        static final String PUBLIC_ADDRESS_ADDRESS_KEY = "publicAddress";
        static final String PUBLIC_ADDRESS_HTTP_PORT_KEY = "publicHttpPort";
        static final String PUBLIC_ADDRESS_HTTPS_PORT_KEY = "publicHttpsPort";

        static final String INCLUDED_CIPHER_SUITES_KEY = "includedCipherSuites";
        static final String EXCLUDED_CIPHER_SUITES_KEY = "excludedCipherSuites";

        @Override
        public WebServerConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // These required keys have no null check, unlike the public address keys, so the input
            // JSON must contain each of them.
            int httpPort = jsonObject.get(HTTP_PORT_KEY).getAsInt();
            int httpsPort = jsonObject.get(HTTPS_PORT_KEY).getAsInt();
            // The value comes from the live gateway at the moment of reading, not from the input,
            // so this needs a running gateway.
            int gatewayNetworkPort = IgnitionGateway.get().getWebResourceManager().getMetroSslPort();
            boolean forceSecureRedirect = jsonObject.get(FORCE_SECURE_REDIRECT_KEY).getAsBoolean();
            boolean autoDetectPublicAddress = jsonObject.get(PUBLIC_ADDRESS_AUTO_DETECT_KEY).getAsBoolean();

            // Kept as raw elements because the method handles each of them being absent or empty
            // instead of failing.
            var publicAddress = jsonObject.get(PUBLIC_ADDRESS_ADDRESS_KEY);
            var publicHttpPort = jsonObject.get(PUBLIC_ADDRESS_HTTP_PORT_KEY);
            var publicHttpsPort = jsonObject.get(PUBLIC_ADDRESS_HTTPS_PORT_KEY);

            // Every array element is read as a string. Both cipher suite arrays are required, like
            // the port keys.
            ImmutableList<String> includedCipherSuites = StreamSupport.stream(
                jsonObject.get(INCLUDED_CIPHER_SUITES_KEY).getAsJsonArray().spliterator(), false
            ).map(JsonElement::getAsString).collect(ImmutableList.toImmutableList());

            ImmutableList<String> excludedCipherSuites = StreamSupport.stream(
                jsonObject.get(EXCLUDED_CIPHER_SUITES_KEY).getAsJsonArray().spliterator(), false
            ).map(JsonElement::getAsString).collect(ImmutableList.toImmutableList());

            return WebServerConfig.newBuilder()
                .setHttpPort(httpPort)
                .setHttpsPort(httpsPort)
                .setGatewayNetworkPort(gatewayNetworkPort)
                .setForceSecureRedirect(forceSecureRedirect)
                .setAutoDetectPublicAddress(autoDetectPublicAddress)
                .setPublicAddress(publicAddress == null ? "" : publicAddress.getAsString())
                .setPublicHttpPort(parsePortIntegerSafe(publicHttpPort))
                .setPublicHttpsPort(parsePortIntegerSafe(publicHttpsPort))
                .setIncludedCipherSuites(includedCipherSuites)
                .setExcludedCipherSuites(excludedCipherSuites)
                .build();
        }

        @Override
        public JsonElement serialize(
            WebServerConfig webServerConfig,
            Type type,
            JsonSerializationContext jsonSerializationContext) {

            int httpPort = webServerConfig.getHttpPort();
            int httpsPort = webServerConfig.getHttpsPort();
            boolean forceSecureRedirect = webServerConfig.isForceSecureRedirect();
            boolean autoDetectPublicAddress = webServerConfig.isAutoDetectPublicAddress();
            String publicAddress = webServerConfig.getPublicAddress();
            // A null port becomes "" so the key is always written. For example, null is written as
            // "" and 8043 as "8043".
            Serializable publicHttpPort = Objects.requireNonNullElse(webServerConfig.getPublicHttpPort(), "");
            Serializable publicHttpsPort = Objects.requireNonNullElse(webServerConfig.getPublicHttpsPort(), "");
            ImmutableList<String> includedCipherSuites = webServerConfig.getIncludedCipherSuites();
            ImmutableList<String> excludedCipherSuites = webServerConfig.getExcludedCipherSuites();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(HTTP_PORT_KEY, httpPort);
            jsonObject.addProperty(HTTPS_PORT_KEY, httpsPort);
            jsonObject.addProperty(FORCE_SECURE_REDIRECT_KEY, forceSecureRedirect);
            jsonObject.addProperty(PUBLIC_ADDRESS_AUTO_DETECT_KEY, autoDetectPublicAddress);
            jsonObject.addProperty(PUBLIC_ADDRESS_ADDRESS_KEY, publicAddress);
            // toString makes every public port a JSON string, never a number. Deserialize reads it
            // back through parsePortIntegerSafe.
            jsonObject.addProperty(PUBLIC_ADDRESS_HTTP_PORT_KEY, publicHttpPort.toString());
            jsonObject.addProperty(PUBLIC_ADDRESS_HTTPS_PORT_KEY, publicHttpsPort.toString());
            // Stream.collect builds one JsonArray and adds each suite name as a string element.
            // JsonArray::addAll only merges partial arrays, which happens only for a parallel
            // stream.
            jsonObject.add(
                INCLUDED_CIPHER_SUITES_KEY,
                includedCipherSuites.stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            );
            jsonObject.add(
                EXCLUDED_CIPHER_SUITES_KEY,
                excludedCipherSuites.stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll)
            );

            return jsonObject;
        }

        /**
         * Returns null for a null element, a non-primitive element, an empty string, or any value
         * whose getAsInt throws. For example, "abc" fails inside the try and gives null. There is
         * no range check, so "99999" gives 99999.
         */
        @Nullable
        private Integer parsePortIntegerSafe(@Nullable JsonElement element) {
            if (element instanceof JsonPrimitive && !"".equals(element.getAsString())) {
                try {
                    return element.getAsInt();
                } catch (Exception ignored) {
                }
            }

            return null;
        }
    }

    /**
     * A mutable collector of fields with no validation. Any field never set keeps its Java default
     * in the built config.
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

        private Builder() {
        }

        /**
         * Copies all ten fields, so a single setting can be changed without losing the others, for
         * example newBuilder().copyFrom(current).setHttpPort(8080).build().
         */
        public Builder copyFrom(WebServerConfig webServerConfig) {
            setHttpPort(webServerConfig.getHttpPort());
            setHttpsPort(webServerConfig.getHttpsPort());
            setGatewayNetworkPort(webServerConfig.getGatewayNetworkPort());
            setForceSecureRedirect(webServerConfig.isForceSecureRedirect());
            setAutoDetectPublicAddress(webServerConfig.isAutoDetectPublicAddress());
            setPublicAddress(webServerConfig.getPublicAddress());
            setPublicHttpPort(webServerConfig.getPublicHttpPort());
            setPublicHttpsPort(webServerConfig.getPublicHttpsPort());
            setIncludedCipherSuites(webServerConfig.getIncludedCipherSuites());
            setExcludedCipherSuites(webServerConfig.getExcludedCipherSuites());
            return this;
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

        public Builder setIncludedCipherSuites(ImmutableList<String> includedCipherSuites) {
            this.includedCipherSuites = includedCipherSuites;
            return this;
        }

        public Builder setExcludedCipherSuites(ImmutableList<String> excludedCipherSuites) {
            this.excludedCipherSuites = excludedCipherSuites;
            return this;
        }

        /**
         * Sets the public address, if any, of the gateway.
         *
         * @param publicAddress the address to use as the public address.
         * @return this builder.
         */
        public Builder setPublicAddress(String publicAddress) {
            this.publicAddress = publicAddress;
            return this;
        }

        /**
         * Sets the public http port, if any, of the gateway.
         *
         * @param publicHttpPort the port to use as the public http port.
         * @return this builder.
         */
        public Builder setPublicHttpPort(@Nullable Integer publicHttpPort) {
            this.publicHttpPort = publicHttpPort;
            return this;
        }

        /**
         * Sets the public https port, if any, of the gateway.
         *
         * @param publicHttpsPort the port to use as the public https port.
         * @return this builder.
         */
        public Builder setPublicHttpsPort(@Nullable Integer publicHttpsPort) {
            this.publicHttpsPort = publicHttpsPort;
            return this;
        }

        /**
         * Whether the public address of the gateway should be auto-detected or if it will be manually configured.
         *
         * @param autoDetectPublicAddress true to auto-detect the public address, or false to use the manually
         *                                configured address.
         * @return this builder.
         */
        public Builder setAutoDetectPublicAddress(boolean autoDetectPublicAddress) {
            this.autoDetectPublicAddress = autoDetectPublicAddress;
            return this;
        }

        /**
         * Each call creates a new instance from the current field values. A builder can be changed
         * after build and built again without affecting earlier results, though the results share
         * the same list objects.
         */
        public WebServerConfig build() {
            return new WebServerConfig(
                httpPort,
                httpsPort,
                gatewayNetworkPort,
                forceSecureRedirect,
                autoDetectPublicAddress,
                publicAddress,
                publicHttpPort,
                publicHttpsPort,
                includedCipherSuites,
                excludedCipherSuites
            );
        }
    }
}
