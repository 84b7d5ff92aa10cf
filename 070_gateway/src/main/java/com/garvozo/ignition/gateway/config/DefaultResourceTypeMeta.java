package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.actions.ResourceActionSet;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Default 'stock' {@link ResourceTypeMeta} implementation that provides all the typical resource type
 * functionality.
 * <p>
 * Two builders are available:
 * <ul>
 *     <li>{@link Builder} creates a meta for 'normal' standalone resources</li>
 *     <li>{@link ExtensionPointBuilder} creates a meta for 'extension point' resources.</li>
 * </ul>
 */
public class DefaultResourceTypeMeta<R> implements ResourceTypeMeta<R> {

    protected final ResourceType resourceType;
    protected final LocalizedString categoryName;
    protected final LocalizedString description;
    protected final String preferredResourceCollection;
    protected final @Nullable BiFunction<ResourceId, Locale, String> displayNameFunction;
    protected final @Nullable Supplier<R> defaultConfigSupplier;
    protected final @Nullable Function<ResourceId, String> iconPath;
    protected final boolean singleton;
    protected final boolean extensionPoint;
    protected final ExtensionPointCollection<?> extensionPointCollection;

    protected final ResourceCodec<R> codec;
    protected final ResourceStatusDelegate statusDelegate;
    protected final ResourceActionSet resourceActionSet;
    protected final ResourceRouteDelegate<R> routeDelegate;
    protected final ResourceScriptDelegate scriptDelegate;
    protected final ResourceReferenceDelegate<R> referenceDelegate;
    protected final ResourceEntityDelegate entityDelegate;
    protected final ResourceAuditDelegate auditDelegate;
    protected final boolean allowDisableOnRestore;


    protected DefaultResourceTypeMeta(
        ResourceType resourceType,
        LocalizedString categoryName,
        @Nullable LocalizedString description,
        @Nullable String preferredResourceCollection,
        @Nullable BiFunction<ResourceId, Locale, String> displayNameFunction,
        @Nullable Supplier<R> defaultConfigSupplier,
        @Nullable Function<ResourceId, String> iconPath,
        boolean singleton,
        boolean allowDisableOnRestore,
        boolean extensionPoint,
        @Nullable ExtensionPointCollection<?> extensionPointCollection,

        ResourceCodec<R> codec,
        ResourceStatusDelegate statusDelegate,
        ResourceActionSet resourceActionSet,
        @Nullable ResourceRouteDelegate<R> routeDelegate,
        @Nullable ResourceScriptDelegate scriptDelegate,
        ResourceReferenceDelegate<R> referenceDelegate,
        ResourceEntityDelegate entityDelegate,
        ResourceAuditDelegate auditDelegate
    ) {
        this.resourceType = Objects.requireNonNull(resourceType, "resourceType cannot be null");
        this.categoryName = Objects.requireNonNull(categoryName, "categoryName cannot be null");
        // The description may be null. No getter is shown here, so this class does not expose it.
        this.description = description;
        // A null collection name falls back to "core", which matches the builders' default.
        this.preferredResourceCollection = StringUtils.defaultString(preferredResourceCollection, "core");
        this.displayNameFunction = displayNameFunction;
        this.defaultConfigSupplier = defaultConfigSupplier;
        this.iconPath = iconPath;
        this.singleton = singleton;
        this.allowDisableOnRestore = allowDisableOnRestore;
        this.extensionPoint = extensionPoint;
        this.extensionPointCollection = extensionPointCollection;

        this.codec = Objects.requireNonNull(codec, "codec cannot be null");
        // The action set is not null-checked here, although getResourceActionSet is marked
        // non-null. Both builders always pass the result of buildFinalActionSet.
        this.resourceActionSet = resourceActionSet;
        this.statusDelegate = Objects.requireNonNull(statusDelegate, "statusDelegate cannot be null");
        this.routeDelegate = routeDelegate;
        this.scriptDelegate = scriptDelegate;
        this.referenceDelegate = Objects.requireNonNull(referenceDelegate, "referenceDelegate cannot be null");
        this.entityDelegate = Objects.requireNonNull(entityDelegate, "entityDelegate cannot be null");
        // The audit delegate is not null-checked here. Both builders substitute
        // ResourceAuditDelegate.DEFAULT when none was given.
        this.auditDelegate = auditDelegate;
    }


    @Override
    public @NonNull ResourceType getResourceType() {
        return resourceType;
    }


    @Override
    public @NonNull String getResourceCategoryName(Locale locale) {
        return categoryName.toString(locale);
    }


    @Override
    public @NonNull String getPreferredCollection() {
        return preferredResourceCollection;
    }


    @Override
    public String getResourceDisplayName(ResourceId id, Locale locale) {
        // When no custom function is set, the interface's default display name is used.
        if (displayNameFunction != null) {
            return displayNameFunction.apply(id, locale);
        } else {
            return ResourceTypeMeta.super.getResourceDisplayName(id, locale);
        }
    }


    @Override
    public Optional<R> getDefaultConfig() {
        if (defaultConfigSupplier != null) {
            // The supplier may return null, which yields an empty Optional instead of an
            // exception. A new supplier call happens on every invocation.
            return Optional.ofNullable(defaultConfigSupplier.get());
        } else {
            return Optional.empty();
        }
    }


    @Override
    public Optional<String> getIconPath(@Nullable ResourceId resource) {
        // Empty when no icon function is set or when the function returns null for this resource.
        // The resource may be null, and the function receives it as-is.
        return Optional.ofNullable(iconPath)
            .flatMap(f -> Optional.ofNullable(f.apply(resource)));
    }


