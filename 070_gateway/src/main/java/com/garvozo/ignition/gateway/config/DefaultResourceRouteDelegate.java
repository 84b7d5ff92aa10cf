package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The stock {@link ResourceRouteDelegate}, made by the builders of {@link DefaultResourceTypeMeta}
 * (see {@code buildRouteDelegate}).
 * <p>
 * Two builders are available:
 * <ul>
 *     <li>{@link Builder} for 'normal' resources, whose config schema is given directly</li>
 *     <li>{@link ExtensionPointBuilder} for extension point resources, whose config is a profile plus the
 *     settings of the profile's extension point type: the config schema is put together from the profile
 *     schema and the settings schemas of the types in the extension point collection</li>
 * </ul>
 * A field of a resource's config is looked up with a function given to {@code addField}, or else read
 * from the config's JSON form, as the codec writes it (a dotted path reads nested members).
 */
public class DefaultResourceRouteDelegate<R> implements ResourceRouteDelegate<R> {

    /**
     * Fields searched by default: every resource has a name and a description.
     */
    private static final List<String> DEFAULT_SEARCH_FIELDS = List.of("name", "description");

    private final JsonResourceCodec<R> codec;
    /**
     * For an extension point type this supplier rebuilds the schema on every call; otherwise it
     * returns one fixed schema.
     */
    private final Supplier<JsonObject> configSchema;
    private final @Nullable String openApiGroupName;
    private final @Nullable String openApiTagName;
    private final Set<ApiCapability> capabilities;
    private final Map<String, Function<R, ?>> fields;
    private final Set<String> searchFields;

    protected DefaultResourceRouteDelegate(
        JsonResourceCodec<R> codec,
        Supplier<JsonObject> configSchema,
        @Nullable String openApiGroupName,
        @Nullable String openApiTagName,
        Set<ApiCapability> capabilities,
        Map<String, Function<R, ?>> fields,
        Set<String> searchFields
    ) {
        // Only the codec is required; the OpenAPI names may be null.
        this.codec = Objects.requireNonNull(codec, "codec cannot be null");
        this.configSchema = configSchema;
        this.openApiGroupName = openApiGroupName;
        this.openApiTagName = openApiTagName;
        // EnumSet.copyOf takes an empty collection only if it is an EnumSet, and buildCapabilities
        // always passes one. The copy keeps later changes to the given set out of the delegate.
        this.capabilities = Collections.unmodifiableSet(EnumSet.copyOf(capabilities));
        // Copied, so fields a builder adds after build do not reach an existing delegate.
        // Insertion order is kept.
        this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        this.searchFields = Collections.unmodifiableSet(new LinkedHashSet<>(searchFields));
    }

    /**
     * A builder for the route delegate of a 'normal' resource type.
     *
     * @param codec the codec of the resource type
     */
    public static <T> Builder<T> newBuilder(JsonResourceCodec<T> codec) {
        return new Builder<>(codec);
    }

    /**
     * A builder for the route delegate of an extension point resource type.
     *
     * @param resourceType             the resource type
     * @param codec                    the codec of the resource type
     * @param extensionPointCollection the extension point types whose settings the resources hold
     */
    public static <P extends ExtensionPointProfileConfig> ExtensionPointBuilder<P> newExtensionPointBuilder(
        ResourceType resourceType,
        JsonResourceCodec<ExtensionPointConfig<P, ?>> codec,
        ExtensionPointCollection<?> extensionPointCollection
    ) {
        return new ExtensionPointBuilder<>(resourceType, codec, extensionPointCollection);
    }

    @Override
    public @NonNull Set<ApiCapability> getCapabilities() {
        return capabilities;
    }

    @Override
    public Optional<String> getOpenApiGroupName() {
        return Optional.ofNullable(openApiGroupName);
    }

    @Override
    public Optional<String> getOpenApiTagName() {
        return Optional.ofNullable(openApiTagName);
    }

    /**
     * @return a copy of the config schema, which the caller may change
     */
    @Override
    public JsonObject getConfigSchema() {
        // Each caller gets its own copy, so a change cannot reach the stored schema or another
        // caller.
        return configSchema.get().deepCopy();
    }

