/*
 * Records who authenticated, against which user source profile, by which methods and when, with
 * the constructor rejecting any null field. GsonAdapter writes a Subject as a JSON object with
 * four keys and reads it back. Authentication methods become a string array in list order. The
 * timestamp travels as the ISO-8601 text of Instant.toString, which Instant.parse reads back
 * exactly.
 */
package com.garvozo.ignition.gateway.auth.authn;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Objects;

public record Subject(
    String userSourceProfileName,
    String userName,
    ImmutableList<String> authMethods,
    Instant timestamp
) {

    public Subject(
        String userSourceProfileName,
        String userName,
        ImmutableList<String> authMethods,
        Instant timestamp
    ) {
        this.userSourceProfileName = Objects.requireNonNull(userSourceProfileName, "userSourceProfileName cannot be null");
        this.userName = Objects.requireNonNull(userName, "userName cannot be null");
        this.authMethods = Objects.requireNonNull(authMethods, "authMethods cannot be null");
        this.timestamp = Objects.requireNonNull(timestamp, "timestamp cannot be null");
    }

    public static class GsonAdapter implements JsonDeserializer<Subject>, JsonSerializer<Subject> {

        /**
         * Shared by serialize and deserialize. Changing one makes JSON written under the old key
         * unreadable.
         */
        private static final String USER_SOURCE_PROFILE_NAME_PROP = "userSourceProfileName";
        private static final String USER_NAME_PROP = "userName";
        private static final String AUTH_METHODS_PROP = "authMethods";
        private static final String TIMESTAMP_PROP = "timestamp";

        /**
         * Unlike the adapter in ApiTokenProfileConfig, no key is checked for presence or JSON
         * null, and the constructor rejects nulls. Input must therefore supply all four keys with
         * values for reading to succeed.
         */
        @Override
        public Subject deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext
        ) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            String userSourceProfileName = jsonObject.get(USER_SOURCE_PROFILE_NAME_PROP).getAsString();
            String userName = jsonObject.get(USER_NAME_PROP).getAsString();
            JsonArray authMethodsJsonArray = jsonObject.getAsJsonArray(AUTH_METHODS_PROP);
            // The builder is presized to the array length. An empty array yields an empty list,
            // which the constructor accepts.
            ImmutableList.Builder<String> authMethodsBuilder = ImmutableList.builderWithExpectedSize(authMethodsJsonArray.size());
            for (JsonElement authMethodJsonElement : authMethodsJsonArray) {
                String authMethod = authMethodJsonElement.getAsString();
                authMethodsBuilder.add(authMethod);
            }
            ImmutableList<String> authMethods = authMethodsBuilder.build();
            // Instant.parse expects ISO-8601 instant text like the text serialize writes; anything
            // it cannot parse throws DateTimeParseException.
            Instant timestamp = Instant.parse(jsonObject.get(TIMESTAMP_PROP).getAsString());

            return new Subject(
                userSourceProfileName,
                userName,
                authMethods,
                timestamp
            );
        }

        @Override
        public JsonElement serialize(Subject subject, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(USER_SOURCE_PROFILE_NAME_PROP, subject.userSourceProfileName);
            jsonObject.addProperty(USER_NAME_PROP, subject.userName);

            JsonArray authMethodsJsonArray = new JsonArray(subject.authMethods.size());
            for (String authMethod : subject.authMethods) {
                authMethodsJsonArray.add(authMethod);
            }
            jsonObject.add(AUTH_METHODS_PROP, authMethodsJsonArray);

            // Instant.toString always writes UTC, so the stored text does not depend on the
            // server's time zone.
            jsonObject.addProperty(TIMESTAMP_PROP, subject.timestamp.toString());

            return jsonObject;
        }
    }

}