    @Override
    public @NonNull ResourceCodec<R> getCodec() {
        return codec;
    }


    @Override
    public @NonNull ResourceActionSet getResourceActionSet() {
        return resourceActionSet;
    }


    @Override
    public Optional<ResourceRouteDelegate<R>> getRouteDelegate() {
        return Optional.ofNullable(routeDelegate);
    }


    @Override
    public Optional<ResourceScriptDelegate> getScriptDelegate() {
        return Optional.ofNullable(scriptDelegate);
    }


    @Override
    public @NonNull ResourceReferenceDelegate<R> getReferenceDelegate() {
        return referenceDelegate;
    }


    @Override
    public @NonNull ResourceAuditDelegate getAuditDelegate() {
        return auditDelegate;
    }


    @Override
    public ResourceStatusDelegate getStatusDelegate() {
        return statusDelegate;
    }


    @Override
    public @NonNull ResourceEntityDelegate getEntityDelegate() {
        return entityDelegate;
    }


    @Override
    public boolean isSingleton() {
        return singleton;
    }


    @Override
    public boolean isExtensionPoint() {
        return extensionPoint;
    }


    @Override
    public Optional<ExtensionPointCollection<?>> getExtensionPointCollection() {
        return Optional.ofNullable(extensionPointCollection);
    }


    @Override
    public boolean allowDisableOnRestore() {
        return allowDisableOnRestore;
    }


    /**
     * Returns the given action set if present, otherwise builds one from {@link ResourceActionSet#DEFAULT},
     * customized by the optional builder consumer.
     */
    private static ResourceActionSet buildFinalActionSet(
        ResourceActionSet inputActionSet,
        Consumer<ResourceActionSet.Builder> actionSetBuilder
    ) {
        // A given action set is returned unchanged, and the consumer is ignored. The builders keep
        // both from being set together.
        if (inputActionSet != null) {
            return inputActionSet;
        } else {
            // Customization starts from a copy obtained through DEFAULT.toBuilder(), so the
            // consumer adjusts the default actions rather than starting empty.
            ResourceActionSet.Builder builder = ResourceActionSet.DEFAULT.toBuilder();
            if (actionSetBuilder != null) {
                actionSetBuilder.accept(builder);
            }
            return builder.build();
        }
    }


    public static class Builder<T> {

        private final Class<T> configClass;
        private ResourceType resourceType;
        private LocalizedString categoryName;
        private LocalizedString description;
        private String preferredResourceCollection = "core";
        private @Nullable BiFunction<ResourceId, Locale, String> displayNameFunction;
        private @Nullable Supplier<T> defaultConfigSupplier;
        private boolean singleton = false;
        private boolean allowDisableOnRestore = true;
        private @Nullable Function<ResourceId, String> iconPath;

        private ResourceCodec<T> codec;
        private Consumer<GsonBuilder> gsonCustomizer;
        private ResourceValidator<T> validator;

        private ResourceActionSet actionSet;
        private Consumer<ResourceActionSet.Builder> actionSetBuilder;

        private ResourceRouteDelegate<T> routeDelegate;
        private Consumer<DefaultResourceRouteDelegate.Builder<T>> routeDelegateBuilder;

        private ResourceScriptDelegate scriptDelegate;
        private Consumer<DefaultResourceScriptDelegate.Builder> scriptDelegateBuilder;

        private ResourceStatusDelegate statusDelegate;
        private Consumer<DefaultResourceStatusDelegate.Builder> statusDelegateBuilder;

        private ResourceReferenceDelegate<T> referenceDelegate;
        private Consumer<DefaultResourceReferenceDelegate.Builder<T>> referenceDelegateBuilder;

        private ResourceAuditDelegate auditDelegate;

        private ResourceEntityDelegate entityDelegate;
        private Consumer<DefaultResourceEntityDelegate.Builder> entityDelegateBuilder;


        public Builder(Class<T> configClass) {
            this.configClass = configClass;
        }


        /**
         * Sets the resource type to be built.
         */
        public Builder<T> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }


        /**
         * Specifies that the resource type is a singleton.
         */
        public Builder<T> singleton() {
            this.singleton = true;
            return this;
        }


        public Builder<T> allowRestoreDisable(boolean allowRestoreDisable) {
            this.allowDisableOnRestore = allowRestoreDisable;
            return this;
        }


        /**
         * Specifies a static icon path that every instance of this resource type shares.
         */
        public Builder<T> iconPath(String staticPath) {
            // Every resource of this type gets the same path, and the ResourceId argument is
            // ignored.
            iconPath = unused -> staticPath;
            return this;
        }


        /**
         * Specifies an {@code String} icon path specific to each resource instance.
         *
         * @param iconPath a function that accepts a ResourceId and returns the {@code String} icon path
         */
        public Builder<T> iconPath(Function<ResourceId, String> iconPath) {
            this.iconPath = iconPath;
            return this;
        }


        /**
         * Sets the resource category name.
         * <p>
         * This method stores the name as a raw String.  If this needs to be localized, use
         * {@link #categoryNameKey(String)}.
         *
         * @param categoryName the raw English category name
         */
        public Builder<T> categoryName(String categoryName) {
            this.categoryName = LocalizedString.createRaw(categoryName);
            return this;
        }


        /**
         * Sets the resource category name using a translation key.
         * <p>
         * Use {@link #categoryName(String)} for unlocalized text.
         *
         * @param categoryNameKey the category name translation key
         */
        public Builder<T> categoryNameKey(String categoryNameKey) {
            this.categoryName = new LocalizedString(categoryNameKey);
            return this;
        }


