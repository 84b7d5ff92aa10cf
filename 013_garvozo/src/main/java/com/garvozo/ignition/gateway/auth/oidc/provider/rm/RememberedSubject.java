/*
 * Pairs an authenticated subject with the instant at which remembering it ends, and answers
 * whether that instant has passed for a given clock. The nested adapter converts it to and from a
 * JSON object with subject and exp properties.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider.rm;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.authn.Subject;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.InstantSource;
import java.util.Objects;

public record RememberedSubject(Subject subject, Instant exp) {

    public RememberedSubject(Subject subject, Instant exp) {
        // Both components are required; the null checks keep isExpired and isValid from failing
        // later on a missing exp.
        this.subject = Objects.requireNonNull(subject, "subject cannot be null");
        this.exp = Objects.requireNonNull(exp, "exp cannot be null");
    }

    /**
     * Only a clock reading strictly after exp counts as expired. At the exact instant exp, neither
     * this nor isValid returns true, so !isValid and isExpired differ at that one instant.
     */
    public boolean isExpired(InstantSource instantSource) {
        return Objects.requireNonNull(instantSource, "instantSource cannot be null").instant().isAfter(exp);
    }

    public boolean isValid(InstantSource instantSource) {
        // Only a clock reading strictly before exp is valid; when now equals exp the result is
        // already false.
        return Objects.requireNonNull(instantSource, "instantSource cannot be null").instant().isBefore(exp);
    }

    public static class GsonAdapter implements JsonDeserializer<RememberedSubject>, JsonSerializer<RememberedSubject> {

        private static final String SUBJECT_PROP = "subject";
        private static final String EXP_PROP = "exp";

        @Override
        public RememberedSubject deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            JsonElement subjectJsonElement = jsonObject.get(SUBJECT_PROP);
            Subject subject = jsonDeserializationContext.deserialize(subjectJsonElement, Subject.class);

            JsonElement expJsonElement = jsonObject.get(EXP_PROP);
            // exp is stored as ISO-8601 text written by Instant.toString, and Instant.parse reads
            // back exactly that form, throwing DateTimeParseException on any other text.
            String expText = expJsonElement.getAsString();
            Instant exp = Instant.parse(expText);

            return new RememberedSubject(subject, exp);
        }

        @Override
        public JsonElement serialize(RememberedSubject irs, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            JsonElement subjectJsonElement = jsonSerializationContext.serialize(irs.subject, Subject.class);
            jsonObject.add(SUBJECT_PROP, subjectJsonElement);

            String expText = irs.exp.toString();
            jsonObject.addProperty(EXP_PROP, expText);

            return jsonObject;
        }
    }

}
