/*
 * Extends Project with the operations the designer uses to create, modify, delete and rename
 * resources. The abstract createResource, modifyResource, deleteResource and renameResource do the
 * actual work. The default methods turn ids into paths, pick a free name on collision, build
 * resources from builder callbacks, and choose between creating and modifying based on isLocal and
 * isConflict. ResourcePasteAction relies on createResourceSafe to paste without naming collisions.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public interface DesignableProject extends Project {

    default Optional<ProjectResource> getLocalResource(ProjectResourceId id) {
        return getLocalResource(id.getResourcePath());
    }

    /**
     * Returns empty both when nothing exists at the path and when the resource found there is not
     * local to this project.
     */
    default Optional<ProjectResource> getLocalResource(ResourcePath path) {
        return getResource(path).filter(pr -> isLocal(pr.getResourcePath()));
    }

    void createResource(ProjectResource resource) throws ResourceNamingException;

    default  ProjectResource createResourceSafe(ResourcePath path, Consumer<ProjectResourceBuilder> builderConsumer) {
        return createResourceSafe(path, builderConsumer, " (%s)");
    }

    /**
     * If the path is taken, the original name gets nameFormat filled with 1, 2, 3 and so on until
     * a free path turns up; with the default " (%s)", a taken "Tag" tries "Tag (1)" and then "Tag
     * (2)". The builder callback runs first, and the project name and final path are set after it,
     * so they override anything the callback copied.
     */
    default  ProjectResource createResourceSafe(ResourcePath path, Consumer<ProjectResourceBuilder> builderConsumer, String nameFormat) {
        if (getResource(path).isPresent()) {
            String baseName = path.getName();
            int i = 1;
            do {
                String nextName = baseName + String.format(nameFormat, i++);
                path = path.getParent().getChild(nextName);
            } while (getResource(path).isPresent());
        }

        ProjectResourceBuilder builder = ProjectResource.newBuilder();
        builderConsumer.accept(builder);
        builder.setProjectName(getName());
        builder.setResourcePath(path);

        // A ResourceNamingException is not expected once a free path has been found, so it is
        // rethrown unchecked.
        try {
            ProjectResource resource = builder.build();
            createResource(resource);
            return resource;
        } catch (ResourceNamingException impossible) {
            throw new RuntimeException(impossible);
        }
    }

    void modifyResource(ProjectResource resource) throws ResourceNotFoundException;

    /**
     * Only local resources can be modified here; a non-local path throws ResourceNotFoundException
     * even when getResource would find it.
     */
    default void modifyResource(ResourcePath path, Consumer<ProjectResourceBuilder> builderConsumer)
        throws ResourceNotFoundException {

        if (isLocal(path)) {
            Optional<ProjectResource> resource = getResource(path);
            assert resource.isPresent();
            modifyResource(resource.get().copy(builderConsumer));
        } else {
            throw new ResourceNotFoundException();
        }
    }

    /**
     * Works like modifyResource(path, consumer), but a non-local path returns false instead of
     * throwing.
     */
    default boolean modifyResourceIfLocal(ResourcePath path, Consumer<ProjectResourceBuilder> builderConsumer)
        throws ResourceNotFoundException {

        if (isLocal(path)) {
            Optional<ProjectResource> resource = getResource(path);
            assert resource.isPresent();
            modifyResource(resource.get().copy(builderConsumer));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates the resource only when its path is neither local nor in conflict, and otherwise
     * modifies it, so a conflicting path is updated in place. Checked exceptions from either
     * branch are rethrown as RuntimeException.
     */
    default void createOrModify(ProjectResource resource) {
        if (!isLocal(resource.getResourcePath()) && !isConflict(resource.getResourcePath())) {
            try {
                createResource(resource);
            } catch (ResourceNamingException collision) {
                throw new RuntimeException(collision.getMessage(), collision);
            }
        } else {
            try {
                modifyResource(resource);
            } catch (ResourceNotFoundException impossible) {
                throw new RuntimeException(impossible);
            }
        }
    }

    /**
     * Unlike the overload that takes a resource, this one ignores isConflict: any non-local path
     * is created, and a naming clash surfaces as a RuntimeException.
     */
    default void createOrModify(ResourcePath path, Consumer<ProjectResourceBuilder> builderConsumer) {
        if (isLocal(path)) {
            Optional<ProjectResource> resource = getResource(path);
            assert resource.isPresent();
            try {
                modifyResource(resource.get().copy(builderConsumer));
            } catch (ResourceNotFoundException impossible) {
                throw new RuntimeException(impossible);
            }
        } else {
            ProjectResourceBuilder builder = ProjectResource.newBuilder();
            builderConsumer.accept(builder);
            builder.setProjectName(getName());
            builder.setResourcePath(path);

            try {
                createResource(builder.build());
            } catch (ResourceNamingException collision) {
                throw new RuntimeException(collision.getMessage(), collision);
            }
        }
    }

    default void deleteResource(ProjectResourceId id) throws ResourceNotFoundException {
        deleteResource(id.getResourcePath());
    }

    void deleteResource(ResourcePath path) throws ResourceNotFoundException;

    default void renameResource(ProjectResourceId id, String newName) throws ResourceNamingException {
        renameResource(id.getResourcePath(), newName);
    }

    void renameResource(ResourcePath path, String newName) throws ResourceNamingException;

    boolean discardChanges(ResourcePath path);

    boolean isLocal(ResourcePath path);

    boolean isChanged(ResourcePath path);

    boolean isInherited(ResourcePath path);

    boolean isOverridable(ResourcePath path);

    boolean isOverridden(ResourcePath path);

    boolean isConflict(ResourcePath path);

    String getDefiningProject(ResourcePath path);

    List<ChangeOperation> getChanges();

    Collection<ChangeOperation> getConflicts(Collection<ChangeOperation> changes);

}
