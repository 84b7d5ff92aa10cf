/*
 * Holds an authenticated web user's identity, roles, optional profile fields, an optional signed
 * attributes document and a timestamp as an immutable, serializable value. Instances are made only
 * through the nested Builder. Its build step rejects a missing id or userName, and it fills in an
 * empty role set and the current time when those are unset. The nested GsonAdapter maps a user to
 * and from a JSON object with fixed keys. It writes optional fields only when present and stores
 * the timestamp as epoch milliseconds. It carries the signed attributes document in either
 * direction only when the adapter was created with that flag on.
 */
package com.garvozo.ignition.common.auth.web;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.io.Serial;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A DTO representing the web context's in memory Auth User.
 */
public class WebAuthUser implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * Never null once built, because Builder.build checks this and userName before calling the
     * constructor.
     */
    private final String id;
    private final String userName;
    private final String email;
    private final String firstName;
    private final String lastName;
    /**
     * Never null once built: the builder defaults it to an empty set and build replaces a null
     * with an empty set.
     */
    private final ImmutableCollection<String> roles;
    private final String signedAttributesDocument;
    /**
     * Never null once built; build stamps the current time when no timestamp was given.
     */
    private final Date timestamp;

    /**
     * Does no checks of its own; the non-null promises on id, userName, roles and timestamp hold
     * only because Builder.build is the sole caller.
     */
    private WebAuthUser(
        @NonNull String id,
        @NonNull String userName,
        @Nullable String email,
        @Nullable String firstName,
        @Nullable String lastName,
        @NonNull ImmutableCollection<String> roles,
        @Nullable String signedAttributesDocument,
        @NonNull Date timestamp
    ) {
        this.id = id;
        this.userName = userName;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.roles = roles;
        this.signedAttributesDocument = signedAttributesDocument;
        this.timestamp = timestamp;
    }


    public @NonNull String getId() {
        return id;
    }

    public @NonNull String getUserName() {
        return userName;
    }

    /**
     * Optional getters wrap nullable fields, so an absent value comes back as an empty Optional
     * rather than null.
     */
    public @NonNull Optional<String> getEmail() {
        return Optional.ofNullable(this.email);
    }

    public @NonNull Optional<String> getFirstName() {
        return Optional.ofNullable(this.firstName);
    }

    public @NonNull Optional<String> getLastName() {
        return Optional.ofNullable(this.lastName);
    }

    public @NonNull ImmutableCollection<String> getRoles() {
        return roles;
    }

    public @NonNull Optional<String> getSignedAttributesDocument() {
        return Optional.ofNullable(this.signedAttributesDocument);
    }

    public @NonNull Date getTimestamp() {
        return timestamp;
    }

    public static @NonNull Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of every field of the given user so single fields can be changed; a null
     * argument fails in the Builder constructor when it calls getId.
     */
    public static @NonNull Builder builder(WebAuthUser webAuthUser) {
        return new Builder(webAuthUser);
    }

    /**
     * Compares all eight fields, timestamp included, so two users built without an explicit
     * timestamp at different moments are not equal. Roles use the collection's own equals, so a
     * set and a list holding the same strings differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WebAuthUser that = (WebAuthUser) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(userName, that.userName) &&
            Objects.equals(email, that.email) &&
            Objects.equals(firstName, that.firstName) &&
            Objects.equals(lastName, that.lastName) &&
            Objects.equals(roles, that.roles) &&
            Objects.equals(signedAttributesDocument, that.signedAttributesDocument) &&
            Objects.equals(timestamp, that.timestamp);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, keeping the two consistent.
        return Objects.hash(id, userName, email, firstName, lastName, roles, signedAttributesDocument, timestamp);
    }

    /**
     * Prints every field, including email and the full signed attributes document, and shows
     * absent optional fields as null.
     */
    @Override
    public String toString() {
        return "WebAuthUser{" +
            "id='" + id + '\'' +
            ", userName='" + userName + '\'' +
            ", email='" + email + '\'' +
            ", firstName='" + firstName + '\'' +
            ", lastName='" + lastName + '\'' +
            ", roles=" + roles +
            ", signedAttributesDocument='" + signedAttributesDocument + '\'' +
            ", timestamp=" + timestamp +
            '}';
    }

    /**
     * Mutable staging area whose setters return this for chaining. Nothing is validated until
     * build.
     */
    public static class Builder {
        private String id;
        private String userName;
        private String email;
        private String firstName;
        private String lastName;
        /**
         * Defaults to an empty set so a builder that never calls roles still yields a non-null
         * collection.
         */
        private ImmutableCollection<String> roles = ImmutableSet.of();
        private String signedAttributesDocument;
        private Date timestamp;

        private Builder() {
        }

        /**
         * Unwraps each Optional back to null and keeps the original timestamp, so building
         * straight away gives a user equal to the source rather than one restamped with the
         * current time.
         */
        private Builder(WebAuthUser webAuthUser) {
            this.id = webAuthUser.getId();
            this.userName = webAuthUser.getUserName();
            this.firstName = webAuthUser.getFirstName().orElse(null);
            this.lastName = webAuthUser.getLastName().orElse(null);
            this.email = webAuthUser.getEmail().orElse(null);
            this.roles = webAuthUser.getRoles();
            this.timestamp = webAuthUser.getTimestamp();
            this.signedAttributesDocument = webAuthUser.getSignedAttributesDocument().orElse(null);
        }

        public @NonNull Builder id(@NonNull String id) {
            this.id = id;
            return this;
        }

        public @NonNull Builder userName(@NonNull String userName) {
            this.userName = userName;
            return this;
        }

        public @NonNull Builder email(@Nullable String email) {
            this.email = email;
            return this;
        }

        public @NonNull Builder firstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        public @NonNull Builder lastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * The value is stored as given; passing null is caught later by build, which substitutes
         * an empty set.
         */
        public @NonNull Builder roles(@NonNull ImmutableCollection<String> roles) {
            this.roles = roles;
            return this;
        }

        public @NonNull Builder signedAttributesDocument(@Nullable String signedAttributesDocument) {
            this.signedAttributesDocument = signedAttributesDocument;
            return this;
        }

        /**
         * Null is allowed here and means build will stamp the current time.
         */
        public @NonNull Builder timestamp(@Nullable Date timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Throws IllegalArgumentException with the given message when id or userName is null. For
         * example, builder().id("a").userName("b").build() yields no email or names, an empty role
         * set and a timestamp equal to the moment build ran.
         */
        public @NonNull WebAuthUser build() {
            Preconditions.checkArgument(id != null, "User ID cannot be null");
            Preconditions.checkArgument(userName != null, "Username cannot be null");

            return new WebAuthUser(
                id,
                userName,
                email,
                firstName,
                lastName,
                roles == null ? ImmutableSet.of() : roles,
                signedAttributesDocument,
                timestamp == null ? new Date() : timestamp
            );
        }

    }

    /**
     * Converts users to and from a flat JSON object. The key constants are public so other code
     * can read the same fields.
     */
    public static class GsonAdapter implements JsonDeserializer<WebAuthUser>, JsonSerializer<WebAuthUser> {
        public static final String ID_KEY = "id";
        public static final String USER_NAME_KEY = "userName";
        public static final String FIRST_NAME_KEY = "firstName";
        public static final String LAST_NAME_KEY = "lastName";
        public static final String EMAIL_KEY = "email";
        public static final String ROLES_KEY = "roles";
        public static final String TIMESTAMP_KEY = "timestamp";
        public static final String SIGNED_ATTRIBUTES_DOCUMENT_KEY = "signedAttributesDocument";

        /**
         * When false, the signed attributes document is neither written nor read, so a round trip
         * through such an adapter drops it even if the input contains it.
         */
        private final boolean includeSignedAttributesDocument;

        /**
         * The default adapter excludes the signed attributes document.
         */
        public GsonAdapter() {
            this(false);
        }

        public GsonAdapter(boolean includeSignedAttributesDocument) {
            this.includeSignedAttributesDocument = includeSignedAttributesDocument;
        }

        @Override
        public @NonNull WebAuthUser deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // id, userName and timestamp are read without a has check, unlike the optional keys,
            // so the input is expected to carry them.
            String id = jsonObject.get(ID_KEY).getAsString();
            String userName = jsonObject.get(USER_NAME_KEY).getAsString();
            String firstName = jsonObject.has(FIRST_NAME_KEY) ?
                jsonObject.get(FIRST_NAME_KEY)
                    .getAsString() :
                null;
            String lastName = jsonObject.has(LAST_NAME_KEY) ?
                jsonObject.get(LAST_NAME_KEY)
                    .getAsString() :
                null;
            String email = jsonObject.has(EMAIL_KEY) ?
                jsonObject.get(EMAIL_KEY)
                    .getAsString() :
                null;
            // Collects roles into an ImmutableSet, so duplicates collapse while the first
            // occurrence keeps its place: ["admin","admin","ops"] becomes {admin, ops}. A missing
            // roles key gives an empty set.
            ImmutableSet.Builder<String> roles = ImmutableSet.builder();
            if (jsonObject.has(ROLES_KEY)) {
                JsonArray jsonArray = jsonObject.getAsJsonArray(ROLES_KEY);
                for (JsonElement roleJsonElement : jsonArray) {
                    String role = roleJsonElement.getAsString();
                    roles.add(role);
                }
            }
            // Read as epoch milliseconds, matching the getTime value that serialize writes.
            long timestamp = jsonObject.get(TIMESTAMP_KEY).getAsLong();
            // Requires both the flag and the key; a document present in the JSON is ignored when
            // the flag is off.
            String signedAttributesDocument = this.includeSignedAttributesDocument && jsonObject.has(
                SIGNED_ATTRIBUTES_DOCUMENT_KEY) ?
                jsonObject.get(SIGNED_ATTRIBUTES_DOCUMENT_KEY).getAsString() :
                null;

            // Goes through the builder so the id and userName checks in build also apply to parsed
            // input.
            return WebAuthUser.builder()
                .id(id)
                .userName(userName)
                .firstName(firstName)
                .lastName(lastName)
                .email(email)
                .roles(roles.build())
                .timestamp(new Date(timestamp))
                .signedAttributesDocument(signedAttributesDocument)
                .build();
        }

        /**
         * Absent optional fields are left out rather than written as null. deserialize tests them
         * with has, so omission round-trips as absence.
         */
        @Override
        public @NonNull JsonObject serialize(WebAuthUser user, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(ID_KEY, user.getId());
            jsonObject.addProperty(USER_NAME_KEY, user.getUserName());
            user.getFirstName()
                .ifPresent(firstName ->
                    jsonObject.addProperty(FIRST_NAME_KEY, firstName)
                );
            user.getLastName()
                .ifPresent(lastName ->
                    jsonObject.addProperty(LAST_NAME_KEY, lastName)
                );
            user.getEmail()
                .ifPresent(email ->
                    jsonObject.addProperty(EMAIL_KEY, email)
                );
            ImmutableCollection<String> roles = user.getRoles();
            // An empty role set is omitted entirely; deserialize turns the missing key back into
            // an empty set.
            if (!roles.isEmpty()) {
                jsonObject.add(
                    ROLES_KEY,
                    roles.stream()
                        .collect(
                            JsonArray::new,
                            JsonArray::add,
                            JsonArray::addAll
                        )
                );
            }

            Date timestamp = user.getTimestamp();
            // Written as epoch milliseconds; a Date one second after the epoch becomes 1000.
            jsonObject.addProperty(TIMESTAMP_KEY, timestamp.getTime());
            // The flag alone is not enough; the document is written only when the user also has
            // one.
            if (this.includeSignedAttributesDocument) {
                user.getSignedAttributesDocument()
                    .ifPresent(doc ->
                        jsonObject.addProperty(SIGNED_ATTRIBUTES_DOCUMENT_KEY, doc)
                    );
            }
            return jsonObject;
        }
    }

}
