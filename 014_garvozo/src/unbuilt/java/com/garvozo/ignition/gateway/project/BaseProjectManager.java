package com.garvozo.ignition.gateway.project;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.google.common.collect.Tables;
import com.google.common.io.InsecureRecursiveDeleteException;
import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.lifecycle.AbstractLifecycle;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.ProjectDiff;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPullException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.ProjectSnapshot;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.NameInUseException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ProjectResourceManifest;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.MDC;

public class BaseProjectManager extends AbstractLifecycle implements ProjectManagerBase {

    private final LoggerEx logger = LoggerEx.newBuilder().build("gateway." + getClass().getSimpleName());
    private final List<ProjectListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * The lock is fair, so a waiting writer such as push or a reload is not starved by a steady
     * stream of readers.
     */
    private final ReadWriteLock resourceLock = new ReentrantReadWriteLock(true);
    private final Path projectsDir;
    private final ProjectFileWatcher.ChangeListener projectFileChangeListener;
    private final ProjectFileWatcher projectFileWatcher;
    private Map<String, ProjectManifest> projectManifests = Maps.newConcurrentMap();
    private Table<String, ProjectResourceId, ProjectResource> resourceTable = Tables.synchronizedTable(
        HashBasedTable.create()
    );


    BaseProjectManager(Path projectsDir, ProjectFileWatcher projectFileWatcher) {
        this.projectsDir = projectsDir;
        this.projectFileWatcher = projectFileWatcher;
        this.projectFileChangeListener = this::updateProjectFileTree;
    }


    public void setup() {
        // The initial tree is loaded with oldTree == null, so no events fire; file-watch callbacks
        // are registered later, in onStartup.
        updateProjectFileTree(null, projectFileWatcher.startup());
    }

    @Override
    protected void onStartup() {
        // now it's safe to register for filesystem events
        projectFileWatcher.addChangeListener(projectFileChangeListener);
    }

    @Override
    protected void onShutdown() {
        projectFileWatcher.removeChangeListener(projectFileChangeListener);
        // The listener is removed before the watcher shuts down, so no change callback arrives
        // during or after shutdown.
        projectFileWatcher.shutdown();
        listeners.clear();
    }

    /**
     * Install a {@link ProjectListener} to receive callbacks when the project graph is modified.
     */
    public void addProjectListener(ProjectListener listener) {
        listeners.add(listener);
    }

    /**
     * Uninstall a {@link ProjectListener} that was added via {@link #addProjectListener}.
     */
    public void removeProjectListener(ProjectListener listener) {
        listeners.remove(listener);
    }

