package com.garvozo.ignition.common.resourcecollection;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;

/**
 * Represents a single logical collection of resources. This is perhaps most similar to the idea of an Ignition
 * project, but that is not always the case.
 */
public interface ResourceCollection {

    /**
     * A name starts with a letter or underscore, then has letters, digits, underscores or hyphens.
     * "my-proj_2" fits; "2proj" and "my proj" do not.
     */
    String PROJECT_NAME_PATTERN = "[A-Za-z_][A-Za-z0-9_-]*";

    /**
     * Special project name for resources that belong to the collection of global resources for use by projects.
     */
    String GLOBAL_PROJECT_NAME = "global";

    /**
     * Special project name for alarm pipeline resources.
     */
    String PIPELINE_PROJECT_NAME = "alarm-pipelines";

    /**
     * Special project name for run-always SFC chart resources.
     */
    String SFC_PROJECT_NAME = "run-always-charts";

    String getName();

    default String getTitle() {
        // A blank manifest title is stored as null and read back as "", so the collection name is
        // used instead.
        return getManifest().title().isEmpty() ? getName() : getManifest().title();
    }

    default String getDescription() {
        return getManifest().description();
    }

    default Optional<String> getParent() {
        return Optional.of(getManifest().parent());
    }

    default boolean isEnabled() {
        return getManifest().enabled();
    }

    default boolean isInheritable() {
        return getManifest().inheritable();
    }

    /**
     * An inheritable collection is never runnable, even when it is enabled.
     */
    default boolean isRunnable() {
        return isEnabled() && !isInheritable();
    }

    ResourceCollectionManifest getManifest();

    default Optional<Resource> getResource(ResourceId resourceId) {
        // A null id, or an id naming another collection, gives empty without looking up its path.
        if (resourceId == null || !getName().equals(resourceId.getResourceCollectionName())) {
            return Optional.empty();
        } else {
            return getResource(resourceId.getResourcePath());
        }
    }

    Optional<Resource> getResource(ResourcePath resourcePath);

    default Optional<Resource> getSingletonResource(ResourceType resourceType) {
        // A singleton resource lives at the empty path under its type.
        return getResource(new ResourcePath(resourceType, ""));
    }

    /**
     * Returns back all the resources in this collection as a list.
     */
    List<Resource> getResources();

    /**
     * Returns back all the resources adhering to a single type.
     *
     * @param resourceType the resource type to filter the resources against
     * @return the list of resources of the specified type.
     */
    List<Resource> getResourcesOfType(ResourceType resourceType);

    /**
     * Returns true if this resource collection has any resources of the given type.
     */
    boolean hasResourcesOfType(ResourceType resourceType);

    /**
     * Gets all resources in the collection.
     *
     * @return a map of all resources, keyed by resource id.
     */
    Map<ResourceId, Resource> getAllResources();

    /**
     * If this resource collection is a part of an inheritance hierarchy, return the details of that hierarchy.
     */
    List<NamedManifest> getInheritanceStructure();

    /**
     * Get a list of the known snapshots for this resource collection.
     */
    List<Snapshot> getSnapshots();

    /**
     * Allows for the traversal of the resource hierarchy.
     *
     * @param folder folder to browse.
     * @return list of resources in that folder or else Optional.empty() if it isn't a folder
     */
    Optional<List<Resource>> browse(@NonNull ResourcePath folder);

    void addResourceListener(ResourceListener listener);

    void removeResourceListener(ResourceListener listener);

}
