package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.actions.ResourceActionSet;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Provides {@link ResourceType}-specific behavior in addition to the
 * {@link ResourceCodec} functionality.
 */
public interface ResourceTypeMeta<R> {
    /**
     * Return the resource type. This serves as a "namespace" for the main resource
     * definitions.
     */
    @NonNull
    ResourceType getResourceType();

    /**
     * Return the name of the preferred resource collection for this resource type. All
     * newly created resources of this type will be created in this collection, unless
     * some other logic elects to put the resource elsewhere.
     *
     * <p>Defaults to the "core" collection.
     *
     * @return the name of the preferred resource collection for this resource type
     */
    @NonNull
    default String getPreferredCollection() {
        return "core";
    }

    /**
     * Returns the name of the category of this resource.
     *
     * @param locale the locale to use for localization
     * @return the name of the resource category
     */
    @NonNull
    String getResourceCategoryName(Locale locale);

    /**
     * Root path falls back to the type id, since a root has no last path component; a child path
     * uses its final component, so a child "a/b" displays as "b".
     */
    default String getResourceDisplayName(ResourceId id, Locale locale) {
        ResourcePath path = id.getResourcePath();

        if (path.getPath().isRoot()) {
            // use the type id
            return path.getResourceType().typeId();
        } else {
            // use the last path component
            return path.getPath().getLastPathComponent();
        }
    }

    /**
     * Optional path to the icon that represents this resource type.
     *
     * @param resource the resource to get an icon for
     * @return the path to the icon, or empty if there is no icon
     */
    default Optional<String> getIconPath(@Nullable ResourceId resource) {
        return Optional.empty();
    }

    /**
     * Indicates whether or not the resource this meta describes is intended to be a singleton.
     *
     * @return true if this resource type can only have one resource
     * @see ConfigurationManager#getSingletonResource(ResourceType)
     */
    default boolean isSingleton() {
        return false;
    }

    /**
     * Indicates whether this resource type is responsible for extending the behavior of the system.
     *
     * @return whether this resource type is an extension point
     */
    default boolean isExtensionPoint() {
        return false;
    }

    /**
     * Returns the resource path for an instance of this type with the provided name. The name
     * must be null for a singleton.
     *
     * @return a non-null {@link ResourcePath} for a resource of this instance with the provided name
     * @throws IllegalArgumentException if the provided name is invalid
     */
    @NonNull
    default ResourcePath getPath(@Nullable String name) {
        // A singleton always lives at the type's root path, so a name here is rejected rather than
        // ignored.
        if (isSingleton()) {
            if (name != null) {
                throw new IllegalArgumentException("Singleton resources cannot have a name");
            }
            return getResourceType().rootPath();
        }

        // Non-singletons need a name to form a child path; null is never mapped to the root.
        if (name == null) {
            throw new IllegalArgumentException("Name is required");
        }

        return getResourceType().childPath(name);
    }

    /**
     * Returns the associated {@link ExtensionPointCollection}, if this resource type has one.
     */
    default Optional<ExtensionPointCollection<?>> getExtensionPointCollection() {
        return Optional.empty();
    }

    /**
     * Defaults to the shared NONE delegate, which reports nothing.
     */
    default ResourceStatusDelegate getStatusDelegate() {
        return ResourceStatusDelegate.NONE;
    }

    /**
     * An empty result means no default resource is created when none exists.
     */
    default Optional<R> getDefaultConfig() {
        return Optional.empty();
    }

    /**
     * Responsible for converting the resource configuration between the decoded and encoded
     * formats.
     */
    ResourceCodec<R> getCodec();

    /**
     * Never null; defaults to the shared empty action set.
     */
    @NonNull
    default ResourceActionSet getResourceActionSet() {
        return ResourceActionSet.EMPTY;
    }

    /**
     * Returns the route delegate for this resource type, if any.
     *
     * @return an optional route delegate
     */
    default Optional<ResourceRouteDelegate<R>> getRouteDelegate() {
        return Optional.empty();
    }

    /**
     * Returns the script delegate for this resource type, if any.
     *
     * @return an optional {@link ResourceScriptDelegate} for the resource type
     */
    default Optional<ResourceScriptDelegate> getScriptDelegate() {
        return Optional.empty();
    }

    /**
     * Returns the {@link ResourceReferenceDelegate} for this resource.
     */
    default @NonNull ResourceReferenceDelegate<R> getReferenceDelegate() {
        return ResourceReferenceDelegate.none();
    }

    /**
     * Returns the entity delegate for resources of this type.
     */
    default @NonNull ResourceEntityDelegate getEntityDelegate() {
        return ResourceEntityDelegate.NONE;
    }

    /**
     * Returns the delegate for audit logging behavior.
     */
    default @NonNull ResourceAuditDelegate getAuditDelegate() {
        return ResourceAuditDelegate.DEFAULT;
    }

    /**
     * Builder for a plain resource type whose records are of the given class.
     */
    static <T> DefaultResourceTypeMeta.Builder<T> newBuilder(@NonNull Class<T> recordType) {
        return new DefaultResourceTypeMeta.Builder<>(recordType);
    }

    /**
     * Builder restricted to extension point profile configs.
     */
    static <T extends ExtensionPointProfileConfig>
    DefaultResourceTypeMeta.ExtensionPointBuilder<T> newExtensionPointBuilder(@NonNull Class<T> recordType) {
        return new DefaultResourceTypeMeta.ExtensionPointBuilder<>(recordType);
    }

    /**
     * Return whether this resource may be disabled on restore.
     * Defaults to true.
     */
    default boolean allowDisableOnRestore() {
        return true;
    }
}
