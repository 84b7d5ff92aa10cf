/*
 * Bundles the outcome of a web authentication as an immutable, serializable value: an optional
 * identity provider name, security zones, an optional WebAuthUser and security level
 * configurations. It is built through a Builder whose setters all accept null and which performs
 * no validation. The constructor turns null collections into empty sets, so the collection getters
 * never return null, while idp and the user are exposed as Optionals. The nested GsonAdapter maps
 * the value to the JSON keys idp, securityZones, user and securityLevels. It hands the user and
 * each security level to the serialization context, so whatever adapter that context holds for
 * those types decides their JSON shape.
 */
package com.garvozo.ignition.common.auth.web;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

public class WebAuthUserContext implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * May be null; getIdp exposes it as an Optional.
     */
    private final String idp;
    private final ImmutableCollection<String> securityZones;
    private final WebAuthUser webAuthUser;
    private final ImmutableCollection<SecurityLevelConfig> securityLevels;

    /**
     * Normalising here, rather than in the Builder, means every instance has non-null zone and
     * level collections however it was built.
     */
    private WebAuthUserContext(@Nullable String idp, @Nullable ImmutableCollection<String> securityZones, @Nullable WebAuthUser webAuthUser, @Nullable ImmutableCollection<SecurityLevelConfig> securityLevels) {
        this.idp = idp;
        this.securityZones = (securityZones == null) ? ImmutableSet.of() : securityZones;
        this.webAuthUser = webAuthUser;
        this.securityLevels = (securityLevels == null) ? ImmutableSet.of() : securityLevels;
    }

    public Optional<String> getIdp() {
        return Optional.ofNullable(this.idp);
    }

    public ImmutableCollection<String> getSecurityZones() {
        return this.securityZones;
    }

    public Optional<WebAuthUser> getWebAuthUser() {
        return Optional.ofNullable(this.webAuthUser);
    }

    public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
        return this.securityLevels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WebAuthUserContext that = (WebAuthUserContext) o;
        // Collections are compared with their own equals, so zones held as a set and as a list
        // with the same strings are not equal.
        return Objects.equals(idp, that.idp) && Objects.equals(securityZones, that.securityZones) && Objects.equals(webAuthUser, that.webAuthUser) && Objects.equals(securityLevels, that.securityLevels);
    }

    @Override
    public int hashCode() {
        return Objects.hash(idp, securityZones, webAuthUser, securityLevels);
    }

    @Override
    public String toString() {
        return "WebAuthUserContext{" +
            "idp='" + idp + '\'' +
            ", securityZones=" + securityZones +
            ", webAuthUser=" + webAuthUser +
            ", securityLevels=" + securityLevels +
            '}';
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts as null. Building with nothing set gives a context with no idp, no user
     * and empty collections.
     */
    public static class Builder {
        private String idp;
        private ImmutableCollection<String> securityZones;
        private WebAuthUser webAuthUser;
        private ImmutableCollection<SecurityLevelConfig> securityLevels;

        private Builder() {
        }

        public Builder setIdp(@Nullable String idp) {
            this.idp = idp;
            return this;
        }

        public Builder setSecurityZones(@Nullable ImmutableCollection<String> securityZones) {
            this.securityZones = securityZones;
            return this;
        }

        public Builder setWebAuthUser(@Nullable WebAuthUser webAuthUser) {
            this.webAuthUser = webAuthUser;
            return this;
        }

        public Builder setSecurityLevels(@Nullable ImmutableCollection<SecurityLevelConfig> securityLevels) {
            this.securityLevels = securityLevels;
            return this;
        }

        /**
         * No field is required, so this never rejects input.
         */
        public WebAuthUserContext build() {
            return new WebAuthUserContext(this.idp, this.securityZones, this.webAuthUser, this.securityLevels);
        }
    }

    /**
     * Unlike WebAuthUser's adapter, the property names here are private.
     */
    public static class GsonAdapter implements JsonSerializer<WebAuthUserContext>, JsonDeserializer<WebAuthUserContext> {
        private static final String IDP_PROP = "idp";
        private static final String SECURITY_ZONES_PROP = "securityZones";
        private static final String USER_PROP = "user";
        private static final String SECURITY_LEVELS_PROP = "securityLevels";

        /**
         * Every key is optional: a missing idp or user becomes null and missing arrays become
         * empty sets.
         */
        @Override
        public WebAuthUserContext deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String idp = jsonObject.has(IDP_PROP) ?
                jsonObject.get(IDP_PROP).getAsString() :
                null;

            // Zones go into an ImmutableSet, so repeated names collapse to one entry in first-seen
            // order.
            ImmutableSet.Builder<String> securityZonesBuilder = ImmutableSet.builder();
            if (jsonObject.has(SECURITY_ZONES_PROP)) {
                JsonArray jsonArray = jsonObject.getAsJsonArray(SECURITY_ZONES_PROP);
                for (JsonElement element : jsonArray) {
                    String securityZone = element.getAsString();
                    securityZonesBuilder.add(securityZone);
                }
            }
            ImmutableSet<String> securityZones = securityZonesBuilder.build();

            WebAuthUser user;
            if (jsonObject.has(USER_PROP)) {
                // Delegates to the context, so the registered WebAuthUser conversion, including
                // its signed-document flag, applies to the nested user.
                user = jsonDeserializationContext.deserialize(jsonObject.get(USER_PROP), WebAuthUser.class);
            } else {
                user = null;
            }

            // Levels are also collected into a set, so duplicates collapse according to
            // SecurityLevelConfig's equality.
            ImmutableSet.Builder<SecurityLevelConfig> securityLevelsBuilder = ImmutableSet.builder();
            if (jsonObject.has(SECURITY_LEVELS_PROP)) {
                JsonArray jsonArray = jsonObject.getAsJsonArray(SECURITY_LEVELS_PROP);
                for (JsonElement element : jsonArray) {
                    SecurityLevelConfig securityLevel = jsonDeserializationContext.deserialize(element, SecurityLevelConfig.class);
                    securityLevelsBuilder.add(securityLevel);
                }
            }

            ImmutableSet<SecurityLevelConfig> securityLevels = securityLevelsBuilder.build();

            return WebAuthUserContext.builder()
                .setIdp(idp)
                .setSecurityZones(securityZones)
                .setWebAuthUser(user)
                .setSecurityLevels(securityLevels)
                .build();
        }

        /**
         * Writes idp and user only when present, but always writes both arrays, even when empty,
         * so an empty context serialises as {"securityZones":[],"securityLevels":[]}.
         */
        @Override
        public JsonElement serialize(WebAuthUserContext webAuthUserContext, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            webAuthUserContext.getIdp()
                .ifPresent(idp ->
                    jsonObject.addProperty(IDP_PROP, idp)
                );

            // Each zone name is wrapped in a JsonPrimitive so the stream can be collected straight
            // into a JsonArray.
            JsonArray securityZones = webAuthUserContext.getSecurityZones()
                .stream()
                .map(JsonPrimitive::new)
                .collect(
                    JsonArray::new,
                    JsonArray::add,
                    JsonArray::addAll
                );
            jsonObject.add(SECURITY_ZONES_PROP, securityZones);

            webAuthUserContext.getWebAuthUser()
                .ifPresent(webAuthUser -> {
                    // Serialised against the declared WebAuthUser type, so the context's adapter
                    // for that class shapes the nested object.
                    JsonElement jsonElement = jsonSerializationContext.serialize(webAuthUser, WebAuthUser.class);
                    jsonObject.add(USER_PROP, jsonElement);
                });

            // Each level is serialised through the context, mirroring how deserialize reads them.
            JsonArray securityLevels = webAuthUserContext.getSecurityLevels()
                .stream()
                .map(securityLevel ->
                    jsonSerializationContext.serialize(securityLevel, SecurityLevelConfig.class)
                )
                .collect(
                    JsonArray::new,
                    JsonArray::add,
                    JsonArray::addAll
                );
            jsonObject.add(SECURITY_LEVELS_PROP, securityLevels);

            return jsonObject;
        }
    }
}