    /**
     * Get a {@link RuntimeProject} for the given project name.
     * This method handles project inheritance.
     *
     * @param projectName    the name of the project
     * @param resourceFilter a filter for selecting subsets of resources
     * @return a RuntimeProject instance
     */
    public Optional<RuntimeProject> getProject(String projectName, ResourceFilter resourceFilter) {
        // On the Edge edition only the "edge" and "global" projects may load; the name test
        // ignores case, and the warning is rate limited to once per minute.
        if (PlatformEdition.isEdge() && !"edge".equalsIgnoreCase(projectName) &&
            !"global".equalsIgnoreCase(projectName)) {
            // There should never be a non-edge project loading on edge
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG,
                String.format("Invalid project for this platform edition: '%s'.", projectName)
            );
            return Optional.empty();
        }
        resourceLock.readLock().lock();
        try {
            ProjectManifest projectManifest = projectManifests.get(projectName);
            if (projectManifest == null) {
                return Optional.empty();
            }

            Map<String, NamedManifest> parents = new LinkedHashMap<>();
            String parentName = projectManifest.getParent();
            // Walks up the parent chain, nearest parent first. A missing parent simply ends the
            // chain, while a non-inheritable parent, a self-reference or a repeated name is logged
            // and stops the walk; any parents gathered before that point are still used.
            while (StringUtils.isNotEmpty(parentName)) {
                ProjectManifest parentManifest = projectManifests.get(parentName);
                if (parentManifest == null) {
                    parentName = null; // force a stop
                    continue;
                }
                // Example: A -> B -> A ends here with the hierarchy "A -> B -> A" logged, and A
                // keeps B as its only parent.
                if (!parentManifest.isInheritable() ||
                    parentName.equals(projectName) ||
                    parents.keySet().contains(parentName)) {
                    // error: non-inheritable parent or cyclic project dependency
                    List<String> hierarchy = new ArrayList<>();
                    hierarchy.add(projectName);
                    hierarchy.addAll(parents.keySet());
                    hierarchy.add(parentName);
                    String message = Joiner.on(" -> ").join(hierarchy);
                    logger.warnf("Invalid project hierarchy: %s", message);
                    break;
                }
                else {
                    // store the manifest, get ready to loop again up the inheritance chain
                    NamedManifest parentNamedManifest = new NamedManifest(parentName, parentManifest);
                    parents.put(parentName, parentNamedManifest);
                    parentName = parentManifest.getParent();
                }
            }

            // collect child resources first
            Map<ProjectResourceId, ProjectResource> resourceMap = new HashMap<>();
            resourceTable.row(projectName)
                .entrySet()
                .stream()
                .filter(e -> resourceFilter.apply(e.getValue()))
                .forEach(e -> resourceMap.put(e.getKey(), e.getValue()));

            // Parents are applied nearest first, so each put overwrites whatever was there: for an
            // id present in both the child and a parent, the entry left in the map comes from the
            // ancestor furthest up the chain.
            for (NamedManifest parent : parents.values()) {
                resourceTable.row(parent.getName())
                    .entrySet()
                    .stream()
                    .filter(e -> resourceFilter.apply(e.getValue()))
                    .forEach(e -> resourceMap.put(e.getKey(), e.getValue()));
            }

            List<NamedManifest> allProjects = new ArrayList<>(parents.size() + 1);
            // The project itself always comes first, followed by its parents in chain order.
            allProjects.add(new NamedManifest(projectName, projectManifest));
            allProjects.addAll(parents.values());

            return Optional.of(new RuntimeProject(allProjects, resourceMap));
        }
        finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Get the live map of all project manifests. This is not a copy; the map is replaced
     * whenever the project file tree is reloaded.
     */
    public Map<String, ProjectManifest> getProjectManifests() {
        try {
            resourceLock.readLock().lock();
            // This returns the live field under the read lock, but a later reload replaces the
            // field with a new map, so a caller holding this reference keeps seeing the older
            // manifests.
            return projectManifests;
        }
        finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Get a list of all project names in this workspace.
     *
     * @return a list of project names.
     */
    public List<String> getProjectNames() {
        try {
            resourceLock.readLock().lock();
            return new ArrayList<>(projectManifests.keySet());
        }
        finally {
            resourceLock.readLock().unlock();
        }
    }

    // create a new project consisting of the given manifest and resources

    /**
     * Create a project with the given parameters.
     *
     * @param projectName      the name of the project
     * @param projectManifest  manifest data for the project
     * @param projectResources a list of ProjectResource instances for the new project
     * @throws IllegalArgumentException if the projectResources contain anything with a projectName other
     *                                  than the project being created
     * @throws IOException              if there was an IO error writing the data to disk
     * @throws NameInUseException       if the target project name already exists
     */
    public void createProject(String projectName, ProjectManifest projectManifest,
                              List<ProjectResource> projectResources)
        throws IllegalArgumentException, IOException, NameInUseException {

        // Every resource is checked before the lock is taken; a single foreign project name aborts
        // the call with nothing written. Duplicate ids keep the last resource in the map, although
        // every resource in the list is still written to disk.
        Map<ProjectResourceId, ProjectResource> resources = new HashMap<>();
        projectResources.forEach(resource -> {
            if (Objects.equals(projectName, resource.getProjectName())) {
                resources.put(resource.getResourceId(), resource);
            }
            else {
                throw new IllegalArgumentException("resource: " + resource.getResourceId().toString());
            }
        });

        try {
            resourceLock.writeLock().lock();
            // don't clobber an existing project
            if (projectManifests.containsKey(projectName)) {
                throw new NameInUseException(projectName);
            }

            Path projectDirPath = getProjectDirPath(projectName);

            // write the project-level files
            createProjectFiles(projectDirPath, projectManifest);

            // write the resource-level files
            for (ProjectResource resource : projectResources) {
                final Path resourceDirPath = getResourceDirPath(projectDirPath, resource.getResourceId());
                createResourceFiles(resourceDirPath, resource);
            }

            // finally update the project tree
            projectManifests.put(projectName, projectManifest);
            resourceTable.row(projectName).putAll(resources);
        }
        finally {
            resourceLock.writeLock().unlock();
        }
        // Fired after the lock is released, for the same reason as in push.
        fireProjectAdded(projectName);
    }

    // delete the given project and all contained resources

    /**
     * Delete the given project.
     *
     * @param projectName the name of the project
     * @throws IOException              if there was an IO error deleting the data from disk
     * @throws ProjectNotFoundException if the given project name does not exist
     */
    public void deleteProject(String projectName) throws IOException, ProjectNotFoundException {
        try {
            resourceLock.writeLock().lock();

            // make sure we have something to work with
            if (!projectManifests.containsKey(projectName)) {
                throw new ProjectNotFoundException(projectName);
            }

            final Path projectDirPath = getProjectDirPath(projectName);

            // recursively delete the directory
            deleteRecursively(projectDirPath, true);

            // finally update the project tree
            projectManifests.remove(projectName);
            resourceTable.row(projectName).clear();
        }
        finally {
            resourceLock.writeLock().unlock();
        }
        fireProjectDeleted(projectName);
    }

    /**
     * Export the specified project to a zip file written to the provide {@link OutputStream}.
     *
     * @param projectName name of the project to be exported
     * @param destination destination {@link OutputStream}
     * @throws IOException              if there was an IO error accessing resources
     * @throws ProjectNotFoundException if no such project exists
     */
    public void exportProject(String projectName, OutputStream destination) throws IOException, ProjectNotFoundException {
        ProjectManifest projectManifest;
        List<ProjectResource> resources;
        try {
            resourceLock.readLock().lock();
            if (!projectManifests.containsKey(projectName)) {
                throw new ProjectNotFoundException("project not found: " + projectName);
            }
            projectManifest = projectManifests.get(projectName);
            // copy the row's values, which are a view backed by the mutable table
            resources = new ArrayList<>(resourceTable.row(projectName).values());
        }
        finally {
            resourceLock.readLock().unlock();
        }

        assert projectManifest != null;
        ProjectFileUtil.exportToZip(projectManifest, resources, destination);
    }


    //
    //
    // TREE TRANSFORMATION
    //
    //

    /**
     * Execute one or more change operations.
     * This method provides some degree of atomicity. Prior to running through the list of
     * operations, the project tree is validated. Then, either the entire list is applied, or
     * a {@link ProjectPushException} is thrown.
     *
     * @param changeOperations a list of changes to be applied
     * @throws ProjectPushException if the given operations failed the validation check
     */
    public void push(List<ChangeOperation> changeOperations) throws ProjectPushException {

        // first obtain the lock
        resourceLock.writeLock().lock();

        try {

            // validate the change operations to make sure they're still relevant
            for (ChangeOperation op : changeOperations) {
                String projectName = op.getProjectName();

                Path projectDirPath;
                try {
                    projectDirPath = getProjectDirPath(projectName);
                }
                catch (IllegalArgumentException e) {
                    throw new ProjectPushException(String.format("Illegal project name '%s'", projectName));
                }

                if (op instanceof ChangeOperation.ResourceChangeOperation) {
                    ProjectResourceId id = ((ChangeOperation.ResourceChangeOperation) op).getResourceId();
                    ProjectResource targetResource = resourceTable.get(projectName, id);

                    ProjectResource incoming = null;
                    if (op instanceof ChangeOperation.CreateResourceOperation) {
                        incoming = ((ChangeOperation.CreateResourceOperation) op).getResource();
                    }
                    else if (op instanceof ChangeOperation.ModifyResourceOperation) {
                        incoming = ((ChangeOperation.ModifyResourceOperation) op).getResource();
                    }
                    try {
                        Path resourceDirPath = getResourceDirPath(projectDirPath, id);
                        if (incoming != null && !incoming.isFolder()) {
                            for (String key : incoming.getDataKeys()) {
                                // Every data key of an incoming non-folder resource must resolve
                                // strictly inside the resource directory; this check runs before
                                // anything is written, so a bad key rejects the whole push rather
                                // than leaving it half applied.
                                checkContained(resourceDirPath, resourceDirPath.resolve(key));
                            }
                        }
                    }
                    catch (IllegalArgumentException e) {
                        throw new ProjectPushException(String.format("Illegal resource path for '%s'", id));
                    }

                    switch (op.getOperationType()) {
                        case CREATE:
                            if (targetResource != null) {
                                throw new ProjectPushException(String.format("CREATE illegal, '%s' already exists.", id));
                            }
                            break;
                        case DELETE:
                            ResourceSignature signature = ((ChangeOperation.DeleteResourceOperation) op).getResourceSignature();
                            if (targetResource == null) {
                                throw new ProjectPushException(String.format("DELETE illegal, '%s' doesn't exist", id));
                            }
                            else if (!targetResource.getResourceSignature().equals(signature)) {
                                throw new ProjectPushException(
                                    String.format(
                                        "DELETE illegal, signature mismatch %s != %s'",
                                        targetResource.getResourceSignature(),
                                        signature
                                    )
                                );
                            }
                            break;
                        case MODIFY:
                            ResourceSignature baseSignature = ((ChangeOperation.ModifyResourceOperation) op).getBaseSignature();
                            if (targetResource == null) {
                                throw new ProjectPushException(String.format("MODIFY illegal, '%s' doesn't exist", id));
                            }
                            else if (!targetResource.getResourceSignature().equals(baseSignature)) {
                                throw new ProjectPushException(
                                    String.format(
                                        "MODIFY illegal, signature mismatch %s != %s'",
                                        targetResource.getResourceSignature(),
                                        baseSignature
                                    )
                                );
                            }
                            break;
                        default:
                            throw new RuntimeException(
                                "ResourceChangeOperation not handled: " + op.getOperationType()
                            );
                    }
                }
                else if (op instanceof ChangeOperation.ManifestChangeOperation) {
                    int baseHashCode = ((ChangeOperation.ManifestChangeOperation) op).getBaseHashCode();
                    ProjectManifest existingManifest = projectManifests.get(projectName);
                    // Manifest changes are guarded by the hash code of the manifest the client
                    // started from rather than by a signature; if another change landed first, the
                    // hashes differ and the push is refused.
                    if (baseHashCode != existingManifest.hashCode()) {
                        throw new ProjectPushException(
                            String.format(
                                "Manifest change op for project %s did not match: %s vs %s",
                                projectName,
                                baseHashCode,
                                existingManifest.hashCode()
                            )
                        );
                    }
                }
                else {
                    throw new RuntimeException("ChangeOperation not handled: " + op.getOperationType());
                }
            }

            // if we got here, we're good to apply all the operations

            changeOperations.forEach(changeOperation -> {

                String projectName = changeOperation.getProjectName();

                if (changeOperation instanceof ChangeOperation.ResourceChangeOperation) {

                    ProjectResourceId id = ((ChangeOperation.ResourceChangeOperation) changeOperation).getResourceId();
                    ProjectResource existingResource = resourceTable.get(projectName, id);

                    switch (changeOperation.getOperationType()) {
                        case CREATE:
                            if (existingResource != null) {
                                throw new IllegalStateException("resource already exists: " + id);
                            }

                            ChangeOperation.CreateResourceOperation create =
                                (ChangeOperation.CreateResourceOperation) changeOperation;
                            ProjectResource resource = create.getResource();

                            // update the data structure
                            resourceTable.put(projectName, id, resource);

                            // write the resource files
                            final Path projectDirPath = getProjectDirPath(projectName);
                            final Path resourceDirPath = getResourceDirPath(projectDirPath, id);

                            try {
                                createResourceFiles(resourceDirPath, resource);
                            }
                            catch (IOException e) {
                                logger.error("Unable to create resource at " + resourceDirPath);
                            }
                            break;

                        case DELETE:
                            if (existingResource == null) {
                                throw new IllegalStateException("resource does not exist: " + id);
                            }

                            // update the data structure
                            resourceTable.remove(projectName, id);

                            // delete the resource files
                            final Path projectDirPath2 = getProjectDirPath(projectName);
                            final Path resourceDirPath2 = getResourceDirPath(projectDirPath2, id);

                            try {
                                deleteRecursively(resourceDirPath2, true);
                            }
                            catch (IOException e) {
                                logger.error("Unable to delete resource at " + resourceDirPath2);
                            }
                            break;

                        case MODIFY:
                            ChangeOperation.ModifyResourceOperation modify =
                                (ChangeOperation.ModifyResourceOperation) changeOperation;
                            ProjectResource resource2 = modify.getResource();
                            ResourceSignature baseSignature = modify.getBaseSignature();

                            if (existingResource == null ||
                                !existingResource.getResourceSignature().equals(baseSignature)) {
                                throw new IllegalStateException("resource base signature mismatch");
                            }

                            // update the data structure - do the swap first
                            resourceTable.put(projectName, id, resource2);

                            // modify (delete old, create new) the resource files
                            final Path projectDirPath3 = getProjectDirPath(projectName);
                            final Path resourceDirPath3 = getResourceDirPath(projectDirPath3, id);

                            try {
                                // The directory itself is kept and only its contents are cleared,
                                // so the rewrite replaces every old data file, including keys the
                                // new resource no longer has.
                                deleteRecursively(resourceDirPath3, false);
                            }
                            catch (IOException e) {
                                logger.error("Unable to delete resource at " + resourceDirPath3);
                            }
                            try {
                                createResourceFiles(resourceDirPath3, resource2);
                            }
                            catch (IOException e) {
                                logger.error("Unable to create resource at " + resourceDirPath3);
                            }
                            break;

                        default:
                            throw new RuntimeException(
                                "ResourceChangeOperation not handled: " + changeOperation.getOperationType()
                            );
                    }
                }
                else if (changeOperation instanceof ChangeOperation.ManifestChangeOperation) {
                    ChangeOperation.ManifestChangeOperation manifestChange =
                        (ChangeOperation.ManifestChangeOperation) changeOperation;
                    ProjectManifest manifest = manifestChange.getManifest();
                    projectManifests.put(projectName, manifest);

                    File manifestFile = getProjectDirPath(projectName)
                        .resolve("project.json")
                        .toFile();

                    try (FileOutputStream fos = new FileOutputStream(manifestFile)) {
                        String json = ProjectManifest.toJson(manifest);
                        fos.write(json.getBytes(StandardCharsets.UTF_8));
                        logger.tracef("Wrote json of \"%s\"", json);
                    }
                    catch (IOException e) {
                        logger.errorf(
                            "Error writing project manifest file \"%s\": %s",
                            manifestFile,
                            e.getMessage(),
                            e
                        );
                    }
                }
            });
        }
        finally {
            resourceLock.writeLock().unlock();
        }
        // notify only after releasing the lock, so we don't get a deadlock on the resource lock
        changeOperations
            .stream()
            .map(ChangeOperation::getProjectName)
            .collect(Collectors.toSet())
            .forEach(this::fireProjectUpdated);
    }

    /**
     * Request one or more ChangeOperations using a list of {@link ProjectSnapshot}s.
     * <p>
     * If a snapshot's project does not exist here, or if its parent differs from the current parent,
     * the pull is illegal and will result in an error.
     *
     * @param snapshots a list of ProjectSnapshot instances that represent the a versioned project
     * @return a list of ProjectDiff instances that are necessary to bring the supplied snapshots up-to-date.
     * @throws ProjectPullException if the given snapshots fail validation, or if an error occurs generating
     *                              the project diffs
     */
    public List<ProjectDiff> pull(List<ProjectSnapshot> snapshots) throws ProjectPullException {
        return pull(snapshots, ResourceFilter.ALL_RESOURCES);
    }

    /**
     * Request one or more ChangeOperations using a list of {@link ProjectSnapshot}s.
     * <p>
     * If a snapshot's project does not exist here, or if its parent differs from the current parent,
     * the pull is illegal and will result in an error.
     *
     * @param snapshots      a list of ProjectSnapshot instances that represent the a versioned project
     * @param resourceFilter a filter
     * @return a list of ProjectDiff instances that are necessary to bring the supplied snapshots up-to-date.
     * @throws ProjectPullException if the given snapshots fail validation, or if an error occurs generating
     *                              the project diffs
     */
    public List<ProjectDiff> pull(List<ProjectSnapshot> snapshots, ResourceFilter resourceFilter)
        throws ProjectPullException {

        resourceLock.readLock().lock();

        try {

            Function<String, ProjectManifest> getProjectManifest =
                projectManifests::get;
            Function<ProjectResourceId, ProjectResource> getProjectResource =
                id -> resourceTable.get(id.getProjectName(), id);
            Function<String, List<ProjectResource>> getProjectResources =
                project -> Lists.newArrayList(resourceTable.row(project).values());

            return pull(snapshots, resourceFilter, getProjectManifest, getProjectResource, getProjectResources);
        }
        finally {
            resourceLock.readLock().unlock();
        }
    }

    /**
     * Static and supplied with lookup functions, so the diff can be computed without this
     * instance's state; the caller decides what locking surrounds it.
     */
    static List<ProjectDiff> pull(List<ProjectSnapshot> snapshots,
                                  ResourceFilter resourceFilter,
                                  Function<String, ProjectManifest> getProjectManifest,
                                  Function<ProjectResourceId, ProjectResource> getProjectResource,
                                  Function<String, List<ProjectResource>> getProjectResources)
        throws ProjectPullException {

        List<ProjectDiff> projectDiffs = new ArrayList<>();

        for (ProjectSnapshot snapshot : snapshots) {
            List<ChangeOperation> changeOperations = new ArrayList<>();
            String projectName = snapshot.getProjectName();

            // validation - we don't allow pulling projects that don't exist here,
            // and we don't allow a project to change its parent

            // obtain the project manifest
            ProjectManifest currentManifest = getProjectManifest.apply(projectName);

            // if there's no project on the target, snapshot doesn't validate
            if (currentManifest == null) {
                throw new ProjectPullException(
                    String.format("hierarchy change: '%s' does not exist", projectName));
            }

            List<ProjectResource> projectResources = getProjectResources.apply(projectName);
            Set<ResourceSignature> currentSignatures = projectResources
                .stream()
                .map(ProjectResource::getResourceSignature)
                .collect(Collectors.toSet());
            Set<ResourceSignature> snapshotSignatures = snapshot.getSignatures();

            // index all resource signatures by their ids to make operations easier
            Map<ProjectResourceId, ResourceSignature> currentSignaturesById = new HashMap<>();
            // Signatures are keyed by resource id; a later signature with the same id replaces an
            // earlier one.
            currentSignatures.forEach(rs -> currentSignaturesById.put(rs.getResourceId(), rs));

            Map<ProjectResourceId, ResourceSignature> snapshotSignaturesById = new HashMap<>();
            snapshotSignatures.forEach(rs -> snapshotSignaturesById.put(rs.getResourceId(), rs));

            // find resources that have been created
            Set<ProjectResourceId> created = Sets.difference(
                currentSignaturesById.keySet(),
                snapshotSignaturesById.keySet()
            );

            // Ids present here but not in the snapshot become create ops carrying the full
            // resource, looked up while the caller's read lock is held.
            created
                .stream()
                .map(getProjectResource)
                .filter(resourceFilter::apply)
                .forEach(resource -> changeOperations.add(ChangeOperation.newCreateOp(resource)));

            // find resources that have been deleted
            Set<ProjectResourceId> deleted =
                Sets.difference(snapshotSignaturesById.keySet(), currentSignaturesById.keySet());

            // Ids known only to the snapshot become delete ops carrying the snapshot's own
            // signature.
            deleted
                .stream()
                .filter(resourceFilter::apply)
                .forEach(id -> {
                    ResourceSignature resourceSignature = snapshotSignaturesById.get(id);
                    changeOperations.add(ChangeOperation.newDeleteOp(resourceSignature));
                });

            // resources present in both sets may have been modified
            Set<ProjectResourceId> sharedIds = Sets.intersection(
                currentSignaturesById.keySet(),
                snapshotSignaturesById.keySet()
            );

            sharedIds
                .stream()
                .filter(resourceFilter::apply)
                .forEach(id -> {
                    ResourceSignature currentSignature = currentSignaturesById.get(id);
                    ResourceSignature snapshotSignature = snapshotSignaturesById.get(id);

                    // Ids present on both sides become a modify op only when the signatures
                    // differ; the op carries the current resource and uses the snapshot's
                    // signature as its base.
                    if (!Objects.equals(currentSignature, snapshotSignature)) {
                        // there's a difference between the two signatures, produce a modify op
                        ProjectResource currentResource = getProjectResource.apply(currentSignature.getResourceId());
                        changeOperations.add(ChangeOperation.newModifyOp(currentResource, snapshotSignature));
                    }
                });


            // check the manifests for differences
            // a change of parent is not allowed

            ProjectManifest snapshotManifest = snapshot.getProjectManifest();
            if (!currentManifest.equals(snapshotManifest)) {
                // A changed parent fails the whole pull, not just this project. Any other manifest
                // difference produces an op that carries the current manifest.
                if (!Objects.equals(currentManifest.getParent(), snapshotManifest.getParent())) {
                    throw new ProjectPullException(
                        String.format("hierarchy change: current='%s' -> '%s', snapshot='%s' -> '%s'",
                            projectName, currentManifest.getParent(), projectName, snapshotManifest.getParent())
                    );
                }
                else {
                    changeOperations.add(ChangeOperation.newManifestChangeOp(projectName, currentManifest));
                }
            }

            projectDiffs.add(new ProjectDiff(projectName, changeOperations));
        }
        return projectDiffs;
    }

    /**
     * Respond to changes in the project file tree.
     * Rebuilds the project manifests and resource table from the new tree and installs them under
     * the write lock. Resources whose last modification doesn't verify are marked "external" and
     * rewritten to disk.
     * <p>
     * Listeners are notified of added, deleted and updated projects unless this is the initial load
     * ({@code oldTree == null}).
     */
    private void updateProjectFileTree(ProjectFileTree oldTree, ProjectFileTree newTree) {
        Table<String, ProjectResourceId, ProjectResource> newResourceTable =
            Tables.synchronizedTable(HashBasedTable.create());
        List<ProjectResource> modifiedResources = new ArrayList<>();
        Map<String, ProjectManifest> newProjectManifests = Maps.newConcurrentMap();

        List<String> newTreeProjects = newTree.getProjects();
        newTreeProjects.forEach(project -> {
            List<ProjectResource> resources = newTree.getProjectResources(project);

            resources.forEach(resource -> {
                // Folders are never checked. A file resource whose recorded last modification does
                // not verify is stamped "external" in memory and queued to be rewritten, so the
                // next load verifies.
                if (!resource.isFolder() && !LastModification.verify(resource)) {
                    // update in-memory resource
                    resource = LastModification.update(resource, "external");
                    // queue resource for a disk write
                    modifiedResources.add(resource);

                    String folderPath = resource.getResourcePath().getFolderPath();
                    if (Strings.isNullOrEmpty(folderPath)) {
                        // Used only in the log message, for resources with no folder path.
                        folderPath = "singleton";
                    }
                    logger.infof(
                        "Setting LastModification to \"external\" on %s/%s [%s]",
                        resource.getProjectName(),
                        folderPath,
                        resource.getResourceType()
                    );
                }
                newResourceTable.put(project, resource.getResourceId(), resource);
            });

            newProjectManifests.put(project, newTree.getProjectManifest(project));
        });

        List<String> modifiedProjects = new ArrayList<>();
        List<String> oldProjects = new ArrayList<>();
        List<String> newProjects = new ArrayList<>();

        try {
            resourceLock.writeLock().lock();

            // determine the modified projects
            // save a temporary reference to the old and new project manifests
            Map<String, ProjectManifest> oldProjectManifests = projectManifests;
            Table<String, ProjectResourceId, ProjectResource> oldResourceTable = resourceTable;

            // install the incoming data
            projectManifests = newProjectManifests;
            resourceTable = newResourceTable;

            // write the resources we modified in-memory to disk
            modifiedResources.forEach(resource -> {
                final String projectName = resource.getProjectName();
                final ProjectResourceId id = resource.getResourceId();

                // This resolves the directory directly rather than through getProjectDirPath, so
                // the project name is not checked for containment here.
                final Path projectDirPath = projectsDir.resolve(projectName);
                final Path resourceDirPath = getResourceDirPath(projectDirPath, id);

                try {
                    deleteRecursively(resourceDirPath, false);
                }
                catch (IOException e) {
                    logger.error("Unable to delete resource at " + resourceDirPath);
                }

                try {
                    createResourceFiles(resourceDirPath, resource);
                }
                catch (IOException e) {
                    logger.error("Unable to create resource at " + resourceDirPath);
                }
            });

            // diff the inbound vs outbound manifests, and snapshot-and-copy the project lists for notifications later
            if (oldTree != null) {
                // On the initial load (oldTree == null) there is nothing to compare with, so no
                // project is reported as modified.
                ProjectFileTree.getModifiedProjects(projectsDir, oldTree, newTree).forEach(
                    projectName -> {
                        ProjectManifest oldManifest = oldProjectManifests.get(projectName);
                        ProjectManifest newManifest = newProjectManifests.get(projectName);
                        Map<ProjectResourceId, ProjectResource> oldResources = oldResourceTable.row(projectName);
                        Map<ProjectResourceId, ProjectResource> newResources = newResourceTable.row(projectName);

                        // A project counts as modified only if its manifest or its resource row
                        // actually differs, even when the file tree reports a change.
                        if (!Objects.equals(oldManifest, newManifest) ||
                            !Objects.equals(oldResources, newResources)) {
                            modifiedProjects.add(projectName);
                        }
                    }
                );
            }

            // The name lists are copied inside the lock so the added and deleted diffs below work
            // from a consistent pair.
            oldProjects.addAll(oldProjectManifests.keySet());
            newProjects.addAll(projectManifests.keySet());
        }
        finally {
            resourceLock.writeLock().unlock();
        }
        // notify listeners if the startup process is over
        // use `oldTree == null` as a shorthand for initial startup
        if (oldTree != null) {
            oldProjects
                .stream()
                .filter(p -> !newProjects.contains(p))
                .forEach(this::fireProjectDeleted);

            newProjects
                .stream()
                .filter(p -> !oldProjects.contains(p))
                .forEach(this::fireProjectAdded);

            modifiedProjects.forEach(this::fireProjectUpdated);
        }
    }

    /**
     * Notify all listeners that this project has been added via {@link ProjectListener#projectAdded}.
     *
     * @param projectName the name of the project that has been added
     */
    protected void fireProjectAdded(String projectName) {
        try {
            MDC.put("project-name", projectName);
            logger.debugf("Firing project added, project=%s", projectName);

            // Iterating a synchronizedList requires holding its monitor. A listener that throws is
            // logged and the remaining listeners still run.
            synchronized (listeners) {
                for (ProjectListener listener : listeners) {
                    try {
                        listener.projectAdded(projectName);
                    }
                    catch (Throwable ex) {
                        logger.error("Error notifying listener about project addition.", ex);
                    }
                }
            }
        }
        finally {
            MDC.remove("project-name");
        }
    }

    /**
     * Notify all listeners that this project has been deleted via {@link ProjectListener#projectDeleted}.
     *
     * @param projectName the name of the project that has been deleted
     */
    protected void fireProjectDeleted(String projectName) {
        try {
            MDC.put("project-name", projectName);
            logger.debugf("Firing project deleted, project=%s", projectName);

            synchronized (listeners) {
                for (ProjectListener listener : listeners) {
                    try {
                        listener.projectDeleted(projectName);
                    }
                    catch (Throwable ex) {
                        logger.error("Error notifying listener about project deletion.", ex);
                    }
                }
            }
        }
        finally {
            MDC.remove("project-name");
        }
    }

    /**
     * Notify all listeners that this project has been updated via {@link ProjectListener#projectUpdated}.
     *
     * @param projectName the name of the project that has been updated
     */
    protected void fireProjectUpdated(String projectName) {
        try {
            MDC.put("project-name", projectName);
            logger.debugf("Firing project update, project=%s", projectName);

            synchronized (listeners) {
                for (ProjectListener listener : listeners) {
                    try {
                        listener.projectUpdated(projectName);
                    }
                    catch (Throwable ex) {
                        logger.error("Error notifying listener about project update.", ex);
                    }
                }
            }
        }
        finally {
            MDC.remove("project-name");
        }
    }

    //
    // HELPER METHODS
    //

    private static Path checkContained(Path base, Path path) {
        Path normalizedBase = base.toAbsolutePath().normalize();
        Path normalizedPath = path.toAbsolutePath().normalize();
        // The base itself counts as outside: a key or name that resolves to the directory itself
        // (for example "." or "") is rejected, as is anything that escapes it after ".." is
        // normalized away.
        if (normalizedPath.equals(normalizedBase) || !normalizedPath.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("path is outside of " + base + ": " + path);
        }
        return path;
    }

    private Path getProjectDirPath(String projectName) {
        return checkContained(projectsDir, projectsDir.resolve(projectName));
    }

    @Nonnull
    private static Path getResourceDirPath(Path projectDirPath, ProjectResourceId id) {
        // The layout is project/moduleId[/type][/folderPath]; type and folder path are optional,
        // and the result must stay inside the project directory.
        Path resourcePath = projectDirPath.resolve(id.getResourcePath().getModuleId());
        String type = id.getResourcePath().getType();
        if (type != null) {
            resourcePath = resourcePath.resolve(type);
        }
        String subPath = id.getFolderPath();
        if (subPath != null) {
            resourcePath = resourcePath.resolve(subPath);
        }
        return checkContained(projectDirPath, resourcePath);
    }

    private static void createProjectFiles(Path projectDirPath, ProjectManifest projectManifest) throws IOException {

        final File projectDir = projectDirPath.toFile();

        // An existing directory is reused, so any files already in it are left in place and
        // project.json is overwritten.
        if (!projectDir.exists() && !projectDir.mkdirs()) {
            throw new IOException("unable to create project dir: " + projectDirPath);
        }

        File manifestFile = projectDirPath
            .resolve("project.json")
            .toFile();

        try (FileOutputStream fos = new FileOutputStream(manifestFile)) {
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(projectManifest);
            fos.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void createResourceFiles(Path resourceDirPath, ProjectResource resource) throws IOException {
        final Path manifestPath = resourceDirPath.resolve("resource.json");

        try {
            File resourceDirFile = resourceDirPath.toFile();
            if (!resourceDirFile.exists() && !resourceDirFile.mkdirs()) {
                throw new IOException("unable to create path to resource dir: " + resourceDirFile);
            }

            // folders get only their directory, no data files or manifest
            if (!resource.isFolder()) {
                for (String key : resource.getDataKeys()) {
                    byte[] data = resource.getData(key);
                    // Keys whose data is null are skipped, so they produce no file.
                    if (data != null) {
                        Files.copy(
                            new ByteArrayInputStream(data),
                            checkContained(resourceDirPath, resourceDirPath.resolve(key)),
                            StandardCopyOption.REPLACE_EXISTING
                        );
                    }
                }

                ProjectResourceManifest manifest = ProjectResourceManifest.newBuilder().copyFrom(resource).build();
                String manifestJson = new GsonBuilder().setPrettyPrinting().create().toJson(manifest);
                Files.write(manifestPath, manifestJson.getBytes(StandardCharsets.UTF_8));
            }

        }
        catch (IOException e) {
            // managed deletion
            try {
                // On any write failure the whole resource directory is removed before rethrowing,
                // so a partly written resource is not left on disk; a failure of that cleanup is
                // ignored and the original exception still propagates.
                MoreFiles.deleteRecursively(resourceDirPath);
            }
            catch (IOException f) {
                /* good enough */
            }
            throw e;
        }
    }

    private static void deleteRecursively(Path dirPath, boolean includeDir) throws IOException {

        if (includeDir) {
            try {
                // Falls back to the insecure mode only where the platform cannot delete securely,
                // so a tree can still be removed there.
                MoreFiles.deleteRecursively(dirPath);
            }
            catch (InsecureRecursiveDeleteException e) {
                MoreFiles.deleteRecursively(dirPath, RecursiveDeleteOption.ALLOW_INSECURE);
            }
        }
        else {
            // Only the contents are removed and the directory itself remains. A missing or
            // unreadable directory makes listFiles return null, which is treated as having nothing
            // to delete.
            File[] files = dirPath.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        MoreFiles.deleteRecursively(file.toPath());
                    }
                    catch (InsecureRecursiveDeleteException e) {
                        MoreFiles.deleteRecursively(file.toPath(), RecursiveDeleteOption.ALLOW_INSECURE);
                    }
                }
            }
        }
    }

}
