/*
 * Bundles the general security configuration with the user sources, identity provider names and
 * audit profile names the settings page offers, and converts that bundle to and from JSON.
 * Instances are made only through the static of factories and hold immutable lists. UserSource
 * pairs a numeric id with a name, and its adapter writes it as an object with id and name keys.
 * The outer adapter nests the config and the three lists under fixed keys. It delegates the config
 * and each user source to the adapters registered on the same GSON context.
 */
package com.garvozo.ignition.gateway.security;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.stream.StreamSupport;

public class GeneralSecurityPageState {
    /**
     * The config is serialised through the context, so a GeneralSecurityConfig adapter must be
     * registered on the same GSON instance.
     */
    private final GeneralSecurityConfig config;
    /**
     * Each list keeps the order it was built in, and the JSON arrays are written in that same
     * order.
     */
    private final ImmutableList<UserSource> userSources;
    private final ImmutableList<String> identityProviders;
    private final ImmutableList<String> auditProfiles;

    private GeneralSecurityPageState(
        final GeneralSecurityConfig config,
        final ImmutableList<UserSource> userSources,
        final ImmutableList<String> identityProviders,
        final ImmutableList<String> auditProfiles) {
        this.config = config;
        this.userSources = userSources;
        this.identityProviders = identityProviders;
        this.auditProfiles = auditProfiles;
    }

    public GeneralSecurityConfig getConfig() {
        return config;
    }

    public ImmutableList<UserSource> getUserSources() {
        return userSources;
    }

    public ImmutableList<String> getIdentityProviders() {
        return identityProviders;
    }

    public ImmutableList<String> getAuditProfiles() {
        return auditProfiles;
    }

    public static class UserSource {
        private final long id;
        private final String name;

        private UserSource(final long id,
                           final String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * This factory is the only way to build a UserSource, since the constructor is private; it
         * does no validation, so a null name is accepted.
         */
        public static UserSource of(final long id,
                                    final String name) {
            return new UserSource(id, name);
        }

        public long getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Round trip example: UserSource.of(3, "local") serialises to {"id":3,"name":"local"}, and
         * that object deserialises back to id 3 and name "local".
         */
        public static class GsonAdapter implements JsonSerializer<UserSource>, JsonDeserializer<UserSource> {
            private static final String ID = "id";
            private static final String NAME = "name";

            @Override
            public UserSource deserialize(final JsonElement jsonElement,
                                          final Type type,
                                          final JsonDeserializationContext jsonDeserializationContext) {
                final JsonObject jsonObject = jsonElement.getAsJsonObject();

                // Both keys are required, since they are read without any check for absence, and
                // id must hold a value readable as a long.
                final long id = jsonObject.get(ID).getAsLong();
                final String name = jsonObject.get(NAME).getAsString();

                return UserSource.of(id, name);
            }

            @Override
            public JsonElement serialize(final UserSource userSources,
                                         final Type type,
                                         final JsonSerializationContext jsonSerializationContext) {
                final long id = userSources.getId();
                final String name = userSources.getName();

                final JsonObject jsonObject = new JsonObject();
                // addProperty stores the long as a JSON number, matching getAsLong on the way
                // back.
                jsonObject.addProperty(ID, id);
                jsonObject.addProperty(NAME, name);

                return jsonObject;
            }
        }
    }

    /**
     * Performs no copying or validation; the caller's immutable lists are held as given.
     */
    public static GeneralSecurityPageState of(
        final GeneralSecurityConfig generalSecurityConfig,
        final ImmutableList<UserSource> userSources,
        final ImmutableList<String> identityProviders,
        final ImmutableList<String> auditProfiles) {
        return new GeneralSecurityPageState(generalSecurityConfig, userSources, identityProviders, auditProfiles);
    }


    /**
     * Example: a state with one user source and no providers or profiles becomes
     * {"config":{...},"userSources":[{"id":3,"name":"local"}],"identityProviders":[],"auditProfiles":[]}.
     * The shape of config is set by its own adapter.
     */
    public static class GsonAdapter implements JsonSerializer<GeneralSecurityPageState>, JsonDeserializer<GeneralSecurityPageState> {
        private static final String CONFIG = "config";
        private static final String USER_SOURCES = "userSources";
        private static final String IDENTITY_PROVIDERS = "identityProviders";
        private static final String AUDIT_PROFILES = "auditProfiles";

        @Override
        public GeneralSecurityPageState deserialize(final JsonElement jsonElement,
                                                    final Type type,
                                                    final JsonDeserializationContext jsonDeserializationContext) {
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            // The config element goes back to the context, so its registered adapter does the
            // parsing.
            final GeneralSecurityConfig config =
                jsonDeserializationContext.deserialize(jsonObject.get(CONFIG), GeneralSecurityConfig.class);

            // Each array key must be present and hold an array. Elements are read sequentially, so
            // their JSON order is kept.
            final ImmutableList<UserSource> userSources = StreamSupport.stream(jsonObject.getAsJsonArray(USER_SOURCES).spliterator(), false)
                .map(userSourceJsonElement -> jsonDeserializationContext.deserialize(userSourceJsonElement, UserSource.class))
                .map(UserSource.class::cast)
                .collect(ImmutableList.toImmutableList());

            final ImmutableList<String> identityProviders = StreamSupport.stream(jsonObject.getAsJsonArray(IDENTITY_PROVIDERS).spliterator(), false)
                .map(JsonElement::getAsString)
                .collect(ImmutableList.toImmutableList());

            final ImmutableList<String> auditProfiles = StreamSupport.stream(jsonObject.getAsJsonArray(AUDIT_PROFILES).spliterator(), false)
                .map(JsonElement::getAsString)
                .collect(ImmutableList.toImmutableList());

            return GeneralSecurityPageState.of(config, userSources, identityProviders, auditProfiles);
        }

        @Override
        public JsonElement serialize(final GeneralSecurityPageState generalSecurityPageState,
                                     final Type type,
                                     final JsonSerializationContext jsonSerializationContext) {
            final GeneralSecurityConfig config = generalSecurityPageState.getConfig();
            final ImmutableList<UserSource> userSources = generalSecurityPageState.getUserSources();
            final ImmutableList<String> identityProviders = generalSecurityPageState.getIdentityProviders();
            final ImmutableList<String> auditProfiles = generalSecurityPageState.getAuditProfiles();

            final JsonObject jsonObject = new JsonObject();
            jsonObject.add(CONFIG, jsonSerializationContext.serialize(config, GeneralSecurityConfig.class));
            // The three-argument collect builds a JsonArray: new supplies it, add appends each
            // element, and addAll merges partial arrays, which happens only when the stream runs
            // in parallel.
            jsonObject.add(USER_SOURCES, userSources.stream()
                .map(userSource ->
                    jsonSerializationContext.serialize(userSource, UserSource.class))
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
            jsonObject.add(IDENTITY_PROVIDERS, identityProviders.stream()
                .map(JsonPrimitive::new)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
            jsonObject.add(AUDIT_PROFILES, auditProfiles.stream()
                .map(JsonPrimitive::new)
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            return jsonObject;
        }
    }
}