        /**
         * Sets the resource description.
         * <p>
         * This method stores the description as a raw String.  If this needs to be localized, use
         * {@link #descriptionKey(String)}.
         *
         * @param description the raw English resource description
         */
        public Builder<T> description(String description) {
            this.description = LocalizedString.createRaw(description);
            return this;
        }


        /**
         * Sets the resource description using a translation key.
         * <p>
         * Use {@link #description(String)} for unlocalized text.
         *
         * @param description the resource description translation key
         */
        public Builder<T> descriptionKey(String description) {
            this.description = new LocalizedString(description);
            return this;
        }


        /**
         * Sets the preferred resource collection name in which the resource will be placed.
         * <p>
         * If not set, the 'core' collection is used.
         *
         * @param preferredResourceCollection the resource collection name
         */
        public Builder<T> preferredResourceCollection(String preferredResourceCollection) {
            this.preferredResourceCollection = Objects.requireNonNull(preferredResourceCollection, "preferredResourceCollection cannot be null");
            return this;
        }


        /**
         * Sets a custom display name function to be used for this resource type, instead of the default.
         *
         * @param displayNameFunction a {@link BiFunction} to supply the resource display name,
         *     given its this type's ResourceId and the Locale
         */
        public Builder<T> displayNameFunction(BiFunction<ResourceId, Locale, String> displayNameFunction) {
            this.displayNameFunction = displayNameFunction;
            return this;
        }


        /**
         * For resources that have a default configuration, provides the default config instance.
         *
         * @param defaultConfig the default config instance
         */
        public Builder<T> defaultConfig(T defaultConfig) {
            // The same instance is returned on every getDefaultConfig call, so mutating it affects
            // later callers.
            this.defaultConfigSupplier = () -> defaultConfig;
            return this;
        }


        /**
         * For resources that have a default configuration, provides a function that returns the default config instance.
         *
         * @param defaultConfigSupplier a supplier that provides the default config instance
         */
        public Builder<T> defaultConfig(Supplier<T> defaultConfigSupplier) {
            this.defaultConfigSupplier = defaultConfigSupplier;
            return this;
        }


        /**
         * Configures the {@link ResourceCodec} that encodes and decodes {@code CONFIG.json} files for this
         * resource type.
         *
         * @param codec the codec to be used for en/decoding {@code CONFIG.json} files
         */
        public Builder<T> withCodec(ResourceCodec<T> codec) {
            // A codec replaces the default Gson codec, so a customizer or validator set earlier
            // would be silently lost. Both are rejected instead.
            if (gsonCustomizer != null) {
                throw new IllegalStateException("gsonCustomizer already set");
            }
            if (validator != null) {
                throw new IllegalStateException("validator already set");
            }
            this.codec = codec;
            return this;
        }


        /**
         * Customizes the Gson instance used by the default codec to encode/decode this resource's
         * {@code CONFIG.json} file to POJOs and back.
         * <p>
         * This is an alternative to {@link #withCodec(ResourceCodec)}; the default codec is built for the
         * configuration POJO type using the customized Gson instance.
         *
         * @param gsonCustomizer the gsonCustomizer to be used for en/decoding {@code CONFIG.json} files
         */
        public Builder<T> buildGson(Consumer<GsonBuilder> gsonCustomizer) {
            if (codec != null) {
                throw new IllegalStateException("codec already set");
            }
            this.gsonCustomizer = gsonCustomizer;
            return this;
        }


        /**
         * Configures a validator for the default codec of this resource type.
         *
         * @param validator the validator
         */
        public Builder<T> withValidator(ResourceValidator<T> validator) {
            if (codec != null) {
                throw new IllegalStateException("codec already set");
            }
            this.validator = validator;
            return this;
        }


        /**
         * @see #withValidator(ResourceValidator)
         */
        public Builder<T> buildValidator(BiConsumer<T, ValidationErrors.Builder> validator) {
            // Adapts a BiConsumer to a ResourceValidator. buildIfNotEmpty is used so that a pass
            // with no errors reports none.
            return withValidator(profile -> {
                ValidationErrors.Builder builder = ValidationErrors.newBuilder();
                validator.accept(profile, builder);
                return builder.buildIfNotEmpty();
            });
        }


        /**
         * Specifies the Action set that defines the high-level CRUD operations.
         * <p>
         * Either {@link #withActionSet(ResourceActionSet)} or {@link #buildActionSet(Consumer)} can be used,
         * but not both.
         * <p>
         * By default, if no actions are specified, then {@link ResourceActionSet#DEFAULT} is used.
         *
         * @param actionMap the actions to use
         */
        public Builder<T> withActionSet(ResourceActionSet actionMap) {
            // A null action set is rejected outright. Omitting the call is how to get DEFAULT.
            if (actionMap == null) {
                throw new IllegalArgumentException("actionSet cannot be null");
            }
            if (actionSetBuilder != null) {
                throw new IllegalStateException("actionSetBuilder already set");
            }
            this.actionSet = actionMap;
            return this;
        }


        /**
         * Provides a builder to create the Action set that defines the high-level CRUD operations.
         * <p>
         * Either {@link #withActionSet(ResourceActionSet)} or {@link #buildActionSet(Consumer)} can be used,
         * but not both.
         * <p>
         * The builder starts from {@link ResourceActionSet#DEFAULT}.
         *
         * @param actionSetBuilder a consumer that configures the action set builder
         */
        public Builder<T> buildActionSet(Consumer<ResourceActionSet.Builder> actionSetBuilder) {
            if (actionSetBuilder == null) {
                throw new IllegalArgumentException("actionSetBuilder cannot be null");
            }
            if (this.actionSet != null) {
                throw new IllegalStateException("actionSet already set");
            }
            this.actionSetBuilder = actionSetBuilder;
            return this;
        }


