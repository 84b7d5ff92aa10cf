package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Represents a multiuser light-weight operational project opened (on the gateway).
 */
public interface Project extends Serializable {
    /**
     * One letter or underscore, then letters, digits or underscores; "1abc" and "my-proj" do not
     * match.
     */
    String PROJECT_NAME_PATTERN = "[A-Za-z_][A-Za-z0-9_]*";

    /**
     * This is the name of the global project
     */
    String GLOBAL_PROJECT_NAME = "global";

    String PIPELINE_PROJECT_NAME = "alarm-pipelines";

    String SFC_PROJECT_NAME = "run-always-charts";

    /**
     * This is the name of this project.
     *
     * @return the name of this project.
     */
    String getName();

    /**
     * Get the manifest for this project.
     *
     * @return the manifest for this project.
     */
    ProjectManifest getManifest();

    default String getTitle() {
        // Falls back to the project name when the manifest title is empty; a null title would
        // throw instead.
        return getManifest().getTitle().isEmpty() ? getName() : getManifest().getTitle();
    }

    default String getDescription() {
        return getManifest().getDescription();
    }

    default Optional<String> getParent() {
        // Uses Optional.of, so a null parent from the manifest throws rather than giving an empty
        // Optional.
        return Optional.of(getManifest().getParent());
    }

    default boolean isEnabled() {
        return getManifest().isEnabled();
    }

    /**
     * Gets whether this project is "inheritable" or final.
     *
     * @return true if this project is inheritable, false otherwise.
     */
    default boolean isInheritable() {
        return getManifest().isInheritable();
    }

    default boolean isRunnable() {
        // Inheritable projects never run, even when enabled.
        return isEnabled() && !isInheritable();
    }

    /**
     * Gets the resource with the given id.
     *
     * @param id the {@link ProjectResourceId}
     * @return an Optional containing the {@link ProjectResource}, or an empty Optional
     * if no resource with that id could be found.
     */
    default Optional<ProjectResource> getResource(ProjectResourceId id) {
        // The id must name this project; an id from another project or a null id yields empty
        // rather than a lookup by path alone.
        if (id != null && getName().equals(id.getProjectName())) {
            return getResource(id.getResourcePath());
        } else {
            return Optional.empty();
        }
    }

    /**
     * Gets the resource with the given path.
     *
     * @param resId the {@link ResourcePath}
     * @return an Optional containing the {@link ProjectResource}, or an empty Optional
     * if no resource with that id could be found.
     */
    Optional<ProjectResource> getResource(ResourcePath resId);

    /**
     * Convenience for a getResource using a path of ("", resourceType).
     *
     * @param resourceType the ResourceType of the resource to get.
     * @return the resource
     */
    default Optional<ProjectResource> getSingletonResource(ResourceType resourceType) {
        // The empty name is the convention for a type's single resource, matching
        // GlobalProps.toResource.
        return getResource(new ResourcePath(resourceType, ""));
    }

    /**
     * Gets a list of all resources defined in this Project, regardless of their type. Note that there is no guarantee on the order of the list
     * returned.
     *
     * @return a list containing all resources in this Project.
     */
    List<ProjectResource> getResources();

    /**
     * Gets a list of resources of the given type defined in this Project.
     *
     * @param type the type of ProjectResource to fetch.
     * @return a list containing resources of the given type in this Project.
     */
    List<ProjectResource> getResourcesOfType(ResourceType type);

    /**
     * @param type the type of ProjectResource to look for
     * @return true if this project contains any resources of the given type.
     */
    boolean hasResourcesOfType(ResourceType type);

    Map<ProjectResourceId, ProjectResource> getAllResources();

    /**
     * Gets a list of this project's inheritance structure, from root to leaf.
     *
     * @return Project Inheritance Structure
     */
    List<NamedManifest> getProjectInheritanceStructure();

    List<ProjectSnapshot> getProjectSnapshots();


    Optional<List<ProjectResource>> browse(@Nonnull ResourcePath resourcePath);

    /**
     * Add a ProjectResourceListener to this Project. This listener will get notified when any change within the Project is
     * detected.
     *
     * @param listener a ProjectResourceListener to be notified when resources change.
     */
    void addProjectResourceListener(ProjectResourceListener listener);

    /**
     * Remove a listener from this Project.
     *
     * @param listener the listener to remove.
     */
    void removeProjectResourceListener(ProjectResourceListener listener);

}
