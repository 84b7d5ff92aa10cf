/*
 * Defines an editable project store. Implementations supply primitive create, modify, delete and
 * rename operations and status checks such as isLocal and isConflict, and the default methods
 * build on these. Several defaults test isLocal, sometimes together with isConflict, to choose
 * between creating and modifying or to refuse a change. createResourceSafe finds a free sibling
 * name by adding a numeric suffix before creating. The combined helpers rethrow checked naming or
 * lookup exceptions as RuntimeException.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A {@link ResourceCollection} backed by a designer project.
 * Extends the capabilities of {@link ResourceCollection} with
 * versions of CRUD methods that check for illegal operations.
 */
public interface DesignableProject extends ResourceCollection {


    default Optional<Resource> getLocalResource(ResourceId id) {
        return getLocalResource(id.getResourcePath());
    }

    default Optional<Resource> getLocalResource(ResourcePath path) {
        // getResource may return a resource that is not local to this project; the filter turns
        // those into empty.
        return getResource(path).filter(pr -> isLocal(pr.getResourcePath()));
    }

    /**
     * Creates a resource in the store.
     *
     * @param resource the resource object to create.
     * @throws ResourceNamingException if a resource already exists at this path
     */
    void createResource(Resource resource) throws ResourceNamingException;

    /**
     * Default suffix format " (%s)": a taken name "Tag" becomes "Tag (1)", then "Tag (2)" if that
     * is also taken.
     */
    default Resource createResourceSafe(ResourcePath path, Consumer<ResourceBuilder> builderConsumer) {
        return createResourceSafe(path, builderConsumer, " (%s)");
    }

    /**
     * Create a resource at the specified path, handling collisions by appending a numeric suffix to the resource name
     *
     * @param nameFormat a format string used to generate a suffix for the resource name.
     *                   If not specified defaults to the format: {name} ({suffix})
     * @return the newly created resource
     */
    default Resource createResourceSafe(ResourcePath path,
                                        Consumer<ResourceBuilder> builderConsumer,
                                        String nameFormat) {

        // A path counts as taken when it is local or in conflict.
        Predicate<ResourcePath> isUnsafePath = p -> isLocal(p) || isConflict(p);

        if (isUnsafePath.test(path)) {
            String baseName = path.getName();
            int i = 1;
            do {
                // Suffixes 1 to 100 are tried; if the name with suffix 100 is still taken, the
                // next pass throws.
                if (i > 100) {
                    throw new RuntimeException("Failed to find a safe name for resource at " + path);
                }
                // The suffix is always added to the original name, so tries give "X (1)", "X (2)",
                // never "X (1) (2)".
                String nextName = baseName + String.format(nameFormat, i++);
                // Keeps the same parent and changes only the last name part.
                path = path.getParent().getChild(nextName);
            } while (isUnsafePath.test(path));
        }

        ResourceBuilder builder = Resource.newBuilder();
        // The consumer runs first, so the collection name and path set after it override anything
        // it set.
        builderConsumer.accept(builder);

        builder.setResourceCollectionName(getName());
        builder.setResourcePath(path);

        try {
            Resource resource = builder.build();
            createResource(resource);
            return resource;
        } catch (ResourceNamingException impossible) {
            // Any naming exception from createResource is rethrown unchecked.
            throw new RuntimeException(impossible);
        }
    }

    /**
     * Updates a resource in the store.
     *
     * @param resource the resource object to store.
     * @throws ResourceNotFoundException if the resource value cant be found.
     */
    void modifyResource(Resource resource) throws ResourceNotFoundException;

    default void modifyResource(ResourcePath path, Consumer<ResourceBuilder> builderConsumer)
        throws ResourceNotFoundException {
        // Only local resources can be modified; a path that is only inherited throws
        // ResourceNotFoundException.
        if (isLocal(path)) {
            Optional<Resource> resource = getResource(path);
            // Relies on isLocal implying that getResource finds the resource.
            assert resource.isPresent();
            modifyResource(resource.get().copy(builderConsumer));
        } else {
            throw new ResourceNotFoundException();
        }
    }

    default boolean modifyResourceIfLocal(ResourcePath path, Consumer<ResourceBuilder> builderConsumer)
        throws ResourceNotFoundException {
        // Returns false instead of throwing when the path is not local; modifyResource can still
        // throw.
        if (isLocal(path)) {
            Optional<Resource> resource = getResource(path);
            assert resource.isPresent();
            modifyResource(resource.get().copy(builderConsumer));
            return true;
        } else {
            return false;
        }
    }

    default void createOrModify(Resource resource) {
        // Local or conflicting paths are modified in place; any other path is created, and a
        // naming collision is rethrown unchecked.
        if (isLocal(resource.getResourcePath()) || isConflict(resource.getResourcePath())) {
            try {
                modifyResource(resource);
            } catch (ResourceNotFoundException impossible) {
                throw new RuntimeException(impossible);
            }
        } else {
            try {
                createResource(resource);
            } catch (ResourceNamingException collision) {
                throw new RuntimeException(collision.getMessage(), collision);
            }
        }
    }

    default void createOrModify(ResourcePath path, Consumer<ResourceBuilder> builderConsumer) {
        // Unlike the Resource overload, only isLocal is tested here, so a path that is in conflict
        // but not local goes to the create branch.
        if (isLocal(path)) {
            Optional<Resource> resource = getResource(path);
            assert resource.isPresent();

            try {
                modifyResource(resource.get().copy(builderConsumer));
            } catch (ResourceNotFoundException impossible) {
                throw new RuntimeException(impossible);
            }
        } else {
            ResourceBuilder builder = Resource.newBuilder();
            builderConsumer.accept(builder);

            // Set after the consumer, so the builder's collection name and path always come from
            // this project and the argument.
            builder.setResourceCollectionName(getName());
            builder.setResourcePath(path);

            try {
                createResource(builder.build());
            } catch (ResourceNamingException collision) {
                throw new RuntimeException(collision.getMessage(), collision);
            }
        }
    }

    default boolean isProtected(ResourcePath resourcePath) {
        Optional<Resource> resource = getResource(resourcePath);
        boolean resourceProtected = resource
            .map(Resource::isRestricted)
            .orElse(false);
        return resourceProtected;
    }

    default void setProtected(ResourcePath resourcePath, boolean value) {
        try {
            modifyResource(resourcePath, b -> b.setRestricted(value));
        } catch (ResourceNotFoundException ignored) {
        }
    }

    default void deleteResource(ResourceId id) throws ResourceNotFoundException {
        // Deletes by the id's path.
        deleteResource(id.getResourcePath());
    }

    void deleteResource(ResourcePath path) throws ResourceNotFoundException;

    default void renameResource(ResourceId id, String newName) throws ResourceNamingException {
        // Renames by the id's path.
        renameResource(id.getResourcePath(), newName);
    }

    void renameResource(ResourcePath path, String newName)
        throws ResourceNamingException;

    boolean discardChanges(ResourcePath path);

    void discardOverrides(ResourcePath path);

    boolean isLocal(ResourcePath path) ;

    boolean isChanged(ResourcePath path);

    boolean isInherited(ResourcePath path);

    boolean isOverridable(ResourcePath path);

    boolean isOverridden(ResourcePath path);

    boolean isConflict(ResourcePath path);

    String getDefiningProject(ResourcePath path);


    List<ChangeOperation> getChanges();

    Collection<ChangeOperation> getConflicts(Collection<ChangeOperation> operations);
}