        /**
         * Specifies the main Route delegate to be used, which defines how it is decoded from / encoded to HTTP
         * requests / responses for the Gateway.
         * <p>
         * {@code NOTE: Either 'withRouteDelegate()' or 'buildRouteDelegate()' can be used, but not both. }
         */
        public Builder<T> withRouteDelegate(ResourceRouteDelegate<T> routeDelegate) {
            if (routeDelegateBuilder != null) {
                throw new IllegalStateException("routeDelegateBuilder already set");
            }
            this.routeDelegate = routeDelegate;
            return this;
        }


        /**
         * Provides a Builder to create the {@link DefaultResourceRouteDelegate} to use for this resource.
         * <p>
         * {@code NOTE: Either 'withRouteDelegate()' or 'buildRouteDelegate()' can be used, but not both. }
         * <p>
         * Requires the codec to be a {@link JsonResourceCodec}.
         */
        public Builder<T> buildRouteDelegate(Consumer<DefaultResourceRouteDelegate.Builder<T>> builderConsumer) {
            if (routeDelegate != null) {
                throw new IllegalStateException("routeDelegate already set");
            }
            this.routeDelegateBuilder = builderConsumer;
            return this;
        }


        /**
         * Specifies the main Script delegate to be used, which defines which resource fields can be accessed by scripts.
         * <p>
         * {@code NOTE: Either 'withScriptDelegate()' or 'buildScriptDelegate()' can be used, but not both. }
         * <p>
         * If not explicitly set, this will create a {@link DefaultResourceScriptDelegate} instance using sane
         * defaults.
         */
        public Builder<T> withScriptDelegate(ResourceScriptDelegate scriptDelegate) {
            if (scriptDelegateBuilder != null) {
                throw new IllegalStateException("scriptDelegateBuilder already set");
            }
            this.scriptDelegate = scriptDelegate;
            return this;
        }


        /**
         * Provides a Builder to create the {@link DefaultResourceScriptDelegate} to use for this resource.
         * <p>
         * {@code NOTE: Either 'withScriptDelegate()' or 'buildScriptDelegate()' can be used, but not both. }
         * <p>
         * If not explicitly set, this will create a {@link DefaultResourceScriptDelegate} instance using sane
         * defaults.
         */
        public Builder<T> buildScriptDelegate(Consumer<DefaultResourceScriptDelegate.Builder> builderConsumer) {
            if (scriptDelegate != null) {
                throw new IllegalStateException("scriptDelegate already set");
            }
            this.scriptDelegateBuilder = builderConsumer;
            return this;
        }


        /**
         * Specifies the main Status delegate to be used, which defines which resource status can be fetched.
         * <p>
         * {@code NOTE: Either 'withStatusDelegate()' or 'buildStatusDelegate()' can be used, but not both. }
         * <p>
         * If neither this method or {@link #buildStatusDelegate(Consumer)} are called, then
         * {@link ResourceStatusDelegate#NONE} is used.
         */
        public Builder<T> withStatusDelegate(ResourceStatusDelegate statusDelegate) {
            if (statusDelegateBuilder != null) {
                throw new IllegalStateException("statusDelegateBuilder already set");
            }
            this.statusDelegate = statusDelegate;
            return this;
        }


        /**
         * Provides a Builder to create the {@link DefaultResourceStatusDelegate} to use for this resource.
         * <p>
         * {@code NOTE: Either 'withStatusDelegate()' or 'buildStatusDelegate()' can be used, but not both. }
         *
         * @implNote The lambda set into the builder is simply stored, and not executed until {@link #build}
         */
        public Builder<T> buildStatusDelegate(Consumer<DefaultResourceStatusDelegate.Builder> builderConsumer) {
            // Only one of an explicit delegate and a builder consumer may be set. Calling
            // withStatusDelegate after this is also rejected.
            if (statusDelegate != null) {
                throw new IllegalStateException("statusDelegate already set");
            }
            this.statusDelegateBuilder = builderConsumer;

            return this;
        }


        /**
         * Specifies the main ReferenceDelegate to be used, which facilitates Backup/Restore capabilities.
         * <p>
         * {@code NOTE: Either 'withReferenceDelegate()' or 'buildReferenceDelegate()' can be used, but not both. }
         * <p>
         * If not explicitly set and {@link #buildReferenceDelegate} is not used, then this defaults to
         * {@link ResourceReferenceDelegate#none()}.
         */
        public Builder<T> withReferenceDelegate(ResourceReferenceDelegate<T> referenceDelegate) {
            if (referenceDelegateBuilder != null) {
                throw new IllegalStateException("referenceDelegateBuilder already set");
            }
            this.referenceDelegate = referenceDelegate;
            return this;
        }


        /**
         * Provides a Builder to create the {@link DefaultResourceReferenceDelegate} to use for this resource.
         * <p>
         * {@code NOTE: Either 'withReferenceDelegate()' or 'buildReferenceDelegate()' can be used, but not both. }
         * <p>
         * Requires the codec to be a {@link JsonResourceCodec}.
         */
        public Builder<T> buildReferenceDelegate(Consumer<DefaultResourceReferenceDelegate.Builder<T>> builderConsumer) {
            if (referenceDelegate != null) {
                throw new IllegalStateException("referenceDelegate already set");
            }
            this.referenceDelegateBuilder = builderConsumer;
            return this;
        }


