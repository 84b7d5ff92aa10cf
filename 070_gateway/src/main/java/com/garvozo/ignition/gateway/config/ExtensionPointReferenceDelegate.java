/*
 * Extends the generic reference delegate so reference tracking covers both halves of an
 * ExtensionPointConfig: the profile and the type-specific settings. Profile-level properties are
 * registered through the Builder and wrapped so they read and rewrite config.profile().
 * Settings-level properties come from each extension point in the collection and are wrapped so
 * they act only on configs whose profile type equals that extension point's type id. Each wrapped
 * updater returns a new ExtensionPointConfig rather than changing the old one, keeping the
 * untouched half as it was.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class ExtensionPointReferenceDelegate<P extends ExtensionPointProfileConfig>
    extends DefaultResourceReferenceDelegate<ExtensionPointConfig<P, ?>> {
    private final ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection;

    public ExtensionPointReferenceDelegate(
        ResourceType resourceType,
        JsonResourceCodec<ExtensionPointConfig<P, ?>> codec,
        ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection,
        List<ReferenceProperty<ExtensionPointConfig<P, ?>>> refProps) {

        super(resourceType, codec, refProps);
        // A null collection fails here with NullPointerException instead of later, when
        // getReferenceProperties walks its types.
        this.extensionPointCollection = Objects.requireNonNull(extensionPointCollection, "ExtensionPointCollection cannot be null");
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Collection<ReferenceProperty<ExtensionPointConfig<P, ?>>> getReferenceProperties() {
        // The result is rebuilt on every call: the superclass properties come first, then, for
        // each extension point in collection order, that point's own properties wrapped in an
        // adapter.
        var profileProps = super.getReferenceProperties();
        // the adapter is built raw because each extension point's settings type is only known at runtime
        var extensionPointProps = extensionPointCollection.getTypes().stream()
            .flatMap(extensionPoint -> extensionPoint.getReferenceProperties().stream()
                .map(prop -> (ReferenceProperty<ExtensionPointConfig<P, ?>>) new ExtensionPointReferencePropertyAdapter(extensionPoint, prop)))
            .toList();
        return Stream.concat(profileProps.stream(), extensionPointProps.stream())
            .toList();
    }

    /**
     * Wraps a property defined on the profile type so it can be applied to the whole config;
     * values and lookups see only config.profile().
     */
    private record ProfileReferencePropertyAdapter<P extends ExtensionPointProfileConfig>(ReferenceProperty<P> property)
        implements ReferenceProperty<ExtensionPointConfig<P, ?>> {

        @Override
        public ResourceType getSourceType() {
            return property.getSourceType();
        }

        @Override
        public ResourceType getTargetType() {
            return property.getTargetType();
        }

        @Override
        public Collection<ReferencePropertyValue> getReferenceValues(ExtensionPointConfig<P, ?> config) {
            return property.getReferenceValues(config.profile());
        }

        @Override
        public Optional<ReferenceUpdater<ExtensionPointConfig<P, ?>>> findReference(
            ExtensionPointConfig<P, ?> config,
            ResourcePath targetResource) {

            // When the profile holds a reference to the target, the updater rewrites only the
            // profile and carries the settings over unchanged, turning absent settings back into
            // null for the constructor.
            return property.findReference(config.profile(), targetResource)
                .map(profileUpdater ->
                    ReferenceUpdater.<ExtensionPointConfig<P, ?>>create(
                        profileUpdater.propertyName(),
                        (oldConfig, newName) -> new ExtensionPointConfig<>(
                            profileUpdater.update(oldConfig.profile(), newName),
                            oldConfig.settings().orElse(null))));
        }
    }

    /**
     * Wraps a property declared by one extension point on its settings type S, reporting that
     * extension point's resource type as the source.
     */
    private record ExtensionPointReferencePropertyAdapter<P extends ExtensionPointProfileConfig, S>(
        ExtensionPoint<S> extensionPoint,
        ReferenceProperty<S> property) implements ReferenceProperty<ExtensionPointConfig<P, S>> {

        @Override
        public ResourceType getSourceType() {
            return extensionPoint.resourceType();
        }

        @Override
        public ResourceType getTargetType() {
            return property.getTargetType();
        }

        @Override
        public Collection<ReferencePropertyValue> getReferenceValues(ExtensionPointConfig<P, S> config) {
            // Configs of other types are skipped: with extension points "a" and "b", the adapter
            // for "b" returns no values for a config whose profile type is "a".
            if (extensionPoint.typeId().equals(config.profile().type())) {
                return config.settings()
                    .map(property::getReferenceValues)
                    .orElseGet(Collections::emptyList);
            }
            return Collections.emptyList();
        }

        @Override
        public Optional<ReferenceUpdater<ExtensionPointConfig<P, S>>> findReference(
            ExtensionPointConfig<P, S> config,
            ResourcePath targetResource) {

            if (extensionPoint.typeId().equals(config.profile().type())) {
                // Settings are read through getSettings, which casts them to the extension point's
                // settings class and yields empty when that class is unknown, so no updater is
                // found for an extension point without default settings. The returned updater
                // re-reads settings from the config it is given and throws
                // IllegalArgumentException if that config has none.
                return extensionPoint.getSettings(config)
                    .flatMap(settings -> property.findReference(settings, targetResource))
                    .map(settingsUpdater ->
                        ReferenceUpdater.create(settingsUpdater.propertyName(),
                            (oldConfig, newName) -> new ExtensionPointConfig<>(
                                oldConfig.profile(),
                                settingsUpdater.update(extensionPoint.getSettings(oldConfig)
                                    .orElseThrow(() -> new IllegalArgumentException("Settings not available")), newName))));
            } else {
                return Optional.empty();
            }
        }
    }

    /**
     * Collects profile-level reference properties before creating the delegate; settings-level
     * properties need no registration because the delegate reads them from the extension point
     * collection.
     */
    public static class Builder<P extends ExtensionPointProfileConfig> {
        private final ResourceType resourceType;
        private final JsonResourceCodec<ExtensionPointConfig<P, ?>> codec;
        private final ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection;
        private final List<ReferenceProperty<ExtensionPointConfig<P, ?>>> referenceProperties = new ArrayList<>();

        public Builder(
            ResourceType resourceType,
            JsonResourceCodec<ExtensionPointConfig<P, ?>> codec,
            ExtensionPointCollection<? extends ExtensionPoint<?>> extensionPointCollection) {

            this.resourceType = resourceType;
            this.codec = codec;
            this.extensionPointCollection = extensionPointCollection;
        }

        public ExtensionPointReferenceDelegate.Builder<P> referenceProperty(String propertyName, Consumer<ReferencePropertyBuilder<P>> build) {
            // The consumer configures a property builder bound to this builder's resource type and
            // the given property name; the built property is wrapped for the profile and appended,
            // so properties keep the order of these calls.
            ReferencePropertyBuilder<P> builder = new ReferencePropertyBuilder<>(resourceType, propertyName);
            build.accept(builder);
            ReferenceProperty<P> prop = builder.build();
            ReferenceProperty<ExtensionPointConfig<P, ?>> adaptedProp = new ProfileReferencePropertyAdapter<>(prop);
            referenceProperties.add(adaptedProp);
            return this;
        }

        public ResourceReferenceDelegate<ExtensionPointConfig<P, ?>> build() {
            return new ExtensionPointReferenceDelegate<>(resourceType, codec, extensionPointCollection, referenceProperties);
        }
    }
}
