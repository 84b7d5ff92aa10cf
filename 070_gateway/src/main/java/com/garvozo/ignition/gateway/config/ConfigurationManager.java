package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.migration.MigrationStrategyRegistry;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Access point for the gateway configuration collection, with singleton and named lookups and a
 * namespace ordering for display.
 */
public interface ConfigurationManager extends ResourceCollectionManager {

    /**
     * These constants are the case labels in COLLECTION_COMPARATOR. A namespace string that
     * matches none of them falls into the default rank.
     */
    String SYSTEM = "system";
    String EXTERNAL = "external";
    String CORE = "core";
    String LOCAL = "local";

    enum StartupState {

        /**
         * Everything is normal, files exist on the file-system.
         */
        NORMAL,

        /**
         * The gateway configuration directory has been cleaned up and re-initialized with only the built-in
         * configuration resources and replicas.
         */
        FRESH_INSTALL,

        /**
         * The gateway configuration has a gateway backup restore in progress.
         */
        RESTORED,

        /**
         * The gateway configuration has been converted to a new version.
         */
        UPGRADE
    }

    /**
     * Returns the main configuration resource collection.
     */
    default @NonNull ResourceCollection getConfigCollection() {
        // The unfiltered view, equivalent to passing ResourceFilter.ALL_RESOURCES.
        return getConfigCollection(ResourceFilter.ALL_RESOURCES);
    }

    /**
     * Returns the {@link ConfigurationManager.StartupState StartupState} for the current startup cycle.
     */
    StartupState getStartupState();

    /**
     * Whether this is the first time the system has been started up with this configuration.
     * <strong>Deprecated: This is no longer updated correctly, if it ever was.</strong>
     */
    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated(forRemoval = true)
    boolean isNewConfiguration();

    /**
     * Adds a collection of resources originating in System (UI) resources to config.
     * These resources won't be persisted to disk, and will be empty in a configuration backup.
     *
     * @param resources the list of resources.  They must belong to the <b>system</b> collection.
     */
    void addSystemResources(List<Resource> resources);

    /**
     * Query a singleton configuration object by its type. Only valid for singleton resource types.
     * For {@link ConfigurationBean configuration beans} with multiple instances, use
     * {@link #getNamedResource(ResourceType, String)}.
     *
     * @param resourceType to look up, singleton and of {@link com.garvozo.ignition.common.resourcecollection.IgnitionResourceSegmentType#DEFAULT_DEFAULT default} default
     */
    default Optional<Resource> getSingletonResource(ResourceType resourceType) {
        // A singleton resource lives at its type's root path, so no resource name is involved in
        // the lookup.
        return getResource(resourceType.rootPath());
    }

    /**
     * Query a named resource from a configuration bean type.
     *
     * @param resourceType to look up (of {@link com.garvozo.ignition.common.resourcecollection.IgnitionResourceSegmentType#DEFAULT_NAMED named} instance type)
     */
    default Optional<Resource> getNamedResource(ResourceType resourceType, String resourceName) {
        // Named instances are children of the type's root path, keyed by resourceName.
        return getResource(resourceType.childPath(resourceName));
    }

    /**
     * Get a resource from the configuration collection by it's exact path, which must be unique.
     *
     * @param resourcePath the exact path of the resource
     * @return the resource, if it exists
     */
    Optional<Resource> getResource(ResourcePath resourcePath);

    /**
     * Get resources from the configuration collection by their resource type.
     *
     * @param resourceType the type of resources desired
     * @return the list of resources found.  Can be empty.
     */
    List<Resource> getResources(ResourceType resourceType);

    /**
     * Create a <em>view</em> of the main configuration collection, filtered by <code>resourceFilter</code>
     * which will stay in sync with the master config collection. Note that this view, or any nested re-filtered
     * views, are generally immutable, but can propagate updates.
     *
     * <p>
     * <strong>Raw configuration access is <em>relatively</em> discouraged.</strong>
     * <p>
     * You should generally have a much clearer idea of what your resources look like than
     * these provide. At minimum, you're likely better off extending {@link ProjectConfigurationBean}.
     *
     * @param resourceFilter ResourceFilter to apply, optional
     * @return the filtered view, which is immutable, but allows in-place updates
     */
    @NonNull
    ResourceCollection getConfigCollection(@NonNull ResourceFilter resourceFilter);

    /**
     * On redundancy master-backup nodes, this returns the current mode from the active role ("master", "backup", etc.).
     *
     * @return the current mode from the active role, if one is defined.
     */
    Optional<String> getActiveMode();

    /**
     * On redundancy master-backup nodes, this returns the names of the available modes that this gateway knows about.
     * Note: it's possible for one of these node types to receive an event from another role/gateway with a new mode.
     * This list does not include modes used by unknown gateways.
     *
     * @return the list of roles this gateway is aware of.
     */
    Set<String> getModes();


    /**
     * For a list of config collection namespaces, this comparator should return them in the order
     * they should appear in the config GUI. This is mostly for user-friendliness.
     *
     * @see #getConfigCollection(ResourceFilter)
     */
    Comparator<String> COLLECTION_COMPARATOR =
        Comparator.comparingInt((String ns) -> {
            // Ranks are system 0, external 1, core 2, any other namespace 3, and local 4. Ties,
            // which only occur among unlisted names, fall back to natural string order. For
            // example, [local, custom, core, system] sorts to [system, core, custom, local]. A
            // null namespace throws NullPointerException from the switch.
            return switch (ns) {
                case CORE -> 2;
                case SYSTEM -> 0;
                case LOCAL -> 4;
                case EXTERNAL -> 1;
                default -> 3;
            };
        }).thenComparing(Comparator.naturalOrder());

    ResourceTypeMetaRegistry getResourceTypeMetaRegistry();

    MigrationStrategyRegistry getMigrationStrategyRegistry();
}
