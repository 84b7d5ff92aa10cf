/*
 * Holds one project together with the chain of manifests it inherits from, and a shared map of
 * resources keyed by owning project and path. Callers build it directly, through the builder or
 * from JSON, and then check the chain with validateOrThrow. applyChange alters the resources and
 * manifests in place and then recomputes the inherited effective state. getEffectiveSnapshot and
 * diff compare that effective view against an earlier snapshot to produce create, delete, modify
 * and manifest-change operations. Mutating and snapshot methods are synchronized; the underlying
 * collections are concurrent, so the read-only getters take no lock.
 */
package com.garvozo.ignition.common.project;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.project.resource.ImmutableProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class RuntimeProject extends AbstractProject {

    private final LoggerEx logger;

    /**
     * Index 0 is this project; each later entry is the parent of the one before it. Copy-on-write
     * lets readers iterate while applyChange swaps entries with set.
     */
    private final CopyOnWriteArrayList<NamedManifest> projects;

    /**
     * Keys carry both project name and path, so resources of every project in the chain sit side
     * by side here. Only the inherited effective view merges them by path.
     */
    private final Map<ProjectResourceId, ProjectResource> resources = Maps.newConcurrentMap();

    /**
     * Creates a new instance and validates it.
     *
     * @throws ProjectInvalidException If the project is invalid.
     */
    public static RuntimeProject createAndValidate(@Nonnull List<NamedManifest> projects, @Nonnull Map<ProjectResourceId, ProjectResource> resources) throws ProjectInvalidException {
        Preconditions.checkNotNull(projects, "projects must be non-null");
        Preconditions.checkNotNull(resources, "resources must be non-null");
        // Rejected up front because the constructor reads projects.get(0) for the logger context.
        Preconditions.checkArgument(!projects.isEmpty(), "projects cannot be empty");

        // validateOrThrow returns this, so a valid project comes straight back and an invalid one
        // throws before the caller gets it.
        return new RuntimeProject(projects, resources).validateOrThrow();
    }

    /**
     * Does not validate; it copies the list and the map entries, so later changes to the caller's
     * collections do not reach this instance. An empty list fails at get(0).
     */
    public RuntimeProject(@Nonnull List<NamedManifest> projects, @Nonnull Map<ProjectResourceId, ProjectResource> resources) {
        this.projects = new CopyOnWriteArrayList<>(projects);
        this.resources.putAll(resources);

        logger = LoggerEx.newBuilder()
            .mdcContext("project-name", projects.get(0).getName())
            .build("RuntimeProject");
    }

    /**
     * Any Throwable from validation, not only ProjectInvalidException, becomes an empty Optional,
     * so the reason is lost.
     */
    public Optional<RuntimeProject> validate() {
        try {
            return Optional.of(validateOrThrow());
        } catch (Throwable t) {
            return Optional.empty();
        }
    }

    /**
     * Walks the chain pairwise. Each entry's manifest must name the next entry as its parent, and
     * that parent must be inheritable. The last entry must name the empty string. For example,
     * [A(parent B), B(parent "")] passes if B is inheritable. [A(parent C), B] fails at i=0.
     */
    public RuntimeProject validateOrThrow() throws ProjectInvalidException {
        for (int i = 0; i < projects.size(); i++) {
            boolean last = i == projects.size() - 1;

            String thisProjectName = projects.get(i).getName();

            String expectedParentName = projects.get(i).getManifest().getParent();

            // The root of the chain has no following entry, so its expected parent is compared
            // with the empty string.
            String actualParentName = last ? "" : projects.get(i + 1).getName();

            if (!Objects.equals(expectedParentName, actualParentName)) {
                throw new ProjectInvalidException(String.format("Project '%s' expected parent '%s' but found '%s'",
                        thisProjectName, expectedParentName, actualParentName));
            }

            // the parent must be inheritable
            if (!last) {
                boolean parentInheritable = projects.get(i + 1).getManifest().isInheritable();

                if (!parentInheritable) {
                    throw new ProjectInvalidException(String.format("Project '%s' specifies a parent that is not inheritable: '%s'",
                        thisProjectName,
                        actualParentName));
                }
            }
        }

        return this;
    }

    @Override
    public String getName() {
        // Name and manifest always come from index 0, the project itself, never from an ancestor.
        return projects.get(0).getName();
    }

    @Override
    public ProjectManifest getManifest() {
        return projects.get(0).getManifest();
    }

    @Override
    public List<NamedManifest> getProjectInheritanceStructure() {
        // A read-only view, not a copy, so manifest replacements made later by applyChange show
        // through it.
        return Collections.unmodifiableList(projects);
    }

    @Override
    public Map<ProjectResourceId, ProjectResource> getAllResources() {
        // Raw resources of all projects in the chain, before inheritance is applied. Callers
        // cannot modify the map through this view.
        return Collections.unmodifiableMap(resources);
    }

    @Override
    public Optional<ProjectResource> getResource(ResourcePath path) {
        // Looks up the inherited effective map from AbstractProject, keyed by ResourcePath alone.
        // An absent path gives an empty Optional.
        return Optional.ofNullable(getEffectiveResources().get(path));
    }

    @Override
    public Optional<List<ProjectResource>> browse(@Nonnull ResourcePath path) {
        // The Optional is always present; a path with no children yields an empty list.
        return Optional.of(getEffectiveResources().values().stream()
                .filter(resource -> path.isParentOf(resource.getResourcePath()))
                .collect(Collectors.toList()));
    }

    @Override
    public List<ProjectSnapshot> getProjectSnapshots() {
        // Groups raw resource signatures by owning project name. Signatures that are equal
        // collapse in the set, and a project with no resources gets an empty set from get.
        SetMultimap<String, ResourceSignature> signatures = HashMultimap.create();

        resources
            .forEach((key, value) -> {
                String projectName = key.getProjectName();

                ResourceSignature signature = value.getResourceSignature();

                signatures.put(projectName, signature);
            });

        // One snapshot per chain entry, in chain order, each holding only that project's own
        // resources.
        return projects.stream()
            .map(namedManifest -> new ProjectSnapshot(
                namedManifest.getName(),
                namedManifest.getManifest(),
                signatures.get(namedManifest.getName())
            ))
            .collect(Collectors.toList());
    }

    /**
     * Applies every operation of every diff in order, under the instance lock. Create and modify
     * both put, so either overwrites an existing entry. A modify of an absent resource adds it
     * with a warning. A delete of an absent resource is only logged. A manifest change replaces
     * the first chain entry with the matching name, keeps its position, and does nothing else if
     * no entry matches. The effective state is recomputed only if at least one diff is non-empty;
     * otherwise an empty diff for this project comes back.
     */
    public synchronized ProjectDiff.EffectiveDiff applyChange(List<ProjectDiff.AbsoluteDiff> diffs) {
        // resources are indexed at project/path. so project name can be ignored here.

        for (ProjectDiff diff : diffs) {
            for (ChangeOperation operation : diff.getChangeOperations()) {
                if (operation instanceof ChangeOperation.CreateResourceOperation) {
                    ChangeOperation.CreateResourceOperation createOperation = (ChangeOperation.CreateResourceOperation) operation;

                    // Add project resource to resources map
                    resources.put(createOperation.getResourceId(), createOperation.getResource());

                    logger.tracef("Added resource with path %s to project %s",
                            createOperation.getResourceId().getResourcePath(), getName());
                } else if (operation instanceof ChangeOperation.DeleteResourceOperation) {
                    ChangeOperation.DeleteResourceOperation deleteOperation = (ChangeOperation.DeleteResourceOperation) operation;

                    ProjectResource deletionResult = resources.remove(deleteOperation.getResourceId());

                    if (deletionResult == null) {
                        logger.debugf("Tried to delete non-existent resource %s from project %s",
                                deleteOperation.getResourceId().getResourcePath(), getName());
                    } else {
                        logger.tracef("Deleted resource with path %s from project %s",
                                deleteOperation.getResourceId().getResourcePath(), getName());
                    }
                } else if (operation instanceof ChangeOperation.ModifyResourceOperation) {
                    ChangeOperation.ModifyResourceOperation modifyOperation = (ChangeOperation.ModifyResourceOperation) operation;

                    // Add or replace to the map; log a warning if this project & resource
                    // did not exist.
                    ProjectResource modifyResult = resources.put(modifyOperation.getResourceId(),
                            modifyOperation.getResource());

                    if (modifyResult == null) {
                        logger.warnf("Tried to modify non-existent resource %s in project %s. Will add instead",
                                modifyOperation.getResourceId(), getName());
                    } else {
                        logger.tracef("Replaced resource with path %s in project %s",
                                modifyOperation.getResourceId().getResourcePath(), getName());
                    }
                } else if (operation instanceof ChangeOperation.ManifestChangeOperation) {
                    ChangeOperation.ManifestChangeOperation manifestChangeOperation = (ChangeOperation.ManifestChangeOperation) operation;

                    String changedProjectName = manifestChangeOperation.getProjectName();

                    ProjectManifest changedManifest = manifestChangeOperation.getManifest();

                    // find project
                    int foundIndex = -1;
                    // Linear search that stops at the first entry whose name matches; a null name
                    // matches only a null entry name.
                    for (int i = 0; i < projects.size(); i++) {
                        if (Objects.equals(changedProjectName, projects.get(i).getName())) {
                            foundIndex = i;
                            break;
                        }
                    }

                    if (foundIndex >= 0) {
                        // Same name and same position in the chain; only the manifest is swapped.
                        projects.set(foundIndex, new NamedManifest(changedProjectName, changedManifest));
                    } else {
                        logger.tracef("ManifestChangeOperation indicates missing project %s", changedProjectName);
                    }
                }
            }
        }

        // only perform an effective diff if we did something that warrants it.
        if (diffs.stream().anyMatch(d -> !d.isEmpty())) {
            // Delegates to AbstractProject to rebuild the effective state and report what changed
            // in it.
            return updateEffectiveState();
        } else {
            return ProjectDiff.newEffectiveDiff(getName(), Collections.emptyList());
        }
    }

    public synchronized EffectiveProjectSnapshot getEffectiveSnapshot() {
        // Signatures of the merged, inherited resources. This differs from getProjectSnapshots,
        // which reports each project's own resources.
        Set<ResourceSignature> resourceSignatures = getEffectiveResources().values().stream()
            .map(ProjectResource::getResourceSignature)
            .collect(Collectors.toSet());

        return new EffectiveProjectSnapshot(
            getName(),
            getManifest(),
            resourceSignatures,
            getParentProjectNames()
        );
    }

    /**
     * Drops index 0, leaving the ancestor names nearest-first; for the chain [A, B, C] this gives
     * [B, C].
     */
    private List<String> getParentProjectNames() {
        return projects.stream().skip(1).map(NamedManifest::getName).collect(Collectors.toList());
    }

    /**
     * Computes the operations that would turn the given snapshot into the current effective state.
     * The snapshot must carry this project's name, or checkArgument throws
     * IllegalArgumentException. It must also carry the same ancestor list in the same order, or
     * DiffException is thrown.
     */
    public synchronized ProjectDiff.EffectiveDiff diff(EffectiveProjectSnapshot effectiveSnapshot)
        throws DiffException {
        String projectName = getName();

        Preconditions.checkArgument(Objects.equals(projectName, effectiveSnapshot.getProjectName()),
            "this project name (%s) differs from snapshot project name (%s)",
            projectName,
            effectiveSnapshot.getProjectName());

        List<String> inheritedProjectNames = getParentProjectNames();

        if (!Objects.equals(inheritedProjectNames, effectiveSnapshot.getParentProjects())) {
            throw new DiffException("diff failed: project hierarchy changed",
                inheritedProjectNames, effectiveSnapshot.getParentProjects());
        }

        Map<ResourcePath, ProjectResource> currentResources = getEffectiveResources();

        // Collectors.toMap throws IllegalStateException if two signatures share a resource id, so
        // each id may appear only once in the snapshot.
        Map<ProjectResourceId, ResourceSignature> snapshotSignatures = effectiveSnapshot.getSignatures().stream()
            .collect(Collectors.toMap(ResourceSignature::getResourceId, rs -> rs));

        Map<ProjectResourceId, ResourceSignature> currentSignatures = currentResources.values().stream()
            .map(ProjectResource::getResourceSignature)
            .collect(Collectors.toMap(ResourceSignature::getResourceId, rs -> rs));

        List<ChangeOperation> changeOperations = new ArrayList<>();

        // Resources that exist in the current state but not in the snapshot... need to be created
        Sets.difference(currentSignatures.keySet(), snapshotSignatures.keySet())
            .forEach(id -> {
                // The effective map is keyed by path only, so the id's path is enough to find the
                // current resource.
                ProjectResource resource = currentResources.get(id.getResourcePath());
                changeOperations.add(ChangeOperation.newCreateOp(resource));
            });

        // Resources that exist in the snapshot but not the current state... need to be deleted
        Sets.difference(snapshotSignatures.keySet(), currentSignatures.keySet())
            .forEach(id -> {
                ResourceSignature signature = snapshotSignatures.get(id);
                changeOperations.add(ChangeOperation.newDeleteOp(signature));
            });

        // Resources that exist in both, but their signatures are different... need to be modified
        Sets.intersection(currentSignatures.keySet(), snapshotSignatures.keySet())
            .forEach(id -> {
                ResourceSignature currentSignature = currentSignatures.get(id);
                ResourceSignature snapshotSignature = snapshotSignatures.get(id);

                if (!Objects.equals(currentSignature, snapshotSignature)) {
                    ProjectResource currentResource = currentResources.get(currentSignature.getResourceId().getResourcePath());
                    // The modify op pairs the current resource with the old snapshot signature, so
                    // the receiver can tell which version it is replacing.
                    changeOperations.add(ChangeOperation.newModifyOp(currentResource, snapshotSignature));
                }
            });

        ProjectManifest manifest = getManifest();

        // Only the top project's manifest is compared; ancestor manifest changes show up only
        // through the resources they affect.
        if (!Objects.equals(manifest, effectiveSnapshot.getProjectManifest())) {
            changeOperations.add(ChangeOperation.newManifestChangeOp(projectName, manifest));
        }


        return ProjectDiff.newEffectiveDiff(projectName, changeOperations);
    }

    /**
     * Thrown when the ancestor chain differs, carrying both lists so a caller can report or
     * resynchronize instead of applying a diff.
     */
    public static class DiffException extends Exception {

        private final List<String> currentHierarchy;
        private final List<String> snapshotHierarchy;

        public DiffException(String message, List<String> currentHierarchy, List<String> snapshotHierarchy) {
            super(message);

            this.currentHierarchy = currentHierarchy;
            this.snapshotHierarchy = snapshotHierarchy;
        }

        public List<String> getCurrentHierarchy() {
            return currentHierarchy;
        }

        public List<String> getSnapshotHierarchy() {
            return snapshotHierarchy;
        }
    }

    /**
     * An immutable snapshot of the current state of a runtime project.
     */
    public static class EffectiveProjectSnapshot extends ProjectSnapshot {

        /**
         * Ancestor names nearest-first, matching what getParentProjectNames produced when the
         * snapshot was taken; diff compares them for equality.
         */
        private final ImmutableList<String> parentProjects;

        /**
         * Creates a new instance.
         *
         * @param projectName     the name of the project snapshotted
         * @param projectManifest the manifest for the snapshotted project
         * @param signatures      the signatures of the resources contained in the project
         * @param parentProjects  the effective parent projects for the snapshot
         */
        EffectiveProjectSnapshot(
            @Nonnull String projectName,
            @Nonnull ProjectManifest projectManifest,
            @Nonnull Set<ResourceSignature> signatures,
            @Nonnull Collection<String> parentProjects
        ) {
            super(projectName, projectManifest, signatures);

            // Copied into an immutable list, so the snapshot cannot be altered through the
            // caller's collection.
            this.parentProjects = ImmutableList.copyOf(parentProjects);
        }

        public ImmutableList<String> getParentProjects() {
            return parentProjects;
        }

        public static class GsonAdapter implements JsonSerializer<EffectiveProjectSnapshot>, JsonDeserializer<EffectiveProjectSnapshot> {

            /**
             * The base adapter handles name, manifest and signatures; this adapter only adds or
             * reads the parentProjects array.
             */
            ProjectSnapshot.GsonAdapter superAdapter = new ProjectSnapshot.GsonAdapter();

            @Override
            public EffectiveProjectSnapshot deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                ProjectSnapshot snapshot = superAdapter.deserialize(json, typeOfT, context);

                // An absent parentProjects array gives an empty list, the same as a root project
                // with no ancestors.
                List<String> parentProjects = JsonUtilities.readArray(json, "parentProjects")
                    .map(array -> Streams.stream(array)
                        .map(JsonElement::getAsString)
                        .collect(Collectors.toList())
                    )
                    .orElse(Collections.emptyList());

                return new EffectiveProjectSnapshot(
                    snapshot.getProjectName(),
                    snapshot.getProjectManifest(),
                    snapshot.getSignatures(),
                    parentProjects
                );
            }

            @Override
            public JsonElement serialize(EffectiveProjectSnapshot src, Type typeOfSrc, JsonSerializationContext context) {
                // Starts from the base JSON object and adds parentProjects to it, so the base
                // fields stay where the base adapter puts them.
                JsonObject obj = superAdapter.serialize(src, typeOfSrc, context).getAsJsonObject();

                JsonArray parentProjectsArray = new JsonArray();
                src.parentProjects.forEach(parentProjectsArray::add);

                obj.add("parentProjects", parentProjectsArray);

                return obj;
            }
        }
    }

    public static class GsonAdapter implements JsonSerializer<RuntimeProject>, JsonDeserializer<RuntimeProject> {

        @Override
        public RuntimeProject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // An anonymous TypeToken subclass captures the generic List<NamedManifest> type so
            // context.deserialize can build the list elements.
            Type listOfNamedManifests = new TypeToken<List<NamedManifest>>() {
            }.getType();

            // An absent projects array gives an empty list, but the constructor reads the first
            // entry, so the input must hold at least one project.
            List<NamedManifest> projects = JsonUtilities.readArray(json, "projects")
                .map(projectsArray -> (List<NamedManifest>) context.deserialize(projectsArray, listOfNamedManifests))
                .orElse(Collections.emptyList());

            Map<ProjectResourceId, ProjectResource> resources = new HashMap<>();

            // Each element is read as an ImmutableProjectResource and keyed by its own resource
            // id; a later element with the same id replaces an earlier one.
            JsonUtilities.readArray(json, "resources")
                .ifPresent(resourcesArray -> resourcesArray.forEach(element -> {
                    ProjectResource r = context.deserialize(element, ImmutableProjectResource.class);
                    resources.put(r.getResourceId(), r);
                }));

            // The chain is not validated here; callers needing the parent checks must call
            // validate or validateOrThrow.
            return new RuntimeProject(projects, resources);
        }

        @Override
        public JsonElement serialize(RuntimeProject project, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();

            obj.add("projects", context.serialize(project.projects));

            JsonArray resources = new JsonArray();

            // Only the values are written; keys are rebuilt from each resource's id on read.
            // Iteration order of the concurrent map is unspecified.
            project.resources.values()
                .forEach(r -> resources.add(context.serialize(r, ImmutableProjectResource.class)));

            obj.add("resources", resources);

            return obj;
        }
    }


    /**
     * Builds the chain with this project's manifest first, followed by the supplied parent
     * manifests, and validates it in build. Defaults are an enabled, inheritable project with no
     * parent and no resources.
     */
    public static class RuntimeProjectBuilder {
        private final String name;

        private String title = "";

        private String description = "";

        private boolean enabled = true;

        private String parentProject = null;

        private boolean inheritable = true;

        private Map<ProjectResourceId, ProjectResource> resources = new HashMap<>();

        private List<NamedManifest> parentManifests = new ArrayList<>();

        public RuntimeProjectBuilder(@Nonnull String name) {
            this.name = name;
        }

        public RuntimeProjectBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RuntimeProjectBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public RuntimeProjectBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public RuntimeProjectBuilder setInheritable(boolean inheritable) {
            this.inheritable = inheritable;
            return this;
        }

        public RuntimeProjectBuilder setParentProject(String parentProject) {
            this.parentProject = parentProject;
            return this;
        }

        /**
         * Takes a copy, and null resets to an empty map, so later addResource calls never touch
         * the caller's map.
         */
        public RuntimeProjectBuilder setResources(Map<ProjectResourceId, ProjectResource> resources) {
            if (resources == null) {
                this.resources = new HashMap<>();
            } else {
                this.resources = new HashMap<>(resources);
            }
            return this;
        }

        /**
         * Parents are expected nearest-first, since build appends them directly after this
         * project.
         */
        public RuntimeProjectBuilder setParentManifests(List<NamedManifest> parentManifests) {
            if (parentManifests == null) {
                this.parentManifests = new ArrayList<>();
            } else {
                this.parentManifests = new ArrayList<>(parentManifests);
            }
            return this;
        }

        public RuntimeProjectBuilder addResource(ProjectResource resource) {
            // The key uses the resource's own project name, not the builder's name, so a resource
            // from another project keeps its owner.
            ProjectResourceId id = new ProjectResourceId(resource.getProjectName(), resource.getResourcePath());

            // A duplicate id is only logged at debug level and then overwritten.
            if (resources.containsKey(id)) {
                LoggerEx.newBuilder().build(getClass())
                    .debugf("Resource with id '%s' already exists. New resource will overwrite existing builder entry.", id.toString());
            }

            resources.put(id, resource);
            return this;
        }

        /**
         * Unlike the one-argument form, this keys the resource under the builder's name and the
         * given type and path, whatever id the resource itself reports.
         */
        public RuntimeProjectBuilder addResource(ProjectResource resource, String path, ResourceType resourceType) {
            if (resources == null) {
                resources = new HashMap<>();
            }

            ResourcePath resourcePath = new ResourcePath(resourceType, path);

            ProjectResourceId id = new ProjectResourceId(name, resourcePath);

            resources.put(id, resource);

            return this;
        }

        public RuntimeProject build() throws ProjectInvalidException {
            Preconditions.checkNotNull(resources);
            Preconditions.checkNotNull(parentManifests);

            // Argument order is title, description, enabled, inheritable, parent.
            ProjectManifest manifest = new ProjectManifest(
                title,
                description,
                enabled,
                inheritable,
                parentProject
            );

            List<NamedManifest> projects = new ArrayList<>();

            projects.add(new NamedManifest(name, manifest));

            // For example, name "child" with parentProject "base" and parentManifests [base with
            // empty parent] gives the chain [child, base]. This passes validation when base is
            // inheritable.
            projects.addAll(parentManifests);

            // Throws ProjectInvalidException if the parent name does not match the first parent
            // manifest, or if that parent is not inheritable.
            return RuntimeProject.createAndValidate(projects, resources);
        }
    }
}
