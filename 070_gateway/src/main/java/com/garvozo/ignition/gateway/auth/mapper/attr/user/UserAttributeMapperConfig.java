/*
 * Holds the attribute mapper settings for six user fields: id and userName must be present, while
 * firstName, lastName, email and roles may be left unset. The private constructor enforces those
 * two non-null fields, and callers build instances through builder(). GsonAdapter moves instances
 * to and from JSON under the shared *_PROP keys, writing the optional fields only when they are
 * set. getJsonSchema describes the same six keys by copying the registry's mapper schema into each
 * one, with titles and descriptions looked up in this class's resource bundle.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.user;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.auth.config.ConfigUtils;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperRegistry;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class UserAttributeMapperConfig {

    static {
        // Runs once when the class loads, so the bundle is registered before getJsonSchema looks
        // up titles and descriptions through BundleUtil.i18n.
        BundleUtil.get().addBundle(UserAttributeMapperConfig.class);
    }

    /**
     * These keys are shared by deserialize, serialize and getJsonSchema, so renaming one changes
     * the stored JSON key and the schema property together.
     */
    public static final String ID_PROP = "id";
    public static final String USER_NAME_PROP = "userName";
    public static final String FIRST_NAME_PROP = "firstName";
    public static final String LAST_NAME_PROP = "lastName";
    public static final String EMAIL_PROP = "email";
    public static final String ROLES_PROP = "roles";

    /**
     * After construction, id and userName are non-null; the other four fields may be null, meaning
     * no mapper is set for that user field.
     */
    private final AttributeMapperConfig id;
    private final AttributeMapperConfig userName;
    private final AttributeMapperConfig firstName;
    private final AttributeMapperConfig lastName;
    private final AttributeMapperConfig email;
    private final AttributeMapperConfig roles;

    private UserAttributeMapperConfig(
        AttributeMapperConfig id,
        AttributeMapperConfig userName,
        AttributeMapperConfig firstName,
        AttributeMapperConfig lastName,
        AttributeMapperConfig email,
        AttributeMapperConfig roles
    ) {
        // build() fails here with a NullPointerException if setId or setUserName was skipped, e.g.
        // builder().setUserName(m).build() throws "id cannot be null".
        this.id = Objects.requireNonNull(id, "id cannot be null");
        this.userName = Objects.requireNonNull(userName, "userName cannot be null");
        // The optional fields are stored as given; a null is accepted and shows up as
        // Optional.empty() from the matching getter.
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.roles = roles;
    }

    public AttributeMapperConfig getId() {
        return id;
    }

    public AttributeMapperConfig getUserName() {
        return userName;
    }

    /**
     * Wraps the nullable field on each call, so callers of the optional getters never receive
     * null.
     */
    public Optional<AttributeMapperConfig> getFirstName() {
        return Optional.ofNullable(firstName);
    }

    public Optional<AttributeMapperConfig> getLastName() {
        return Optional.ofNullable(lastName);
    }

    public Optional<AttributeMapperConfig> getEmail() {
        return Optional.ofNullable(email);
    }

    public Optional<AttributeMapperConfig> getRoles() {
        return Optional.ofNullable(roles);
    }

    /**
     * Compares all six fields with Objects.equals, so two configs that both lack an email still
     * match; hashCode hashes the same six fields, keeping the two methods consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;
        UserAttributeMapperConfig that = (UserAttributeMapperConfig) o;
        return Objects.equals(id, that.id)
               && Objects.equals(userName, that.userName)
               && Objects.equals(firstName, that.firstName)
               && Objects.equals(lastName, that.lastName)
               && Objects.equals(email, that.email)
               && Objects.equals(roles, that.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, userName, firstName, lastName, email, roles);
    }

    /**
     * A mutable builder whose setters return the builder for chaining; no value is checked until
     * build() calls the constructor.
     */
    public static class Builder {
        private AttributeMapperConfig id;
        private AttributeMapperConfig userName;
        private AttributeMapperConfig firstName;
        private AttributeMapperConfig lastName;
        private AttributeMapperConfig email;
        private AttributeMapperConfig roles;

        /**
         * The private constructor leaves the static builder() method as the only way to get a
         * Builder.
         */
        private Builder() {}

        public Builder setId(AttributeMapperConfig id) {
            this.id = id;
            return this;
        }

        public Builder setUserName(AttributeMapperConfig userName) {
            this.userName = userName;
            return this;
        }

        public Builder setFirstName(AttributeMapperConfig firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(AttributeMapperConfig lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setEmail(AttributeMapperConfig email) {
            this.email = email;
            return this;
        }

        public Builder setRoles(AttributeMapperConfig roles) {
            this.roles = roles;
            return this;
        }

        /**
         * Each call creates a new config from the builder's current values, so one builder can
         * produce several configs.
         */
        public UserAttributeMapperConfig build() {
            return new UserAttributeMapperConfig(id, userName, firstName, lastName, email, roles);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Reads and writes the config as a JSON object with the six *_PROP keys; each nested value is
     * handed to the context as an AttributeMapperConfig, so whatever adapter is registered for
     * that type handles it.
     */
    public static class GsonAdapter implements JsonDeserializer<UserAttributeMapperConfig>, JsonSerializer<UserAttributeMapperConfig> {
        @Override
        public UserAttributeMapperConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // id and userName go through readRequiredProperty, and the result is passed straight
            // to the builder, so a null result makes build() throw.
            var id = ConfigUtils.readRequiredProperty(json, ID_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class));
            var userName = ConfigUtils.readRequiredProperty(json, USER_NAME_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class));
            // For the optional fields, an empty result from readProperty becomes null through
            // orElse(null), which leaves that field unset in the built config.
            var firstName = ConfigUtils.readProperty(json, FIRST_NAME_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class)).orElse(null);
            var lastName = ConfigUtils.readProperty(json, LAST_NAME_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class)).orElse(null);
            var email = ConfigUtils.readProperty(json, EMAIL_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class)).orElse(null);
            var roles = ConfigUtils.readProperty(json, ROLES_PROP, e -> context.<AttributeMapperConfig>deserialize(e, AttributeMapperConfig.class)).orElse(null);
            return UserAttributeMapperConfig.builder()
                    .setId(id)
                    .setUserName(userName)
                    .setFirstName(firstName)
                    .setLastName(lastName)
                    .setEmail(email)
                    .setRoles(roles)
                    .build();
        }

        @Override
        public JsonElement serialize(UserAttributeMapperConfig src, Type typeOfSrc, JsonSerializationContext context) {
            var jsonObject = new JsonObject();
            // id and userName are written unconditionally, since the constructor guarantees they
            // are non-null.
            jsonObject.add(ID_PROP, context.serialize(src.getId(), AttributeMapperConfig.class));
            jsonObject.add(USER_NAME_PROP, context.serialize(src.getUserName(), AttributeMapperConfig.class));
            // Optional fields are added only when present, so an unset mapper leaves its key out
            // of the object instead of writing a JSON null.
            src.getFirstName().ifPresent(firstNameProp ->
                jsonObject.add(FIRST_NAME_PROP, context.serialize(firstNameProp, AttributeMapperConfig.class))
            );
            src.getLastName().ifPresent(lastNameProp ->
                jsonObject.add(LAST_NAME_PROP, context.serialize(lastNameProp, AttributeMapperConfig.class))
            );
            src.getEmail().ifPresent(emailProp ->
                jsonObject.add(EMAIL_PROP, context.serialize(emailProp, AttributeMapperConfig.class))
            );
            src.getRoles().ifPresent(rolesProp ->
                jsonObject.add(ROLES_PROP, context.serialize(rolesProp, AttributeMapperConfig.class))
            );
            return jsonObject;
        }
    }

    /**
     * Builds the key "UserAttributeMapperConfig.<Property>.<sub>" with only the first letter of
     * the property capitalized; e.g. ("userName", "Title") looks up
     * "UserAttributeMapperConfig.UserName.Title".
     */
    private static String i18n(String property, String sub) {
        return BundleUtil.i18n(String.format("%s.%s.%s", UserAttributeMapperConfig.class.getSimpleName(), StringUtils.capitalize(property), sub));
    }
    private static String title(String property) {
        return i18n(property, "Title");
    }
    private static String description(String property) {
        return i18n(property, "Description");
    }

    public static JsonObject getJsonSchema(AttributeMapperRegistry attributeMapperRegistry) {
        // Fetched once and then copied into each of the six properties, so each property starts
        // from the same mapper schema before its own type, title and description are applied.
        var attributeMapperJsonSchema = attributeMapperRegistry.getJsonSchema();

        // Only id and userName are followed by required(), matching the constructor's null checks;
        // the other four may be missing from the object. The Consumer casts give each lambda its
        // target type for property(...).
        return SchemaUtil.builder()
            .type(JsonType.OBJECT)

            .property(ID_PROP, (Consumer<SchemaUtil.Builder>) idMapperSchema -> idMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(ID_PROP))
                .description(description(ID_PROP))
            ).required()

            .property(USER_NAME_PROP, (Consumer<SchemaUtil.Builder>) userNameMapperSchema -> userNameMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(USER_NAME_PROP))
                .description(description(USER_NAME_PROP))
            ).required()

            .property(FIRST_NAME_PROP, (Consumer<SchemaUtil.Builder>) firstNameMapperSchema -> firstNameMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(FIRST_NAME_PROP))
                .description(description(FIRST_NAME_PROP))
            )

            .property(LAST_NAME_PROP, (Consumer<SchemaUtil.Builder>) lastNameMapperSchema -> lastNameMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(LAST_NAME_PROP))
                .description(description(LAST_NAME_PROP))
            )

            .property(EMAIL_PROP, (Consumer<SchemaUtil.Builder>) emailMapperSchema -> emailMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(EMAIL_PROP))
                .description(description(EMAIL_PROP))
            )

            .property(ROLES_PROP, (Consumer<SchemaUtil.Builder>) rolesMapperSchema -> rolesMapperSchema
                .copy(attributeMapperJsonSchema)
                .type(JsonType.OBJECT)
                .title(title(ROLES_PROP))
                .description(description(ROLES_PROP))
            )

            .build();
    }

}