        /**
         * Specifies the main AuditDelegate implementation to be used, which provides metadata about audit records
         * related to this resource type.
         * <p>
         * <b>Note:</b> If not set, {@link ResourceAuditDelegate#DEFAULT} is used
         *
         * @param auditDelegate the audit record delegate
         */
        public Builder<T> withAuditDelegate(ResourceAuditDelegate auditDelegate) {
            this.auditDelegate = auditDelegate;
            return this;
        }


        /**
         * Specifies the main {@link ResourceEntityDelegate} implementation to be used.
         * <p>
         * <b>Note:</b> Default behavior is used if no explicit implementation is set.
         */
        public Builder<T> withEntityDelegate(ResourceEntityDelegate entityDelegate) {
            this.entityDelegate = entityDelegate;
            return this;
        }


        /**
         * Provides a Builder to create the {@link DefaultResourceEntityDelegate} to use for this resource.
         * <p>
         * If set, this takes precedence over {@link #withEntityDelegate(ResourceEntityDelegate)}.
         *
         * @param builderConsumer the consumer to set options on the entity delegate builder
         */
        public Builder<T> buildEntityDelegate(Consumer<DefaultResourceEntityDelegate.Builder> builderConsumer) {
            // No mutual-exclusion check exists here, and build() gives this consumer precedence
            // over withEntityDelegate.
            this.entityDelegateBuilder = builderConsumer;
            return this;
        }


