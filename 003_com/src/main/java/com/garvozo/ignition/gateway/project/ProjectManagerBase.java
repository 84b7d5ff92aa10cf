package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPullException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.NameInUseException;
import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Responsible for managing the set of projects in a gateway.
 */
public interface ProjectManagerBase {
    /**
     * Appended to the requested name with a counter, e.g. "Demo" becomes "Demo_1", then "Demo_2".
     */
    static final String DEFAULT_NAME_PATTERN = "_%s";

    /**
     * Adds a project listener that will be notified when projects are created or removed.
     */
    void addProjectListener(ProjectListener listener);

    /**
     * Removes a project listener.
     */
    void removeProjectListener(ProjectListener listener);

    /**
     * Create a new project using the given manifest and resources.
     *
     * @param name The name for the new project.
     * @param manifest The manifest object for the project.
     * @param resources Project resources to be added
     * @throws IllegalArgumentException If the project name is already taken.
     * @throws NameInUseException If the name is already in use
     */
    void createProject(String name, ProjectManifest manifest, List<ProjectResource> resources) throws
        IllegalArgumentException, IOException, NameInUseException;

    /**
     * Create a new project using the given manifest and resources.
     * Will append a (possibly-varying) suffix to the project name to ensure uniqueness.
     *
     * @param name The name for the new project.
     * @param manifest The manifest object for the project.
     * @param resources Project resources to be added
     * @throws IllegalArgumentException If the project name is already taken.
     */
    default String createProjectSafe(
        String name,
        ProjectManifest manifest,
        List<ProjectResource> resources
    ) throws IllegalArgumentException, IOException {
        return createProjectSafe(name, manifest, resources, DEFAULT_NAME_PATTERN);
    }

    /**
     * Create a new project using the given manifest and resources.
     * Will append a (possibly-varying) suffix to the project name to ensure uniqueness.
     *
     * @param name The name for the new project.
     * @param manifest The manifest object for the project.
     * @param resources Project resources to be added
     * @throws IllegalArgumentException If the project name is already taken.
     */
    default String createProjectSafe(
        String name,
        ProjectManifest manifest,
        List<ProjectResource> resources,
        String namePattern
    ) throws IllegalArgumentException, IOException {

        // The suffix counter starts at 1 and grows on each clash; the loop ends only on success or
        // a non-name exception, so it never gives up on name clashes.
        int i = 1;
        String newName = name;
        List<ProjectResource> newResources = resources;
        while (true) {
            try {
                createProject(newName, manifest, newResources);
                return newName;
            }
            catch (NameInUseException e) {
                // Built from the original name each time, giving "Demo_2" rather than "Demo_1_2".
                String nextName = name + String.format(namePattern, i++);
                newName = nextName;
                // The original resources still carry the originally requested project name.
                newResources = resources.stream()
                    .filter(r -> Objects.equals(r.getProjectName(), name))
                    .map(r -> r.toBuilder().setProjectName(nextName).build())
                    .collect(Collectors.toList());
            }
        }
    }

    /**
     * Creates a new project, replacing any existing project of the same name. The operation of replacing a
     * project will only affect the project "in-place", meaning that anything relying on the identity of the existing
     * project will not be affected. An example being a VirtualRealmAdapter with its projects configured based on
     * project name. The identity of the VirtualRealmAdapter isn't changed, only its configuration.
     */
    void createOrReplaceProject(String name, ProjectManifest manifest, List<ProjectResource> resources)
        throws IllegalArgumentException, IOException;

