/*
 * Holds an immutable authenticated web user and turns it into JSON. Callers fill a Builder, whose
 * build step checks that id and user name are set and replaces null roles with an empty set before
 * calling the private constructor. The getters return the optional name, email and signed document
 * fields as Optional values. Equality and hashing use all seven fields. GsonAdapter writes the id
 * and user name, writes the other fields only when present, and writes no key for the signed
 * attributes document.
 */
package com.garvozo.ignition.common.auth.web;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebAuthUser {
    private final String id;
    private final String userName;
    private final String email;
    private final String firstName;
    private final String lastName;
    private final ImmutableCollection<String> roles;
    private final String signedAttributesDocument;

    /**
     * Private, so instances come only through Builder.build, which has already checked id and
     * userName and made roles non-null.
     */
    private WebAuthUser(@Nonnull String id, @Nonnull String userName, @Nullable String email, @Nullable String firstName, @Nullable String lastName, @Nonnull ImmutableCollection<String> roles, @Nullable String signedAttributesDocument) {
        this.id = id;
        this.userName = userName;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.roles = roles;
        this.signedAttributesDocument = signedAttributesDocument;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getUserName() {
        return userName;
    }

    @Nonnull
    public Optional<String> getEmail() {
        // A null email stored at build time comes back as an empty Optional rather than null.
        return Optional.ofNullable(email);
    }

    @Nonnull
    public Optional<String> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    @Nonnull
    public Optional<String> getLastName() {
        return Optional.ofNullable(lastName);
    }

    @Nonnull
    public ImmutableCollection<String> getRoles() {
        // Never null, because build replaces a null roles value with an empty set.
        return roles;
    }

    @Nonnull
    public Optional<String> getSignedAttributesDocument() {
        return Optional.ofNullable(signedAttributesDocument);
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public int hashCode() {
        // Appends the same seven fields that equals compares, so equal users always give equal
        // hash codes.
        return new HashCodeBuilder(17, 37)
                .append(id)
                .append(userName)
                .append(email)
                .append(firstName)
                .append(lastName)
                .append(roles)
                .append(signedAttributesDocument)
                .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Compares exact runtime classes, so an instance of a subclass is never equal to a plain
        // WebAuthUser.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        WebAuthUser that = (WebAuthUser) obj;
        return new EqualsBuilder()
                .append(id, that.id)
                .append(userName, that.userName)
                .append(email, that.email)
                .append(firstName, that.firstName)
                .append(lastName, that.lastName)
                .append(roles, that.roles)
                .append(signedAttributesDocument, that.signedAttributesDocument)
                .isEquals();
    }

    public static class Builder {
        private String id;
        private String userName;
        private String email;
        private String firstName;
        private String lastName;
        /**
         * Starts as an empty set, so a builder that never calls roles still builds a user with no
         * roles.
         */
        private ImmutableCollection<String> roles = ImmutableSet.of();
        private String signedAttributesDocument;

        private Builder() {
        }

        @Nonnull
        public Builder id(@Nonnull String id) {
            this.id = id;
            return this;
        }

        @Nonnull
        public Builder userName(@Nonnull String userName) {
            this.userName = userName;
            return this;
        }

        @Nonnull
        public Builder email(@Nullable String email) {
            this.email = email;
            return this;
        }

        @Nonnull
        public Builder firstName(@Nullable String firstName) {
            this.firstName = firstName;
            return this;
        }

        @Nonnull
        public Builder lastName(@Nullable String lastName) {
            this.lastName = lastName;
            return this;
        }

        @Nonnull
        public Builder roles(@Nonnull ImmutableCollection<String> roles) {
            // This stores whatever it is given, including null. build later turns a null value
            // into an empty set.
            this.roles = roles;
            return this;
        }

        @Nonnull
        public Builder signedAttributesDocument(@Nullable String signedAttributesDocument) {
            this.signedAttributesDocument = signedAttributesDocument;
            return this;
        }

        @Nonnull
        public WebAuthUser build() {
            // Each check throws IllegalArgumentException with its message, so a missing id or user
            // name fails here and not later in the getters.
            Preconditions.checkArgument(id != null, "User ID cannot be null");
            Preconditions.checkArgument(userName != null, "Username cannot be null");
            // For example, builder().id("7").userName("ann").roles(null).build() gives a user
            // whose getRoles() is empty and whose getEmail() is Optional.empty().
            return new WebAuthUser(id, userName, email, firstName, lastName, roles == null ? ImmutableSet.of() : roles, signedAttributesDocument);
        }
    }

    /**
     * Only serializes users; it never reads JSON back into a WebAuthUser.
     */
    public static class GsonAdapter implements JsonSerializer<WebAuthUser> {
        public static final String ID_KEY = "id";
        public static final String USER_NAME_KEY = "userName";
        public static final String FIRST_NAME_KEY = "firstName";
        public static final String LAST_NAME_KEY = "lastName";
        public static final String EMAIL_KEY = "email";
        public static final String ROLES_KEY = "roles";

        @Override
        @Nonnull
        public JsonElement serialize(WebAuthUser user, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(ID_KEY, user.getId());
            jsonObject.addProperty(USER_NAME_KEY, user.getUserName());

            // An absent optional field adds no key at all, so readers must treat a missing key as
            // unset rather than expect a JSON null.
            user.getFirstName().ifPresent(firstName -> jsonObject.addProperty(FIRST_NAME_KEY, firstName));
            user.getLastName().ifPresent(lastName -> jsonObject.addProperty(LAST_NAME_KEY, lastName));
            user.getEmail().ifPresent(email -> jsonObject.addProperty(EMAIL_KEY, email));
            ImmutableCollection<String> roles = user.getRoles();
            // Empty roles are left out in the same way; roles "admin" and "ops" become
            // "roles":["admin","ops"].
            if (!roles.isEmpty()) {
                // Uses the three-argument collect form: JsonArray::new makes the array, add
                // appends each role, and addAll merges partial arrays when the stream runs in
                // parallel.
                jsonObject.add(ROLES_KEY, roles.stream().collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
            }

            return jsonObject;
        }
    }
}
