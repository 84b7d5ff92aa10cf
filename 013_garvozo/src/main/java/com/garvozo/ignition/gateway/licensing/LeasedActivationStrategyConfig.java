/*
 * Holds the leased activation settings: an immutable list of license key and activation token
 * pairs plus one mutable flag. Equality does not depend on the order of the license list. A nested
 * Gson adapter converts single license entries to and from JSON, and by default leaves the token
 * out when serializing.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class LeasedActivationStrategyConfig
{
    /**
     * Never null: a null constructor argument becomes an empty list, and any other list is copied
     * into an unmodifiable one, so later changes to the caller's list do not show here.
     */
    private final @NonNull List<LeasedLicenseConfig> licenses;

    /**
     * The only mutable state; false until setUseEamController is called.
     */
    private boolean useEamController;

    public LeasedActivationStrategyConfig(@Nullable List<LeasedLicenseConfig> licenses) {
        if (licenses == null) {
            this.licenses = Collections.emptyList();
        }
        else {
            // List.copyOf throws NullPointerException if any element is null, so a list containing
            // null entries is rejected at construction.
            this.licenses = List.copyOf(licenses);
        }
    }

    public @NonNull List<LeasedLicenseConfig> getLicenses() {
        return licenses;
    }

    public boolean useEamController() {
        return useEamController;
    }

    public void setUseEamController(boolean useEamController) {
        this.useEamController = useEamController;
    }

    // License lists are compared regardless of order.
    @Override
    public boolean equals(Object obj) {
        // Equal sizes plus "every entry of this list has an equal entry in the other" replaces
        // element-by-element comparison.
        return obj instanceof LeasedActivationStrategyConfig &&
               licenses.size() == ((LeasedActivationStrategyConfig) obj).licenses.size() &&
               licenses.stream().allMatch(llc -> ((LeasedActivationStrategyConfig) obj).licenses.stream().anyMatch(llc::equals)) &&
               useEamController == ((LeasedActivationStrategyConfig) obj).useEamController();
    }

    @Override
    public int hashCode() {
        return Objects.hash(licenses.hashCode(), useEamController);
    }

    @Override
    public String toString() {
        return "LeasedActivationStrategyConfig{" +
                "licenses=" + licenses +
                ", useEamController=" + useEamController +
                '}';
    }

    /**
     * Pairs a license key with the JSON Web Key used as its activation token; both are fixed at
     * construction.
     */
    public static class LeasedLicenseConfig
    {
        private final String licenseKey;
        private final PublicJsonWebKey activationToken;

        public LeasedLicenseConfig(@NonNull String licenseKey, @NonNull PublicJsonWebKey activationToken) {
            this.licenseKey = licenseKey;
            this.activationToken = activationToken;
        }

        public @NonNull String getLicenseKey() {
            return licenseKey;
        }

        public @NonNull PublicJsonWebKey getActivationToken() {
            return activationToken;
        }

        @Override
        public boolean equals(Object obj) {
            // Tokens are compared by their string forms rather than by identity, and hashCode
            // below uses the same string, so the two stay consistent.
            return obj instanceof LeasedLicenseConfig &&
                    licenseKey.equals(((LeasedLicenseConfig) obj).licenseKey) &&
                    activationToken.toString().equals(((LeasedLicenseConfig) obj).activationToken.toString());
        }

        @Override
        public int hashCode() {
            return Objects.hash(licenseKey, activationToken.toString());
        }

        @Override
        public String toString() {
            return "LeasedLicenseConfig{" +
                    "licenseKey='" + licenseKey + '\'' +
                    ", activationToken=" + activationToken +
                    '}';
        }
    }

    /**
     * Adapter for single LeasedLicenseConfig entries, to be registered with a Gson instance that
     * can also handle PublicJsonWebKey.
     */
    public static class GsonAdapter implements JsonSerializer<LeasedLicenseConfig>, JsonDeserializer<LeasedLicenseConfig>
    {
        private static final String LICENSE_KEY = "licenseKey";
        private static final String ACTIVATION_TOKEN = "activationToken";

        private final boolean serializeAuthKey;

        /**
         * Defaults to leaving the token out of serialized output.
         */
        public GsonAdapter() {
            this(false);
        }

        public GsonAdapter(boolean serializeAuthKey) {
            this.serializeAuthKey = serializeAuthKey;
        }

        @Override
        public LeasedLicenseConfig deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            LeasedActivationGson.checkRequiredProperties(jsonObject, LICENSE_KEY, ACTIVATION_TOKEN);
            String licenseKey = jsonObject.get(LICENSE_KEY).getAsString();
            JsonElement authKeyJsonElement = jsonObject.get(ACTIVATION_TOKEN);
            PublicJsonWebKey activationToken = deserializationContext.deserialize(authKeyJsonElement, PublicJsonWebKey.class);
            return new LeasedLicenseConfig(licenseKey, activationToken);
        }

        @Override
        public JsonElement serialize(LeasedLicenseConfig leasedLicenseConfig, Type type, JsonSerializationContext serializationContext) {
            String licenseKey = leasedLicenseConfig.getLicenseKey();

            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(LICENSE_KEY, licenseKey);

            // The activation token is only written when explicitly requested.
            if (serializeAuthKey) {
                PublicJsonWebKey activationToken = leasedLicenseConfig.getActivationToken();
                jsonObject.add(ACTIVATION_TOKEN, serializationContext.serialize(activationToken, PublicJsonWebKey.class));
            }

            return jsonObject;
        }
    }
}