    /**
     * Copy an existing project.
     *
     * @param name The name of the project to copy
     * @param newName The name of the new project
     * @throws IOException
     * @throws ProjectNotFoundException
     * @throws ProjectInvalidException If the source project's parents are invalid, and therefore it cannot be copied.
     */
    default String copyProject(String name, String newName)
        throws IOException, ProjectNotFoundException, ProjectInvalidException {

        // validateOrThrow fails with ProjectInvalidException when the parents are invalid, so a
        // broken project is not copied.
        RuntimeProject workingProject = getProject(name)
            .orElseThrow(() -> new ProjectNotFoundException(name))
            .validateOrThrow();

        // Only the project's own resources are copied; inherited ones stay with the parents and
        // reach the copy through the same manifest.
        List<ProjectResource> listProjectResources = workingProject.getAllResources().values().stream()
            .filter(r -> Objects.equals(name, r.getProjectName()))
            .map(r -> r.copy(b -> b.setProjectName(newName)))
            .collect(Collectors.toList());

        // The result may differ from newName when that name is taken, so callers should use the
        // returned name.
        return createProjectSafe(newName, workingProject.getManifest(), listProjectResources);
    }


    /**
     * Deletes an existing project.
     *
     * @throws IOException              If an IO error occurs deleting the project resources.
     * @throws ProjectNotFoundException If the project doesn't exist.
     */
    void deleteProject(String name) throws IOException, ProjectNotFoundException;

    /**
     * Returns the named project as a {@link RuntimeProject} with all ancestor resources merged in. The returned
     * project is read-only.
     *
     * @param name The name of the project to retrieve.
     * @return The project if it exists.
     */
    default Optional<RuntimeProject> getProject(String name) {
        // Loads every resource; pass a narrower filter to avoid loading unneeded ones.
        return getProject(name, ResourceFilter.ALL_RESOURCES);
    }

    /**
     * Returns the named project as a {@link RuntimeProject} with all ancestor resources merged in. The returned
     * project is read-only.
     *
     * @param name             The name of the project to retrieve.
     * @param applicationScope The application scope of the project to retrieve.
     * @return The project if it exists.
     */
    default Optional<RuntimeProject> getProject(
        @Nonnull String name,
        int applicationScope
    ) {
        return getProject(name, ResourceFilter.forScope(applicationScope));
    }

    /**
     * Returns the named project as a {@link RuntimeProject} with all ancestor resources merged in. The returned
     * project is read-only.
     *
     * @param name           The name of the project to retrieve.
     * @param resourceFilter The filter to apply. Only resources that this filter approves will be loaded.
     * @return The project if it exists.
     */
    Optional<RuntimeProject> getProject(@Nonnull String name, ResourceFilter resourceFilter);

    /**
     * Exports a single project as an archive file.
     *
     * @throws IOException              If an IO error occurs writing the export data to the output stream.
     * @throws ProjectNotFoundException If the project is not found.
     */
    void exportProject(String name, OutputStream out) throws IOException, ProjectNotFoundException;

    /**
     * The manifests for the current set of projects, mapped by project name. The manifests
     * for child projects will not have their inheritance structures fully resolved. The
     * map returned will be live, and updated if the projects set or manifests change.
     *
     * @return a map from project names to the project's associated manifest.
     */
    Map<String, ProjectManifest> getProjectManifests();

    /**
     * Gets the names of the currently-available projects in the gateway.
     *
     * @return the projects' names.
     */
    List<String> getProjectNames();

    /**
     * Apply a list of {@link ChangeOperation} to the current set of projects. This will cause listeners to be notified.
     *
     * @throws ProjectPushException If the operation cannot be completed. A push may fail if a referenced project
     * cannot be found, or if identifiers are not valid UUIDs, or if verifiers do not match.
     */
    void push(List<ChangeOperation> operations) throws ProjectPushException;

    /**
     * Gets all projects changes since a vector of previous projects.
     * Will apply {@link ResourceFilter#ALL_RESOURCES}
     *
     * @param fromSnapshots
     * @return A list of absolute diffs.
     * @throws ProjectPullException
     */
    List<ProjectDiff.AbsoluteDiff> pull(List<ProjectSnapshot> fromSnapshots) throws ProjectPullException;

    /**
     * Gets all projects changes since a vector of previous projects.
     *
     * @param fromSnapshots the projects snapshot to diff against
     * @return A list of absolute diffs.
     * @throws ProjectPullException
     */
    List<ProjectDiff.AbsoluteDiff> pull(List<ProjectSnapshot> fromSnapshots, ResourceFilter resourceFilter)
        throws ProjectPullException;

}