    /**
     * A field added with {@code addField} is read with its function; any other is read from the
     * config's JSON form. Empty when the field is absent or null.
     */
    @Override
    public Optional<Object> findFieldValue(R item, String fieldName) {
        Function<R, ?> field = fields.get(fieldName);
        if (field != null) {
            // A registered field wins even when it returns null. That gives empty, with no fall
            // back to the JSON form.
            return Optional.ofNullable(field.apply(item));
        }
        // The whole config is encoded again on every lookup of an unregistered field.
        JsonElement json = codec.encodeToJson(item);
        return JsonUtilities.read(json, fieldName)
            .filter(element -> !element.isJsonNull())
            .map(JsonUtilities::json2Java);
    }

    @Override
    public Set<String> getSearchFields() {
        return searchFields;
    }

    @Override
    public JsonResourceCodec<R> getCodec() {
        return codec;
    }

    /**
     * What both builders share. The capabilities are {@link ApiCapability#DEFAULT}, plus the data file
     * capabilities if {@link #supportsExtraDataFiles(boolean)} is set, then changed by the consumer of
     * {@link #buildCapabilitySet(Consumer)}, whatever the order of the calls.
     */
    @SuppressWarnings("unchecked")
    protected abstract static class AbstractBuilder<T, B extends AbstractBuilder<T, B>> {
        protected JsonResourceCodec<T> codec;
        protected @Nullable String openApiGroupName;
        protected @Nullable String openApiTagName;
        protected boolean supportsExtraDataFiles = false;
        protected @Nullable Consumer<Set<ApiCapability>> capabilitySetBuilder;
        protected final Map<String, Function<T, ?>> fields = new LinkedHashMap<>();
        /**
         * Name and description are always searchable; adding one of them again changes nothing.
         */
        protected final Set<String> searchFields = new LinkedHashSet<>(DEFAULT_SEARCH_FIELDS);

        protected AbstractBuilder(JsonResourceCodec<T> codec) {
            this.codec = Objects.requireNonNull(codec, "codec cannot be null");
        }

        /**
         * The group under which the type's routes are listed in the OpenAPI document, e.g.
         * {@code "Ignition Platform"}. The routes are grouped only when a tag name is set as well.
         */
        public B openApiGroupName(String openApiGroupName) {
            this.openApiGroupName = openApiGroupName;
            // The cast holds as long as each subclass passes itself as B.
            return (B) this;
        }

        /**
         * The OpenAPI tag of the type's routes, e.g. {@code "config-databases"}.
         */
        public B openApiTagName(String openApiTagName) {
            this.openApiTagName = openApiTagName;
            return (B) this;
        }

        /**
         * Wraps the resource type's codec for the routes, e.g. to add read-only members to the JSON
         * that the routes send, or to filter what they receive.
         *
         * @param codecWrapper given the codec of the resource type, returns the codec the routes use
         */
        public B codec(Function<JsonResourceCodec<T>, ? extends JsonResourceCodec<T>> codecWrapper) {
            // The wrapper gets the current codec, so repeated calls nest wrappers. A wrapper that
            // returns null throws here.
            this.codec = Objects.requireNonNull(codecWrapper.apply(codec), "codec cannot be null");
            return (B) this;
        }

        /**
         * Whether the resources have data files besides their config, which the routes then read,
         * replace and remove.
         */
        public B supportsExtraDataFiles(boolean supportsExtraDataFiles) {
            this.supportsExtraDataFiles = supportsExtraDataFiles;
            return (B) this;
        }

        /**
         * Changes the set of route operations offered for the type, e.g. removes
         * {@link ApiCapability#Create_Resource}.
         */
        public B buildCapabilitySet(Consumer<Set<ApiCapability>> capabilitySetBuilder) {
            this.capabilitySetBuilder = capabilitySetBuilder;
            return (B) this;
        }

        /**
         * Reads a field of a config with the given function rather than from its JSON form.
         */
        public B addField(String fieldName, Function<T, ?> value) {
            fields.put(fieldName, value);
            return (B) this;
        }

