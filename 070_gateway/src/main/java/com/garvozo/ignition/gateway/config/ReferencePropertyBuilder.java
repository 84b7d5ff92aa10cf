/*
 * Builds a ReferenceProperty for one string field of a config. The value getter reads the
 * referenced name, the update function writes a new one, and the target type limits which resource
 * paths can match. Each setter overwrites any earlier value. build checks that the three required
 * parts are set, and the property it returns reads this builder's fields each time it is called,
 * so later changes to the builder also change that property.
 */
package com.garvozo.ignition.gateway.config;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.NonNull;

public class ReferencePropertyBuilder<C> {

    private final ResourceType sourceResourceType;
    private final String propertyName;

    private ResourceType targetResourceType;

    private Function<C, String> getValueFn;
    private BiFunction<C, String, C> updateConfig;
    /**
     * Matching ignores case unless caseSensitive(true) is called.
     */
    private boolean caseSensitiveMatch = false;

    public ReferencePropertyBuilder(@NonNull ResourceType sourceType, @NonNull String propertyName) {
        this.sourceResourceType = sourceType;
        this.propertyName = propertyName;
    }

    public ReferencePropertyBuilder<C> targetType(ResourceType targetResourceType) {
        this.targetResourceType = targetResourceType;
        return this;
    }

    public ReferencePropertyBuilder<C> value(Function<C, String> getValueFn) {
        this.getValueFn = getValueFn;
        return this;
    }

    public ReferencePropertyBuilder<C> onUpdate(BiFunction<C, String, C> updateConfig) {
        this.updateConfig = updateConfig;
        return this;
    }

    public ReferencePropertyBuilder<C> caseSensitive(boolean caseSensitiveMatch) {
        this.caseSensitiveMatch = caseSensitiveMatch;
        return this;
    }

    /**
     * Package-private, so only code in this package can finish a builder; a missing getter, target
     * type or update function throws NullPointerException here.
     */
    ReferenceProperty<C> build() {
        Preconditions.checkNotNull(getValueFn, "Value getter function must be set");
        Preconditions.checkNotNull(targetResourceType, "Target resource type must be set");
        Preconditions.checkNotNull(updateConfig, "Update function must be set");

        return new ReferenceProperty<>() {
            @Override
            public ResourceType getSourceType() {
                return sourceResourceType;
            }

            @Override
            public ResourceType getTargetType() {
                return targetResourceType;
            }

            @Override
            public Collection<ReferencePropertyValue> getReferenceValues(C config) {
                // Always exactly one value, which is empty when the getter returns null; the
                // getter runs again on each getReferenceValue call.
                return Collections.singletonList(new ReferencePropertyValue() {
                    @Override
                    public String getPropertyName() {
                        return propertyName;
                    }

                    @Override
                    public Optional<String> getReferenceValue() {
                        return Optional.ofNullable(getValueFn.apply(config));
                    }
                });
            }

            @Override
            public Optional<ReferenceUpdater<C>> findReference(C config, ResourcePath targetResource) {
                // A path of a different resource type never matches, whatever its name.
                if (targetResource.getResourceType().equals(targetResourceType)) {

                    String targetName = targetResource.getName();

                    // Example: for target name "Main" the default matcher accepts a config value
                    // "main"; after caseSensitive(true) it does not.
                    Predicate<String> valueMatcher =
                        caseSensitiveMatch ? targetName::equals : targetName::equalsIgnoreCase;

                    boolean match = getReferenceValues(config).stream()
                        .map(ReferencePropertyValue::getReferenceValue)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .anyMatch(valueMatcher);

                    if (match) {
                        // The updater carries the property name and the builder's update function,
                        // not the matched value, so applying it always rewrites this single
                        // property.
                        return Optional.of(
                            ReferenceUpdater.create(propertyName, updateConfig)
                        );
                    }
                }
                return Optional.empty();
            }
        };
    }

}
