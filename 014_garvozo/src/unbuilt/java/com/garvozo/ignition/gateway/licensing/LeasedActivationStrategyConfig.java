/*
 * Immutable configuration holding a list of leased licenses, each pairing a license key with a
 * JSON Web Key, plus a Gson adapter for one entry. Deserializing needs both properties and
 * rebuilds the key through the Gson context. Serializing writes the key only when the adapter was
 * built with the flag set.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.jose4j.jwk.PublicJsonWebKey;

public class LeasedActivationStrategyConfig {

    @Nonnull
    private final List<LeasedLicenseConfig> licenses;

    /**
     * A null list becomes empty; otherwise List.copyOf makes an unmodifiable copy, so later
     * changes to the caller's list do not show here, and a null element throws
     * NullPointerException.
     */
    public LeasedActivationStrategyConfig(@Nullable List<LeasedLicenseConfig> licenses) {
        if (licenses == null) {
            this.licenses = Collections.emptyList();
        } else {
            this.licenses = List.copyOf(licenses);
        }
    }

    @Nonnull
    public List<LeasedLicenseConfig> getLicenses() {
        return licenses != null ? licenses : Collections.emptyList();
    }

    /**
     * Neither value is checked for null here, so callers must pass both.
     */
    public static class LeasedLicenseConfig {

        private final String licenseKey;
        private final PublicJsonWebKey activationToken;

        public LeasedLicenseConfig(
            @Nonnull String licenseKey,
            @Nonnull PublicJsonWebKey activationToken
        ) {
            this.licenseKey = licenseKey;
            this.activationToken = activationToken;
        }

        @Nonnull
        public String getLicenseKey() {
            return licenseKey;
        }

        @Nonnull
        public PublicJsonWebKey getActivationToken() {
            return activationToken;
        }
    }

    /**
     * Converts one LeasedLicenseConfig to and from a JSON object, relying on the same Gson
     * instance to convert PublicJsonWebKey.
     */
    public static class GsonAdapter
        implements JsonSerializer<LeasedLicenseConfig>, JsonDeserializer<LeasedLicenseConfig> {

        private static final String LICENSE_KEY = "licenseKey";
        private static final String ACTIVATION_TOKEN = "activationToken";
        /**
         * When false, which is the no-argument default, serialize leaves the key material out.
         */
        private final boolean serializeAuthKey;

        public GsonAdapter() {
            this(false);
        }

        public GsonAdapter(boolean serializeAuthKey) {
            this.serializeAuthKey = serializeAuthKey;
        }

        @Override
        public LeasedLicenseConfig deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext deserializationContext
        ) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // Confirms both properties exist before get dereferences them below.
            LeasedActivationGson.checkRequiredProperties(jsonObject, LICENSE_KEY, ACTIVATION_TOKEN);
            String licenseKey = jsonObject.get(LICENSE_KEY).getAsString();
            JsonElement authKeyJsonElement = jsonObject.get(ACTIVATION_TOKEN);
            PublicJsonWebKey activationToken = deserializationContext.deserialize(authKeyJsonElement, PublicJsonWebKey.class);
            return new LeasedLicenseConfig(licenseKey, activationToken);
        }

        @Override
        public JsonElement serialize(
            LeasedLicenseConfig leasedLicenseConfig,
            Type type,
            JsonSerializationContext serializationContext
        ) {
            String licenseKey = leasedLicenseConfig.getLicenseKey();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(LICENSE_KEY, licenseKey);
            // Output from the default adapter therefore holds only licenseKey and lacks the
            // activationToken that deserialize requires.
            if (serializeAuthKey) {
                PublicJsonWebKey activationToken = leasedLicenseConfig.getActivationToken();
                jsonObject.add(ACTIVATION_TOKEN, serializationContext.serialize(activationToken, PublicJsonWebKey.class));
            }
            return jsonObject;
        }
    }
}