        /**
         * Adds a field that searches of the type's resources match, besides their name and
         * description.
         */
        public B addSearchField(String fieldName) {
            searchFields.add(fieldName);
            return (B) this;
        }

        protected Set<ApiCapability> buildCapabilities() {
            // DEFAULT is copied, so the shared set is never changed.
            EnumSet<ApiCapability> capabilities = EnumSet.copyOf(ApiCapability.DEFAULT);
            if (supportsExtraDataFiles) {
                capabilities.addAll(ApiCapability.DATA_FILE_CAPABILITIES);
            }
            if (capabilitySetBuilder != null) {
                // The consumer runs last, so it can also remove the data file capabilities. It
                // runs again on every build.
                capabilitySetBuilder.accept(capabilities);
            }
            return capabilities;
        }
    }

    /**
     * Builds the route delegate of a 'normal' resource type. Without a config schema, the schema
     * only says that the config is an object.
     */
    public static class Builder<T> extends AbstractBuilder<T, Builder<T>> {
        private @Nullable JsonObject configSchema;

        protected Builder(JsonResourceCodec<T> codec) {
            super(codec);
        }

        /**
         * Sets the schema of the config JSON.
         */
        public Builder<T> configSchema(JsonObject configSchema) {
            // Copied, so later changes to the caller's object do not reach the schema.
            this.configSchema = configSchema.deepCopy();
            return this;
        }

        /**
         * Sets the schema of the config JSON, given as JSON text.
         *
         * @throws com.garvozo.ignition.common.gson.JsonParseException if the text is not a JSON object
         */
        public Builder<T> configSchema(String configSchemaJson) {
            this.configSchema = JsonParser.parseString(configSchemaJson).getAsJsonObject();
            return this;
        }

        /**
         * Sets the schema of the config JSON to the one read from the config class.
         *
         * @see SchemaUtil#fromType(Class)
         */
        public Builder<T> configSchema(Class<?> configClass) {
            this.configSchema = SchemaUtil.fromType(configClass);
            return this;
        }

        /**
         * Builds the schema of the config JSON, an object whose properties the consumer adds.
         */
        public Builder<T> configSchema(Consumer<SchemaUtil.Builder> schemaBuilder) {
            // The type is set before the consumer runs, which may still change it.
            SchemaUtil.Builder builder = SchemaUtil.builder().type(JsonType.OBJECT);
            schemaBuilder.accept(builder);
            this.configSchema = builder.build();
            return this;
        }

        public DefaultResourceRouteDelegate<T> build() {
            // The schema is fixed at build; getConfigSchema hands out copies of it.
            JsonObject schema = configSchema != null
                ? configSchema
                : SchemaUtil.builder().type(JsonType.OBJECT).build();
            return new DefaultResourceRouteDelegate<>(
                codec,
                () -> schema,
                openApiGroupName,
                openApiTagName,
                buildCapabilities(),
                fields,
                searchFields
            );
        }
    }