        /**
         * Constructs the DefaultResourceTypeMeta once all the necesary properties have been set.
         *
         * @return a ResourceTypeMeta that can be provided to the Gateway for defining a new resource type
         */
        public ResourceTypeMeta<T> build() {
            // configClass is only set by the constructor, so this fails if the builder was created
            // with null. resourceType and categoryName have no defaults and must be set before
            // build().
            Objects.requireNonNull(configClass, "configClass must be set");
            Objects.requireNonNull(resourceType, "resourceType must be set");
            Objects.requireNonNull(categoryName, "categoryName must be set");

            ResourceCodec<T> codec = this.codec;
            // The default codec is built only when none was set. The setters enforce that
            // withCodec is not combined with buildGson or with a validator, so gsonCustomizer and
            // validator are only ever used here. Either may be null.
            if (codec == null) {
                codec = new GsonResourceCodec<>(configClass,
                    JsonResourceCodec.buildGson(gsonCustomizer),
                    validator);
            }

            // An explicit action set wins. Otherwise DEFAULT is used, customized by the consumer
            // if one was given.
            ResourceActionSet actionSet = buildFinalActionSet(this.actionSet, this.actionSetBuilder);

            ResourceRouteDelegate<T> routeDelegate = this.routeDelegate;
            // An explicit route delegate wins. If neither a delegate nor a consumer was set,
            // routeDelegate stays null and getRouteDelegate returns an empty Optional.
            if (routeDelegate == null && routeDelegateBuilder != null) {
                // The default route delegate builder needs a JsonResourceCodec. A custom codec
                // from withCodec that is not JSON-based causes this exception, but only when
                // buildRouteDelegate was used.
                if (!(codec instanceof JsonResourceCodec)) {
                    throw new IllegalStateException("cannot build route delegate without JsonResourceCodec");
                }
                JsonResourceCodec<T> jsonCodec = (JsonResourceCodec<T>) codec;
                var builder = DefaultResourceRouteDelegate.newBuilder(jsonCodec);

                this.routeDelegateBuilder.accept(builder);

                routeDelegate = builder.build();
            }

            ResourceScriptDelegate scriptDelegate = this.scriptDelegate;
            // A script delegate is always produced. If none was set explicitly, a
            // DefaultResourceScriptDelegate is built, and the optional consumer may customize it
            // first. The meta never holds a null script delegate from this builder.
            if (scriptDelegate == null) {
                var builder = DefaultResourceScriptDelegate.newBuilder();
                if (scriptDelegateBuilder != null) {
                    scriptDelegateBuilder.accept(builder);
                }
                scriptDelegate = builder.build();
            }

            // Defaults to ResourceStatusDelegate.NONE, so the constructor's non-null check on
            // statusDelegate always passes for built metas.
            ResourceStatusDelegate statusDelegate = ResourceStatusDelegate.NONE;
            if (this.statusDelegate != null) {
                statusDelegate = this.statusDelegate;
            } else if (statusDelegateBuilder != null) {
                var builder = new DefaultResourceStatusDelegate.Builder();
                statusDelegateBuilder.accept(builder);
                statusDelegate = builder.build();
            }
            
            // With neither an explicit delegate nor a builder consumer, backup and restore use
            // ResourceReferenceDelegate.none().
            ResourceReferenceDelegate<T> referenceDelegate = ResourceReferenceDelegate.none();
            if (this.referenceDelegate != null) {
                referenceDelegate = this.referenceDelegate;
            } else if (referenceDelegateBuilder != null) {
                // Only reached when buildReferenceDelegate was called without
                // withReferenceDelegate. The default reference builder needs the JSON codec and
                // the resource type.
                if (!(codec instanceof JsonResourceCodec)) {
                    throw new IllegalStateException("cannot build reference delegate without JsonResourceCodec");
                }
                JsonResourceCodec<T> jsonCodec = (JsonResourceCodec<T>) codec;
                DefaultResourceReferenceDelegate.Builder<T> builder = new DefaultResourceReferenceDelegate.Builder<>(resourceType, jsonCodec);
                referenceDelegateBuilder.accept(builder);
                referenceDelegate = builder.build();
            }

            ResourceAuditDelegate auditDelegate = ResourceAuditDelegate.DEFAULT;
            if (this.auditDelegate != null) {
                auditDelegate = this.auditDelegate;
            }

            ResourceEntityDelegate entityDelegate = this.entityDelegate;
            Consumer<DefaultResourceEntityDelegate.Builder> entityDelegateBuilder = this.entityDelegateBuilder;
            // Precedence matches the buildEntityDelegate javadoc. With no delegate and no
            // consumer, the default is used. A consumer always replaces an explicit delegate. An
            // explicit delegate alone passes through unchanged.
            if (entityDelegate == null && entityDelegateBuilder == null) {
                entityDelegate = new DefaultResourceEntityDelegate();
            } else if (this.entityDelegateBuilder != null) {
                var builder = new DefaultResourceEntityDelegate.Builder();
                this.entityDelegateBuilder.accept(builder);
                entityDelegate = builder.build();
            }

            return new DefaultResourceTypeMeta<>(
                resourceType, categoryName, description,
                preferredResourceCollection,
                displayNameFunction,
                defaultConfigSupplier, iconPath,
                singleton, allowDisableOnRestore,
                false, null,
                codec,
                statusDelegate,
                actionSet,
                routeDelegate,
                scriptDelegate,
                referenceDelegate,
                entityDelegate,
                auditDelegate
            );
        }
    }


    public static class ExtensionPointBuilder<P extends ExtensionPointProfileConfig> {
        private final Class<P> profileType;

        private ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection;
        private ResourceType resourceType;
        private LocalizedString categoryName;
        private LocalizedString description;
        private String preferredResourceCollection = "core";
        private @Nullable BiFunction<ResourceId, Locale, String> displayNameFunction;
        private @Nullable Function<ResourceId, String> iconPath;
        private boolean allowDisableOnRestore = true;

        private ResourceCodec<ExtensionPointConfig<P, ?>> codec;
        private Consumer<GsonBuilder> gsonCustomizer;
        private ResourceValidator<P> profileValidator;

        private ResourceActionSet actionSet;
        private Consumer<ResourceActionSet.Builder> actionSetBuilder;

        private ResourceRouteDelegate<ExtensionPointConfig<P, ?>> routeDelegate;
        private Consumer<DefaultResourceRouteDelegate.ExtensionPointBuilder<P>> routeDelegateBuilder;

        private ResourceScriptDelegate scriptDelegate;
        private Consumer<DefaultResourceScriptDelegate.Builder> scriptDelegateBuilder;

        private ResourceStatusDelegate statusDelegate;
        private Consumer<DefaultResourceStatusDelegate.Builder> statusDelegateBuilder;

        private ResourceReferenceDelegate<ExtensionPointConfig<P, ?>> referenceDelegate;
        private Consumer<ExtensionPointReferenceDelegate.Builder<P>> referenceDelegateBuilder;

        private ResourceAuditDelegate auditDelegate;

        private @Nullable P defaultProfile;
        private ResourceEntityDelegate entityDelegate;
        private Consumer<DefaultResourceEntityDelegate.Builder> entityDelegateBuilder;


        public ExtensionPointBuilder(Class<P> profileType) {
            this.profileType = profileType;
        }


        public ExtensionPointBuilder<P> resourceType(ResourceType resourceType) {
            this.resourceType = resourceType;
            return this;
        }


        public ExtensionPointBuilder<P> extensionPointCollection(ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection) {
            this.extensionPointCollection = extensionPointCollection;
            return this;
        }


        public ExtensionPointBuilder<P> categoryName(String categoryName) {
            this.categoryName = LocalizedString.createRaw(categoryName);
            return this;
        }


        public ExtensionPointBuilder<P> categoryNameKey(String categoryNameKey) {
            this.categoryName = new LocalizedString(categoryNameKey);
            return this;
        }


        public ExtensionPointBuilder<P> description(String description) {
            this.description = LocalizedString.createRaw(description);
            return this;
        }


        public ExtensionPointBuilder<P> descriptionKey(String description) {
            this.description = new LocalizedString(description);
            return this;
        }


        public ExtensionPointBuilder<P> preferredResourceCollection(String preferredResourceCollection) {
            this.preferredResourceCollection = Objects.requireNonNull(preferredResourceCollection, "preferredResourceCollection cannot be null");
            return this;
        }


        public ExtensionPointBuilder<P> displayNameFunction(BiFunction<ResourceId, Locale, String> displayNameFunction) {
            this.displayNameFunction = displayNameFunction;
            return this;
        }


        public ExtensionPointBuilder<P> iconPath(String staticPath) {
            this.iconPath = unused -> staticPath;
            return this;
        }


        public ExtensionPointBuilder<P> iconPath(Function<ResourceId, String> iconPath) {
            this.iconPath = iconPath;
            return this;
        }


        public ExtensionPointBuilder<P> allowDisableOnRestore(boolean allowDisable) {
            this.allowDisableOnRestore = allowDisable;
            return this;
        }


        /**
         * Configures the {@link ResourceCodec} that encodes and decodes {@code CONFIG.json} files for this
         * resource type.
         *
         * @param codec the codec to be used for en/decoding {@code CONFIG.json} files
         */
        public ExtensionPointBuilder<P> withCodec(ResourceCodec<ExtensionPointConfig<P, ?>> codec) {
            // No mutual-exclusion checks exist here, unlike Builder.withCodec. build() uses this
            // codec and ignores any Gson customizer or profile validator.
            this.codec = codec;
            return this;
        }


        public ExtensionPointBuilder<P> buildGson(Consumer<GsonBuilder> gsonCustomizer) {
            if (codec != null) {
                throw new IllegalStateException("codec already set");
            }
            this.gsonCustomizer = gsonCustomizer;
            return this;
        }


        public ExtensionPointBuilder<P> withProfileValidator(ResourceValidator<P> profileValidator) {
            if (codec != null) {
                throw new IllegalStateException("codec already set");
            }
            this.profileValidator = profileValidator;
            return this;
        }


        public ExtensionPointBuilder<P> buildProfileValidator(BiConsumer<P, ValidationErrors.Builder> validator) {
            return withProfileValidator(profile -> {
                ValidationErrors.Builder builder = ValidationErrors.newBuilder();
                validator.accept(profile, builder);
                return builder.buildIfNotEmpty();
            });
        }


        /**
         * Specifies the Action set that defines the high-level CRUD operations.
         * <p>
         * Either {@link #withActionSet(ResourceActionSet)} or {@link #buildActionSet(Consumer)} can be used,
         * but not both.
         * <p>
         * By default, if no actions are specified, then {@link ResourceActionSet#DEFAULT} is used.
         *
         * @param actionMap the actions to use
         */
        public ExtensionPointBuilder<P> withActionSet(ResourceActionSet actionMap) {
            if (actionMap == null) {
                throw new IllegalArgumentException("actionSet cannot be null");
            }
            if (actionSetBuilder != null) {
                throw new IllegalStateException("actionSetBuilder already set");
            }
            this.actionSet = actionMap;
            return this;
        }


        /**
         * Provides a builder to create the Action set that defines the high-level CRUD operations.
         * <p>
         * Either {@link #withActionSet(ResourceActionSet)} or {@link #buildActionSet(Consumer)} can be used,
         * but not both.
         * <p>
         * The builder starts from {@link ResourceActionSet#DEFAULT}.
         *
         * @param actionSetBuilder a consumer that configures the action set builder
         */
        public ExtensionPointBuilder<P> buildActionSet(Consumer<ResourceActionSet.Builder> actionSetBuilder) {
            if (actionSetBuilder == null) {
                throw new IllegalArgumentException("actionSetBuilder cannot be null");
            }
            if (this.actionSet != null) {
                throw new IllegalStateException("actionSet already set");
            }
            this.actionSetBuilder = actionSetBuilder;
            return this;
        }


        public ExtensionPointBuilder<P> withRouteDelegate(ResourceRouteDelegate<ExtensionPointConfig<P, ?>> routeDelegate) {
            this.routeDelegate = routeDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> buildRouteDelegate(Consumer<DefaultResourceRouteDelegate.ExtensionPointBuilder<P>> builderConsumer) {
            this.routeDelegateBuilder = builderConsumer;
            return this;
        }


        public ExtensionPointBuilder<P> withScriptDelegate(ResourceScriptDelegate scriptDelegate) {
            if (scriptDelegateBuilder != null) {
                throw new IllegalStateException("scriptDelegateBuilder already set");
            }
            this.scriptDelegate = scriptDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> buildScriptDelegate(Consumer<DefaultResourceScriptDelegate.Builder> builderConsumer) {
            if (scriptDelegate != null) {
                throw new IllegalStateException("scriptDelegate already set");
            }
            this.scriptDelegateBuilder = builderConsumer;
            return this;
        }


        public ExtensionPointBuilder<P> withStatusDelegate(ResourceStatusDelegate statusDelegate) {
            this.statusDelegate = statusDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> buildStatusDelegate(Consumer<DefaultResourceStatusDelegate.Builder> builderConsumer) {
            this.statusDelegateBuilder = builderConsumer;
            return this;
        }


        public ExtensionPointBuilder<P> withEntityDelegate(ResourceEntityDelegate entityDelegate) {
            this.entityDelegate = entityDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> buildEntityDelegate(Consumer<DefaultResourceEntityDelegate.Builder> consumer) {
            this.entityDelegateBuilder = consumer;
            return this;
        }


        public ExtensionPointBuilder<P> withReferenceDelegate(ResourceReferenceDelegate<ExtensionPointConfig<P, ?>> referenceDelegate) {
            this.referenceDelegate = referenceDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> buildReferenceDelegate(Consumer<ExtensionPointReferenceDelegate.Builder<P>> builderConsumer) {
            if (referenceDelegate != null) {
                throw new IllegalStateException("referenceDelegate already set");
            }
            this.referenceDelegateBuilder = builderConsumer;
            return this;
        }


        public ExtensionPointBuilder<P> withAuditDelegate(ResourceAuditDelegate auditDelegate) {
            this.auditDelegate = auditDelegate;
            return this;
        }


        public ExtensionPointBuilder<P> withDefaultProfile(P defaultProfile) {
            this.defaultProfile = defaultProfile;
            return this;
        }


        public ResourceTypeMeta<ExtensionPointConfig<P, ?>> build() {
            Objects.requireNonNull(profileType, "profileType must be set");
            Objects.requireNonNull(resourceType, "resourceType must be set");
            Objects.requireNonNull(categoryName, "categoryName must be set");
            // Extension points also need a collection. It feeds the default codec, the route and
            // reference delegates, and getExtensionPointCollection.
            Objects.requireNonNull(extensionPointCollection, "extensionPointCollection must be set");


            ResourceCodec<ExtensionPointConfig<P, ?>> codec = this.codec;
            if (codec == null) {
                // Unlike Builder.withCodec, withCodec here does not reject an earlier buildGson or
                // profile validator. If a codec is set, those earlier settings are silently
                // ignored.
                codec = new ExtensionPointResourceCodec<>(profileType,
                    extensionPointCollection,
                    JsonResourceCodec.buildGson(gsonCustomizer), profileValidator);
            }
            ResourceActionSet actionSet = buildFinalActionSet(this.actionSet, this.actionSetBuilder);

            ResourceRouteDelegate<ExtensionPointConfig<P, ?>> routeDelegate = this.routeDelegate;
            // As in Builder, an explicit route delegate wins over a consumer, and a missing
            // consumer leaves the route delegate empty. The setters here do not reject setting
            // both.
            if (routeDelegate == null && this.routeDelegateBuilder != null) {
                if (!(codec instanceof JsonResourceCodec)) {
                    throw new IllegalStateException("cannot build route delegate without JsonResourceCodec");
                }
                @SuppressWarnings("unchecked")
                JsonResourceCodec<ExtensionPointConfig<P, ?>> jsonCodec = (JsonResourceCodec<ExtensionPointConfig<P, ?>>) codec;
                // The extension point route builder also receives the resource type and the
                // collection, which the plain Builder's route builder does not.
                DefaultResourceRouteDelegate.ExtensionPointBuilder<P> builder = DefaultResourceRouteDelegate.newExtensionPointBuilder(resourceType, jsonCodec, extensionPointCollection);

                this.routeDelegateBuilder.accept(builder);

                routeDelegate = builder.build();
            }
            ResourceScriptDelegate scriptDelegate = this.scriptDelegate;
            if (scriptDelegate == null) {
                var builder = DefaultResourceScriptDelegate.newBuilder();
                if (scriptDelegateBuilder != null) {
                    scriptDelegateBuilder.accept(builder);
                }
                scriptDelegate = builder.build();
            }

            ResourceStatusDelegate statusDelegate = ResourceStatusDelegate.NONE;
            // An explicit status delegate wins over a builder consumer. The setters here do not
            // reject setting both, so a consumer given after withStatusDelegate is ignored.
            if (this.statusDelegate != null) {
                statusDelegate = this.statusDelegate;
            } else if (statusDelegateBuilder != null) {
                var builder = new DefaultResourceStatusDelegate.Builder();
                statusDelegateBuilder.accept(builder);
                statusDelegate = builder.build();
            }

            ResourceEntityDelegate entityDelegate = this.entityDelegate;
            Consumer<DefaultResourceEntityDelegate.Builder> entityDelegateBuilder = this.entityDelegateBuilder;
            // If neither a delegate nor a builder consumer was given, a plain
            // DefaultResourceEntityDelegate is used. If a consumer was given, it wins over any
            // delegate set with withEntityDelegate, because the else-if checks only the consumer.
            if (entityDelegate == null && entityDelegateBuilder == null) {
                entityDelegate = new DefaultResourceEntityDelegate();
            } else if (this.entityDelegateBuilder != null) {
                var builder = new DefaultResourceEntityDelegate.Builder();
                this.entityDelegateBuilder.accept(builder);
                entityDelegate = builder.build();
            }

            // Unlike Builder, which falls back to ResourceReferenceDelegate.none(), an extension
            // point always gets an ExtensionPointReferenceDelegate unless one is given explicitly.
            // So a custom codec that is not a JsonResourceCodec fails here even when no reference
            // delegate was requested.
            ResourceReferenceDelegate<ExtensionPointConfig<P, ?>> referenceDelegate;
            if (this.referenceDelegate != null) {
                referenceDelegate = this.referenceDelegate;
            } else {
                // This check runs whenever no explicit reference delegate was set, not only when
                // buildReferenceDelegate was called. Pair a non-JSON codec passed to withCodec
                // with withReferenceDelegate, or build() throws.
                if (!(codec instanceof JsonResourceCodec)) {
                    throw new IllegalStateException("cannot build reference delegate without JsonResourceCodec");
                }
                @SuppressWarnings("unchecked")
                JsonResourceCodec<ExtensionPointConfig<P, ?>> jsonCodec = (JsonResourceCodec<ExtensionPointConfig<P, ?>>) codec;
                ExtensionPointReferenceDelegate.Builder<P> builder = new ExtensionPointReferenceDelegate.Builder<>(resourceType, jsonCodec, extensionPointCollection);

                // The consumer is optional here because the builder is created anyway. Without a
                // consumer, the reference delegate uses the builder's own defaults for this
                // resource type, codec and collection.
                if (referenceDelegateBuilder != null) {
                    referenceDelegateBuilder.accept(builder);
                }
                referenceDelegate = builder.build();
            }

            ResourceAuditDelegate auditDelegate = ResourceAuditDelegate.DEFAULT;
            if (this.auditDelegate != null) {
                auditDelegate = this.auditDelegate;
            }

            // The default config supplier is always non-null for extension points, even when no
            // default profile was set.
            return new DefaultResourceTypeMeta<>(
                resourceType, categoryName, description,
                preferredResourceCollection,
                displayNameFunction,
                () -> defaultProfile != null ? new ExtensionPointConfig<>(defaultProfile, null) : null,
                iconPath,
                false, allowDisableOnRestore,
                true, extensionPointCollection,
                codec,
                statusDelegate,
                actionSet,
                routeDelegate,
                scriptDelegate,
                referenceDelegate,
                entityDelegate,
                auditDelegate
            );
        }

    }

}
