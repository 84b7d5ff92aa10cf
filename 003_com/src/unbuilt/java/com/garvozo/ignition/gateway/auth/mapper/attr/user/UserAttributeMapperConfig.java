/*
 * Records which attribute mapper configuration supplies each user field: ID and user name are
 * required, while first name, last name, email and roles are optional. Instances are immutable and
 * are made by the builder, which rejects a missing ID or user name in build. The Gson adapter
 * reads and writes the same six JSON keys through that builder. Optional fields are stored as null
 * and exposed as Optional.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.user;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserAttributeMapperConfig {
    private final AttributeMapperConfig id;
    private final AttributeMapperConfig userName;
    private final AttributeMapperConfig firstName;
    private final AttributeMapperConfig lastName;
    private final AttributeMapperConfig email;
    private final AttributeMapperConfig roles;

    /**
     * Private, so every instance passes through Builder.build and its null checks on the two
     * required fields.
     */
    private UserAttributeMapperConfig(@Nonnull AttributeMapperConfig id,
                                      @Nonnull AttributeMapperConfig userName,
                                      @Nullable AttributeMapperConfig firstName,
                                      @Nullable AttributeMapperConfig lastName,
                                      @Nullable AttributeMapperConfig email,
                                      @Nullable AttributeMapperConfig roles) {
        this.id = id;
        this.userName = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.roles = roles;
    }

    @Nonnull
    public AttributeMapperConfig getId() {
        return id;
    }

    @Nonnull
    public AttributeMapperConfig getUserName() {
        return userName;
    }

    @Nonnull
    public Optional<AttributeMapperConfig> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    @Nonnull
    public Optional<AttributeMapperConfig> getLastName() {
        return Optional.ofNullable(lastName);
    }

    @Nonnull
    public Optional<AttributeMapperConfig> getEmail() {
        return Optional.ofNullable(email);
    }

    @Nonnull
    public Optional<AttributeMapperConfig> getRoles() {
        return Optional.ofNullable(roles);
    }

    /**
     * Two configs are equal when all six fields match, and two absent optional fields count as
     * equal; hashCode uses the same fields, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserAttributeMapperConfig that = (UserAttributeMapperConfig) o;
        return Objects.equals(id, that.id) &&
            Objects.equals(userName, that.userName) &&
            Objects.equals(firstName, that.firstName) &&
            Objects.equals(lastName, that.lastName) &&
            Objects.equals(email, that.email) &&
            Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userName, firstName, lastName, email, roles);
    }

    /**
     * Entry point for building; the two required mappings are taken up front, and the optional
     * ones stay null until set.
     */
    @Nonnull
    public static Builder builder(@Nonnull AttributeMapperConfig id,
                                  @Nonnull AttributeMapperConfig userName) {
        return new Builder(id, userName);
    }

    /**
     * Mutable collector of field values; each setter returns the builder for chaining and may be
     * called again to overwrite an earlier value.
     */
    public static class Builder {
        private AttributeMapperConfig id;
        private AttributeMapperConfig userName;
        private AttributeMapperConfig firstName;
        private AttributeMapperConfig lastName;
        private AttributeMapperConfig email;
        private AttributeMapperConfig roles;

        private Builder(@Nonnull AttributeMapperConfig id, @Nonnull AttributeMapperConfig userName) {
            this.id = id;
            this.userName = userName;
        }

        /**
         * A null passed here is not rejected until build runs.
         */
        @Nonnull
        public Builder id(@Nonnull AttributeMapperConfig id) {
            this.id = id;
            return this;
        }

        @Nonnull
        public Builder userName(@Nonnull AttributeMapperConfig userName) {
            this.userName = userName;
            return this;
        }

        /**
         * Passing null clears the optional field, leaving it absent in the built config.
         */
        @Nonnull
        public Builder firstName(@Nullable AttributeMapperConfig firstName) {
            this.firstName = firstName;
            return this;
        }

        @Nonnull
        public Builder lastName(@Nullable AttributeMapperConfig lastName) {
            this.lastName = lastName;
            return this;
        }

        @Nonnull
        public Builder email(@Nullable AttributeMapperConfig email) {
            this.email = email;
            return this;
        }

        @Nonnull
        public Builder roles(@Nullable AttributeMapperConfig roles) {
            this.roles = roles;
            return this;
        }

        /**
         * Checks the required fields at build time because the id and userName setters can
         * overwrite them with null; a failure throws IllegalArgumentException with the given
         * message.
         */
        @Nonnull
        public UserAttributeMapperConfig build() {
            Preconditions.checkArgument(
                id != null,
                "AttributeMapperConfig for the user ID cannot be null"
            );

            Preconditions.checkArgument(
                userName != null,
                "AttributeMapperConfig for the user name cannot be null"
            );

            return new UserAttributeMapperConfig(
                id,
                userName,
                firstName,
                lastName,
                email,
                roles
            );
        }
    }

    /**
     * Converts between the config and a JSON object whose keys match the field names. Each field
     * value is passed to the surrounding context as an AttributeMapperConfig, so nested conversion
     * is left to whatever the context does for that type.
     */
    public static class GsonAdapter implements JsonDeserializer<UserAttributeMapperConfig>,
                                               JsonSerializer<UserAttributeMapperConfig> {

        private static final String ID_KEY = "id";

        private static final String USER_NAME_KEY = "userName";

        private static final String FIRST_NAME_KEY = "firstName";

        private static final String LAST_NAME_KEY = "lastName";

        private static final String EMAIL_KEY = "email";

        private static final String ROLES_KEY = "roles";

        /**
         * Pairs the JSON object with the deserialization context so each key can be read with a
         * single call.
         */
        private static class JsonObjectWrapper {
            private final JsonObject jsonObject;
            private final JsonDeserializationContext context;

            private JsonObjectWrapper(@Nonnull JsonObject jsonObject, @Nonnull JsonDeserializationContext context) {
                this.jsonObject = jsonObject;
                this.context = context;
            }

            @Nonnull
            private AttributeMapperConfig getAttributeMapperConfig(@Nonnull String key) {
                // There is no has check here: for a missing required key the result of get goes
                // straight to the context, and if that yields null, build rejects it.
                return context.deserialize(this.jsonObject.get(key), AttributeMapperConfig.class);
            }

            @Nonnull
            private Optional<AttributeMapperConfig> getOptionalAttributeMapperConfig(@Nonnull String key) {
                // Tells an absent key apart from a present one and turns a null result from the
                // context into empty, so either case leaves the optional field unset.
                return this.jsonObject.has(key) ?
                    Optional.ofNullable(context.deserialize(this.jsonObject.get(key), AttributeMapperConfig.class)) :
                    Optional.empty();
            }
        }
        
        @Override
        @Nonnull
        public UserAttributeMapperConfig deserialize(
                JsonElement json,
                Type typeOfT,
                JsonDeserializationContext context) {
            // Expects the element to be a JSON object, since every field is read by key.
            final JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(json.getAsJsonObject(), context);

            // Uses the Builder constructor directly so ID and user name come from the JSON, then
            // sets the optional fields to null when absent. Build runs the same required-field
            // checks as for any other caller. Example: an object with only id and userName keys
            // gives a config whose four optional getters are empty.
            return new Builder(
                jsonObjectWrapper.getAttributeMapperConfig(ID_KEY),
                jsonObjectWrapper.getAttributeMapperConfig(USER_NAME_KEY)
            ).firstName(
                jsonObjectWrapper.getOptionalAttributeMapperConfig(FIRST_NAME_KEY).orElse(null)
            ).lastName(
                jsonObjectWrapper.getOptionalAttributeMapperConfig(LAST_NAME_KEY).orElse(null)
            ).email(
                jsonObjectWrapper.getOptionalAttributeMapperConfig(EMAIL_KEY).orElse(null)
            ).roles(
                jsonObjectWrapper.getOptionalAttributeMapperConfig(ROLES_KEY).orElse(null)
            ).build();
        }

        @Override
        @Nonnull
        public JsonElement serialize(
                UserAttributeMapperConfig src,
                Type typeOfSrc,
                JsonSerializationContext context) {
            // Writes ID and user name unconditionally and each optional field only when present.
            // An absent field therefore produces no key rather than a JSON null, and deserialize
            // leaves that field absent again.
            final JsonObject jsonObject = new JsonObject();

            jsonObject.add(ID_KEY, context.serialize(src.getId(), AttributeMapperConfig.class));

            jsonObject.add(USER_NAME_KEY, context.serialize(src.getUserName(), AttributeMapperConfig.class));

            src.getFirstName().ifPresent(
                firstName -> jsonObject.add(FIRST_NAME_KEY, context.serialize(firstName, AttributeMapperConfig.class))
            );

            src.getLastName().ifPresent(
                lastName -> jsonObject.add(LAST_NAME_KEY, context.serialize(lastName, AttributeMapperConfig.class))
            );

            src.getEmail().ifPresent(
                email -> jsonObject.add(EMAIL_KEY, context.serialize(email, AttributeMapperConfig.class))
            );

            src.getRoles().ifPresent(
                roles -> jsonObject.add(ROLES_KEY, context.serialize(roles, AttributeMapperConfig.class))
            );

            return jsonObject;
        }
    }
}