    /**
     * Builds the route delegate of an extension point resource type. Its config JSON has the
     * {@value ExtensionPoint#PROFILE_KEY} and the {@value ExtensionPoint#SETTINGS_KEY}; the profile
     * schema defaults to the one read from the codec's profile class, and the settings schema is that
     * of the extension point types registered when the schema is asked for.
     */
    public static class ExtensionPointBuilder<P extends ExtensionPointProfileConfig>
        extends AbstractBuilder<ExtensionPointConfig<P, ?>, ExtensionPointBuilder<P>> {

        private final ResourceType resourceType;
        private final ExtensionPointCollection<?> extensionPointCollection;
        private @Nullable JsonObject profileSchema;

        protected ExtensionPointBuilder(
            ResourceType resourceType,
            JsonResourceCodec<ExtensionPointConfig<P, ?>> codec,
            ExtensionPointCollection<?> extensionPointCollection
        ) {
            super(codec);
            this.resourceType = Objects.requireNonNull(resourceType, "resourceType cannot be null");
            this.extensionPointCollection = Objects.requireNonNull(extensionPointCollection,
                "extensionPointCollection cannot be null");
        }

        /**
         * Sets the schema of the config's profile.
         */
        public ExtensionPointBuilder<P> profileSchema(JsonObject profileSchema) {
            this.profileSchema = profileSchema.deepCopy();
            return this;
        }

        /**
         * Sets the schema of the config's profile to the one read from the profile class.
         *
         * @see SchemaUtil#fromType(Class)
         */
        public ExtensionPointBuilder<P> profileSchema(Class<?> profileClass) {
            this.profileSchema = SchemaUtil.fromType(profileClass);
            return this;
        }

        public DefaultResourceRouteDelegate<ExtensionPointConfig<P, ?>> build() {
            JsonObject profile = profileSchema;
            if (profile == null) {
                // Wrappers are looked through to reach a codec that knows the profile class; any
                // other codec gives a plain object schema.
                profile = unwrap(codec) instanceof ExtensionPointResourceCodec<?> epCodec
                    ? SchemaUtil.fromType(epCodec.getProfileType())
                    : SchemaUtil.builder().type(JsonType.OBJECT).build();
            }
            JsonObject finalProfile = profile;
            return new DefaultResourceRouteDelegate<>(
                codec,
                () -> buildConfigSchema(finalProfile),
                openApiGroupName,
                openApiTagName,
                buildCapabilities(),
                fields,
                searchFields
            );
        }

        private static JsonResourceCodec<?> unwrap(JsonResourceCodec<?> codec) {
            // Unwraps repeatedly, since codec() may have nested several wrappers.
            while (codec instanceof JsonResourceCodecWrapper<?> wrapper) {
                codec = wrapper.unwrap();
            }
            return codec;
        }

        /**
         * The profile, whose type is one of the registered extension point types, and the settings,
         * which match the settings schema of one of them.
         */
        private JsonObject buildConfigSchema(JsonObject profile) {
            List<? extends ExtensionPoint<?>> types = extensionPointCollection.getTypes();
            SchemaUtil.Builder profileBuilder = SchemaUtil.builder().copy(profile);
            // With no registered types, the profile schema stays as given and its type is left
            // unconstrained.
            if (!types.isEmpty()) {
                // Any schema the profile already gives its type member, such as a title, is kept.
                // The member is then forced to a string whose enum is the type ids, e.g. ["a",
                // "b"] for types a and b.
                profileBuilder.property("type", typeSchema -> typeSchema
                    .copy(profile.has("properties") && profile.getAsJsonObject("properties").has("type")
                        ? profile.getAsJsonObject("properties").getAsJsonObject("type")
                        : null)
                    .type(JsonType.STRING)
                    .enumeration(types.stream().map(ExtensionPoint::typeId).toArray()));
                profileBuilder.required();
            }
            JsonObject profileJson = profileBuilder.build();

            // Types without a settings schema add no alternative; each alternative is titled with
            // its type id.
            List<Consumer<SchemaUtil.Builder>> settingsSchemas = types.stream()
                .filter(type -> type.settingsSchema().isPresent())
                .<Consumer<SchemaUtil.Builder>>map(type -> settings -> settings
                    .copy(type.settingsSchema().orElseThrow())
                    .title(type.typeId()))
                .toList();

            return SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property(ExtensionPoint.PROFILE_KEY, p -> p.copy(profileJson))
                .required()
                .property(ExtensionPoint.SETTINGS_KEY, settings -> {
                    settings.description("The settings of the '%s' resource, as its extension point type in '%s.type' defines them."
                        .formatted(resourceType, ExtensionPoint.PROFILE_KEY));
                    // JSON Schema needs at least one schema in oneOf, so with none the settings
                    // are any object.
                    if (settingsSchemas.isEmpty()) {
                        settings.type(JsonType.OBJECT);
                    } else {
                        // Under oneOf the settings must match exactly one type's schema. Settings
                        // that two schemas both accept do not validate.
                        settings.oneOf(settingsSchemas);
                    }
                })
                .build();
        }
    }
}
