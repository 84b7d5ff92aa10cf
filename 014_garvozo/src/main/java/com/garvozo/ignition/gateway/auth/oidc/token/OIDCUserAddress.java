/*
 * Holds the optional parts of an OIDC user's address and converts it to and from a JSON object.
 * Instances are built only through Builder, and GsonAdapter reads or writes the six JSON members
 * named by the key constants. Every part may be null; the getters turn null into an empty
 * Optional. The adapter writes only the parts that are present, so an address written out and read
 * back has the same parts set.
 */
package com.garvozo.ignition.gateway.auth.oidc.token;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An address for an OIDC user.
 */
public class OIDCUserAddress {
    /**
     * The six keys are the JSON member names, used by both deserialize and serialize; changing one
     * changes the name in both directions at once.
     */
    private static final String FORMATTED_KEY = "formatted";
    private static final String STREET_ADDRESS_KEY = "street_address";
    private static final String LOCALITY_KEY = "locality";
    private static final String REGION_KEY = "region";
    private static final String POSTAL_CODE_KEY = "postal_code";
    private static final String COUNTRY_KEY = "country";

    /**
     * A null field means the part is absent; nothing in the class checks or trims the text of a
     * present part.
     */
    private final String formatted;
    private final String streetAddress;
    private final String locality;
    private final String region;
    private final String postalCode;
    private final String country;

    /**
     * Private, so instances come only from Builder.build, which passes all six values through
     * unchanged.
     */
    private OIDCUserAddress(
        String formatted,
        String streetAddress,
        String locality,
        String region,
        String postalCode,
        String country) {

        this.formatted = formatted;
        this.streetAddress = streetAddress;
        this.locality = locality;
        this.region = region;
        this.postalCode = postalCode;
        this.country = country;
    }

    /**
     * Each getter wraps its field with Optional.ofNullable, so callers see an empty Optional
     * instead of null.
     */
    public Optional<String> getFormatted() {
        return Optional.ofNullable(formatted);
    }

    public Optional<String> getStreetAddress() {
        return Optional.ofNullable(streetAddress);
    }

    public Optional<String> getLocality() {
        return Optional.ofNullable(locality);
    }

    public Optional<String> getRegion() {
        return Optional.ofNullable(region);
    }

    public Optional<String> getPostalCode() {
        return Optional.ofNullable(postalCode);
    }

    public Optional<String> getCountry() {
        return Optional.ofNullable(country);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and not reused by the address: each setter stores its argument as given, null
     * included, and returns this for chaining. A part never set stays null, and every build call
     * makes a new address from the current values.
     */
    public static class Builder {
        private String formatted;
        private String streetAddress;
        private String locality;
        private String region;
        private String postalCode;
        private String country;

        private Builder() {}

        @Nonnull
        public Builder formatted(@Nullable String formatted) {
            this.formatted = formatted;

            return this;
        }

        @Nonnull
        public Builder streetAddress(@Nullable String streetAddress) {
            this.streetAddress = streetAddress;

            return this;
        }

        @Nonnull
        public Builder locality(@Nullable String locality) {
            this.locality = locality;

            return this;
        }

        @Nonnull
        public Builder region(@Nullable String region) {
            this.region = region;

            return this;
        }

        @Nonnull
        public Builder postalCode(@Nullable String postalCode) {
            this.postalCode = postalCode;

            return this;
        }

        @Nonnull
        public Builder country(@Nullable String country) {
            this.country = country;

            return this;
        }

        /**
         * Performs no validation, so an empty builder yields an address with all six parts absent.
         */
        public OIDCUserAddress build() {
            return new OIDCUserAddress(formatted, streetAddress, locality, region, postalCode, country);
        }
    }

    /**
     * Type adapter for JSON serialization and deserialization of {@link OIDCUserAddress} instances.
     */
    public static class GsonAdapter implements JsonDeserializer<OIDCUserAddress>, JsonSerializer<OIDCUserAddress> {
        @Override
        public OIDCUserAddress deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            // The element must be a JSON object; any other kind of element fails here before any
            // key is read.
            JsonObject json = jsonElement.getAsJsonObject();

            // A missing key, or one that holds JSON null, becomes null. A non-string value is
            // converted to a string where getAsString allows it.
            String formatted = OIDCUserInfo.GsonAdapter.present(json, FORMATTED_KEY) ? json.get(FORMATTED_KEY).getAsString(): null;
            // Each remaining part is read the same way as formatted, one key per part.
            String streetAddress = OIDCUserInfo.GsonAdapter.present(json, STREET_ADDRESS_KEY) ? json.get(STREET_ADDRESS_KEY).getAsString(): null;
            String locality = OIDCUserInfo.GsonAdapter.present(json, LOCALITY_KEY) ? json.get(LOCALITY_KEY).getAsString(): null;
            String region = OIDCUserInfo.GsonAdapter.present(json, REGION_KEY) ? json.get(REGION_KEY).getAsString(): null;
            String postalCode = OIDCUserInfo.GsonAdapter.present(json, POSTAL_CODE_KEY) ? json.get(POSTAL_CODE_KEY).getAsString(): null;
            String country = OIDCUserInfo.GsonAdapter.present(json, COUNTRY_KEY) ? json.get(COUNTRY_KEY).getAsString(): null;

            // Uses the private Builder constructor, which is reachable here because this adapter
            // is nested in the same outer class.
            return new Builder()
                .formatted(formatted)
                .streetAddress(streetAddress)
                .locality(locality)
                .region(region)
                .postalCode(postalCode)
                .country(country)
                .build();
        }

        @Override
        public JsonElement serialize(OIDCUserAddress address, Type type, JsonSerializationContext ctx) {
            // Starts empty so that absent parts produce no member at all rather than a JSON null.
            JsonObject addressJson = new JsonObject();

            // Only present parts are added. For example, an address read from {"locality":"Paris"}
            // writes back exactly {"locality":"Paris"}.
            address.getFormatted().ifPresent(formatted -> addressJson.addProperty(FORMATTED_KEY, formatted));
            address.getStreetAddress().ifPresent(streetAddress -> addressJson.addProperty(STREET_ADDRESS_KEY, streetAddress));
            address.getLocality().ifPresent(locality -> addressJson.addProperty(LOCALITY_KEY, locality));
            address.getRegion().ifPresent(region -> addressJson.addProperty(REGION_KEY, region));
            address.getPostalCode().ifPresent(postalCode -> addressJson.addProperty(POSTAL_CODE_KEY, postalCode));
            address.getCountry().ifPresent(country -> addressJson.addProperty(COUNTRY_KEY, country));

            // Members appear in the order of these calls, from formatted to country.
            return addressJson;
        }
    }
}
