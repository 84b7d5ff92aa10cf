/*
 * Manages gateway projects on top of the generic resource-collection manager. Project names,
 * manifests and resources come from a projects directory on disk, and also from an in-memory map
 * of immutable project imports, which take precedence over a disk project with the same name. The
 * create, createOrReplace, push and delete calls each write a gateway audit record and then
 * delegate to the superclass. Two lifecycle factories follow every project. One holds per-project
 * script managers, tag managers and diagnostics; the other registers a per-project resource-count
 * gauge and audits resource changes. Project startup and shutdown scripts follow the redundancy
 * activity level through a listener that reacts when the gateway enters or leaves Active.
 */
package com.garvozo.ignition.gateway.project;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionImmutableException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.resourcecollection.PartialPushResult;
import com.garvozo.ignition.gateway.resourcecollection.PushOperation;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionFileTree;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycleFactory;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManager;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionManagerImpl;
import com.garvozo.ignition.gateway.resourcecollection.ResourceTreeFileWatcher;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.python.core.PyDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnitionProjectManager extends ResourceCollectionManagerImpl implements ProjectManager, LegacyProjectScriptManager {
    private static final Logger logger = LoggerFactory.getLogger("gateway.ProjectManager");


    private final ProjectScriptLifecycleFactory scriptFactory;
    private final ProjectAuditLifecycleFactory auditLifecycleFactory;
    private final Timer saveTimer;

    /**
     * Registered with the redundancy manager in onStartup and removed in onShutdown, so state
     * changes reach the scripts only while the manager is running.
     */
    private final DelayedStartupListener dsl = new DelayedStartupListener();
    private final GatewayContext context;
    /**
     * Volatile because isReadyForScheduling may be read from other threads. It is set in onStartup
     * right after the script factory starts, and nothing in this class sets it back to false.
     */
    private volatile boolean isReadyForScheduling;

    /**
     * Keyed by project name. Entries here are merged into the collection names, manifests and
     * resources that the superclass reads, in place of any disk folder with the same name. The map
     * is synchronized because add, update and remove may run while a reload is reading it.
     */
    private final Map<String, ProjectImport> immutableProjects = Collections.synchronizedMap(new HashMap<>());

    /**
     * Hands the superclass the collection type name "projects", the resolved root directory, the
     * file watcher, the project encoder and gateway services. It then publishes metrics under
     * "projects.*"; several of them wrap timers and counters that the superclass owns, such as the
     * scan timer, notificationTimer, pushesInProgress and pushTimer.
     */
    IgnitionProjectManager(GatewayContext context, ResourceTreeFileWatcher resourceTreeFileWatcher) {
        super(
            "projects",
            getProjectsDir(context),
            false, resourceTreeFileWatcher, ProjectEncoder.get(),
            context::getAuditManager,
            context.getExecutorService(),
            context.getRedundancyManager(), context.getMetricRegistry());
        this.context = context;
        scriptFactory = new ProjectScriptLifecycleFactory(this);
        auditLifecycleFactory = new ProjectAuditLifecycleFactory(this, context);


        // Wraps each push below, so it times every save that goes through this manager.
        saveTimer = MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "saves")
            .description("Project Saves")
            .getOrAddTimer();

        // The gauge calls getNames on every read, so the count includes immutable imports as well
        // as disk projects.
        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "count")
            .description("Project Count")
            .units("projects")
            .getOrAddGauge(() -> getNames().size());

        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "disk-scan")
            .description("Project Disk Scans")
            .addDelegateTimer(getScanTimer());

        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "notification-handlers")
            .description("Project Change Notifications")
            .addDelegateTimer(notificationTimer);

        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "notification-queue")
            .description("Project Notification Queue")
            .getOrAddGauge(this::getNotificationQueueLength);

        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "change-queue")
            .description("Project Change Queue")
            .units("changes")
            .addDelegateCounter(pushesInProgress);

        MetricBuilder.newBuilder()
            .registry(context.getMetricRegistry())
            .name("projects", "push")
            .description("Project Changes")
            .addDelegateTimer(pushTimer);
    }

    /**
     * Builds a watcher on the resolved projects directory that looks for "project.json" files.
     * Both the watcher and the manager use the same directory helper, so they always agree on the
     * root.
     */
    public static IgnitionProjectManager create(GatewayContext context) {
        Path projectsDir = getProjectsDir(context);
        Path defaultProjectsDir = context.getSystemManager().getDataDir().toPath().resolve("projects").toAbsolutePath();

        // Logs only when the resolved directory differs from the absolute path
        // "<dataDir>/projects".
        if (!projectsDir.equals(defaultProjectsDir)) {
            logger.info("Using custom projects dir: {}", projectsDir);
        }

        var resourceTreeFileWatcher = new ResourceTreeFileWatcher(
            projectsDir,
            context.getExecutorService(),
            "project.json",
            ProjectEncoder.get());

        return new IgnitionProjectManager(context, resourceTreeFileWatcher);
    }

    @Override
    protected void onStartup() {
        // The superclass starts first, so project collections exist before the factories create
        // their per-project lifecycles.
        super.onStartup();
        scriptFactory.startup();
        this.isReadyForScheduling = true;
        auditLifecycleFactory.startup();

        // Add a listener to the redundancy manager, before the current state is read, so a
        // decision made in between is still delivered.
        context.getRedundancyManager().addRedundancyStateListener(dsl);

        RedundancyState state = context.getRedundancyManager().getCurrentState();
        // Feeds the current state in as well, so a gateway that is already Active runs project
        // startup scripts without waiting for a later state change.
        dsl.redundancyStateChanged(state);

        // The entity's child count and child list are suppliers, so they reflect the projects at
        // the time they are read. Children are sorted case-insensitively by name; for example,
        // "beta" and "Alpha" are listed as Alpha, then beta.
        context.getEntityManager().getConfigurationEntity().addChild("Projects", b -> b
            .description(
                "Projects are the primary unit of application organization in Ignition. They are configured" +
                    "in the Ignition Designer."
            )
            .navigation("Platform", nav -> nav
                .navAction("View Projects", "/app/platform/system/projects")
            )
            .children(
                () -> getNames().size(),
                () -> getManifests()
                    .entrySet().stream()
                    .sorted((p1, p2) -> p1.getKey().compareToIgnoreCase(p2.getKey()))
                    .map(entry -> buildProjectEntity(entry.getKey(), entry.getValue()))
            )
        );
    }

    /**
     * Enablement is passed as a method reference, so it is read from this manifest instance on
     * demand rather than copied now.
     */
    Entity buildProjectEntity(String name, ResourceCollectionManifest manifest) {
        return new EntityBuilder(name)
            .description(manifest.description())
            .enablement(manifest::enabled)
            .build();
    }

    @Override
    protected void onShutdown() {
        // The superclass shuts down before the factories, and the redundancy listener is removed
        // last.
        super.onShutdown();
        scriptFactory.shutdown();
        auditLifecycleFactory.shutdown();
        context.getRedundancyManager().removeRedundancyStateListener(dsl);
    }

    /**
     * Returns null instead of throwing when no script lifecycle exists for the name.
     * createTempScriptManager and the two tag lookups below behave the same way.
     */
    public ScriptManager getProjectScriptManager(String projectName) {
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getScriptManager)
            .orElse(null);
    }

    public ScriptManager createTempScriptManager(String projectName) {
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::createTempScriptManager)
            .orElse(null);
    }

    @Override
    public TagManager getProjectTagManager(String projectName) {
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getTagManager)
            .orElse(null);
    }

    @Override
    public TagHistoryManager getProjectTagHistoryManager(String projectName) {
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getTagHistoryManager)
            .orElse(null);
    }

    /**
     * Get the overrideable global props contained within the project.
     *
     * @return the {@link GlobalProps} for the specified project
     */
    @Override
    public GlobalProps getProjectProps(String projectName) throws ResourceCollectionNotFoundException {
        // Unlike the lookups above, a project without a lifecycle ends in
        // ResourceCollectionNotFoundException here.
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getGlobalProps)
            .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));
    }

    public void restartScripting() {
        scriptFactory.restartAll();
    }

    /**
     * Returns an empty list when the project has no script lifecycle.
     */
    public List<ProjectScriptDiagnostic> getProjectScriptDiagnostics(String projectName, ProjectScriptDiagnostic.DiagnosticType type) {
        return scriptFactory.getLifecycle(projectName).map(lifecycle -> lifecycle.getScriptDiagnostics(type))
            .orElse(Collections.emptyList());
    }

    /**
     * The older form, with the script type given as the ordinal of its
     * {@link ProjectScriptDiagnostic.DiagnosticType}.
     */
    @Override
    public List<ProjectScriptDiagnostic> getProjectScriptDiagnostics(String projectName, int type) {
        // The int is used directly as an array index into values(). For example, 0 selects the
        // first constant, and a negative or too-large value throws ArrayIndexOutOfBoundsException.
        return getProjectScriptDiagnostics(projectName, ProjectScriptDiagnostic.DiagnosticType.values()[type]);
    }

    @Override
    public List<ScriptExecutionReport> getProjectScriptExecutionReports(String projectName) {
        return scriptFactory.getLifecycle(projectName).map(ProjectScriptLifecycle::getScriptExecutionReports)
            .orElse(Collections.emptyList());
    }

    public void invokeGWMessageHandler(
        String projectName,
        String messageHandlerName,
        PyDictionary messageParams,
        MessageResultHandler handler,
        Properties properties
    ) throws MessageHandlerException {
        // Checks are made in order: existence, then enabled, then not inheritable. The first check
        // that fails decides the message.
        ResourceCollectionManifest manifest = getManifests().get(projectName);
        if (manifest == null) {
            throw new MessageHandlerException(String.format("Project '%s' does not exist.", projectName));
        }
        if (!manifest.enabled()) {
            throw new MessageHandlerException(String.format("Project '%s' is disabled.", projectName));
        }
        if (manifest.inheritable()) {
            throw new MessageHandlerException(String.format("Project '%s' is inheritable and cannot execute message handler scripts.", projectName));
        }
        Optional<ProjectScriptLifecycle> scriptLifecycle = scriptFactory.getLifecycle(projectName);
        // When the project passes the checks but has no script lifecycle, the method returns
        // without dispatching and without an error.
        if (scriptLifecycle.isPresent()) {
            scriptLifecycle.get().dispatchScriptMessage(messageHandlerName, messageParams, handler, properties);
        }
    }

    @Override
    public void create(
        String projectName, ResourceCollectionManifest manifest, List<Resource> resources
    ) throws IllegalArgumentException, IOException, NameInUseException {
        // The audit record is written before super.create, so one is recorded even when creation
        // then fails, for example with NameInUseException.
        audit(projectName, "project created");
        super.create(projectName, manifest, resources);
    }

    @Override
    public void createOrReplace(String projectName, ResourceCollectionManifest manifest, List<Resource> resources) throws IllegalArgumentException, IOException, ResourceCollectionImmutableException {
        audit(projectName, "project createOrReplace");
        super.createOrReplace(projectName, manifest, resources);
    }

    @Override
    public CompletableFuture<Void> push(PushOperation pushOperation) throws PushException {
        // Only the first change's collection name is used as the audit target, and an operation
        // with no changes is not audited.
        if (!pushOperation.getChanges().isEmpty()) {
            audit(pushOperation.getChanges().get(0).getResourceCollectionName(), "project updated");
        }

        // This is just for instrumentation
        try (var ignored = saveTimer.time()) {
            // The timer closes as soon as super.push returns its future, so it measures the call
            // up to that point, not the completion of the future.
            return super.push(pushOperation);
        }
    }

    @Override
    public PartialPushResult pushPartial(PushOperation operation) {
        // Every partial push fails at once; no audit is written and the save timer is not touched.
        throw new UnsupportedOperationException("Partial pushes are not supported for projects");
    }

    @Override
    public void delete(String projectName) throws IOException, ResourceCollectionNotFoundException, ResourceCollectionImmutableException {
        audit(projectName, "project deleted");
        super.delete(projectName);
    }

    /**
     * Nothing is recorded when the gateway has no audit profile. When no audit context is active,
     * AuditContext.unknown(0) supplies one. The originating system is built from the gateway's
     * system name and the project name.
     */
    private void audit(String projectName, String action) {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(0));
            gatewayAuditProfile.audit(
                auditContext.toRecordBuilder()
                    .setAction(action)
                    .setActionTarget(projectName)
                    .setOriginatingContext(1)
                    .setOriginatingSystem(new QualifiedPath.Builder()
                        .setSystem(context.getSystemPropertiesManager().getSystemName())
                        .setProject(projectName)
                        .build()
                        .toString()
                    )
                    .setTimestamp(new Date())
                    .build()
            );
        }
    }

    /**
     * putIfAbsent checks and inserts in one step. On a name clash the existing import stays in
     * place and the call throws. On success a reload without a disk scan makes the new project
     * visible through getCollectionNames.
     */
    public void addImmutableProject(ProjectImport project) {
        Objects.requireNonNull(project, "Immutable project cannot be null");
        ProjectImport clash = immutableProjects.putIfAbsent(project.getName(), project);
        if (clash == null) {
            // Reload (without full disk scan) to register
            reloadWithoutScan();
        } else {
            throw new IllegalArgumentException(
                String.format("Immutable project %s already exists", project.getName())
            );
        }
    }

    public void updateImmutableProject(ProjectImport project) throws ResourceCollectionNotFoundException {
        Objects.requireNonNull(project, "Immutable project cannot be null");
        // replace only swaps an existing entry, so an unknown name raises
        // ResourceCollectionNotFoundException and the map is left unchanged.
        ProjectImport oldCopy = immutableProjects.replace(project.getName(), project);
        if (oldCopy != null) {
            reloadWithoutScan();
        } else {
            throw new ResourceCollectionNotFoundException(project.getName());
        }
    }

    public void removeImmutableProject(String projectName) throws ResourceCollectionNotFoundException {
        Objects.requireNonNull(projectName, "Project name cannot be null");
        // After removal, a later reload falls back to a disk project of the same name, if one
        // exists.
        ProjectImport oldCopy = immutableProjects.remove(projectName);
        if (oldCopy != null) {
            reloadWithoutScan();
        } else {
            throw new ResourceCollectionNotFoundException(projectName);
        }
    }

    @Override
    public boolean isMutable(String projectName) {
        // A name that is not in the immutable map counts as mutable even if no such project
        // exists.
        return !immutableProjects.containsKey(projectName);
    }

    @Override
    protected List<String> getCollectionNames(ResourceCollectionFileTree tree) {
        // Immutable names come first, in the map's iteration order, followed by disk names that do
        // not clash with them. For example, immutable {A} and disk [A, B] give [A, B], and A is
        // served from the import.
        Set<String> immutableNames = immutableProjects.keySet();
        List<String> diskNames = tree.getCollectionNames();

        return Stream.concat(
            immutableNames.stream(),
            diskNames.stream().filter(s -> !immutableNames.contains(s))
        ).toList();
    }

    @Override
    protected ResourceCollectionManifest getManifest(ResourceCollectionFileTree tree, String collectionName) {
        // The immutable import takes precedence over a disk folder of the same name.
        if (immutableProjects.containsKey(collectionName)) {
            return immutableProjects.get(collectionName).getManifest();
        }
        return super.getManifest(tree, collectionName);
    }

    @Override
    protected List<Resource> getResources(ResourceCollectionFileTree tree, String collectionName) throws IOException {
        if (immutableProjects.containsKey(collectionName)) {
            // Copies the import's resources into an unmodifiable list.
            return immutableProjects.get(collectionName).resources().stream().toList();
        }
        return super.getResources(tree, collectionName);
    }

    @NonNull
    public static Path getProjectsDir(GatewayContext context) {
        // Passes the PROJECT_DIRECTORY property key and the default folder name "projects" to the
        // inherited resolveRootDir; create compares the result with "<dataDir>/projects" to decide
        // whether to log a custom location.
        return resolveRootDir(
            context,
            SystemProps.PROJECT_DIRECTORY,
            "projects",
            logger
        );
    }

    public boolean isReadyForScheduling() {
        return isReadyForScheduling;
    }

    /**
     * Turns changes in redundancy activity level into one-shot tasks on the execution manager.
     * Each task runs either the startup scripts or the shutdown scripts of every project script
     * lifecycle.
     */
    private class DelayedStartupListener extends RedundancyStateAdapter implements Runnable {

        /**
         * Starts as null, so the first state that reports Active counts as a transition into
         * Active.
         */
        volatile ActivityLevel previousLevel = null;
        /**
         * Written by the listener and read by run on an executor thread; volatile so run sees the
         * latest value.
         */
        volatile boolean runStartup = false;

        @Override
        public synchronized void redundancyStateChanged(RedundancyState newState) {
            if (context != null) {
                // The scripts are run via an execution task
                if (previousLevel != ActivityLevel.Active &&
                    newState.getActivityLevel() == ActivityLevel.Active) {
                    // Run the startup script
                    runStartup = true;
                    context.getExecutionManager().executeOnce(this);
                }

                if (previousLevel == ActivityLevel.Active &&
                    newState.getActivityLevel() != ActivityLevel.Active) {
                    // Run the shutdown script
                    runStartup = false;
                    context.getExecutionManager().executeOnce(this);
                }
            }

            // Updated on every state, even when no task is scheduled, so only a real move into or
            // out of Active schedules work.
            previousLevel = newState.getActivityLevel();
        }

        @Override
        public void run() {
            // Acts on every lifecycle the script factory holds when the task runs, and reads
            // runStartup at that moment.
            scriptFactory.getLifecycles().forEach(psl -> {
                if (runStartup) {
                    psl.runStartupScript();
                } else {
                    psl.runShutdownScript();
                }
            });
        }
    }

    /**
     * An inner class so each ProjectScriptLifecycle is created with the manager's GatewayContext.
     * Its collection filter accepts every project, and its resource filter passes all resources.
     */
    private class ProjectScriptLifecycleFactory extends ResourceCollectionLifecycleFactory<ProjectScriptLifecycle> {
        ProjectScriptLifecycleFactory(ResourceCollectionManager projectManager) {
            super(projectManager);
        }

        @Override
        public ProjectScriptLifecycle createLifecycle(RuntimeResourceCollection project) {
            return new ProjectScriptLifecycle(context, project);
        }

        protected ResourceFilter getResourceFilter() {
            return ResourceFilter.ALL_RESOURCES;
        }

        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            return p -> true;
        }

        /**
         * Calls restartScriptConfig on each current project lifecycle in turn.
         */
        public void restartAll() {
            for (ProjectScriptLifecycle lifecycle : getLifecycles()) {
                lifecycle.restartScriptConfig();
            }
        }
    }

    /**
     * A static nested class, so the GatewayContext is passed in and stored rather than taken from
     * the outer instance.
     */
    private static class ProjectAuditLifecycleFactory extends ResourceCollectionLifecycleFactory<ProjectAuditLifecycle> {
        private final GatewayContext context;

        ProjectAuditLifecycleFactory(ProjectManager manager, GatewayContext context) {
            super(manager);
            this.context = context;
        }

        @Override
        public ProjectAuditLifecycle createLifecycle(RuntimeResourceCollection project) {
            return new ProjectAuditLifecycle(context, project);
        }

        protected ResourceFilter getResourceFilter() {
            return ResourceFilter.ALL_RESOURCES;
        }

        public Predicate<RuntimeResourceCollection> getResourceCollectionFilter() {
            return p -> true;
        }
    }

    /**
     * Per-project lifecycle that owns the project's metrics and writes an audit record for each
     * batch of created, modified or deleted resources.
     */
    private static class ProjectAuditLifecycle extends ResourceCollectionLifecycle {

        private final GatewayContext context;

        ProjectAuditLifecycle(GatewayContext context, RuntimeResourceCollection project) {
            super(project);
            this.context = context;
        }

        /**
         * Registers a gauge named "projects.<name>.resources" that counts the collection's
         * resources each time it is read.
         */
        protected void onStartup(List<Resource> list) {
            new MetricBuilder()
                .registry(context.getMetricRegistry())
                .name("projects", getResourceCollection().getName(), "resources")
                .getOrAddGauge(() -> getResourceCollection().getResources().size());
        }

        /**
         * Removes every registered metric whose name starts with "projects.<name>", which includes
         * the gauge added in onStartup.
         */
        protected void onShutdown(List<ResourceId> list) {
            context.getMetricRegistry().removeMatching(
                MetricFilter.startsWith("projects." + getResourceCollection().getName())
            );
        }

        /**
         * Writes nothing when the project has no audit profile. The action value is the
         * comma-joined list of affected resource paths.
         */
        private void audit(String operation, List<ResourcePath> affectedResources) {
            RuntimeResourceCollection project = getResourceCollection();
            String projectName = project.getName();
            AuditProfile profile = context.getAuditManager().getProfileForProject(projectName);
            if (profile != null) {
                String resourcePaths = affectedResources.stream().map(ResourcePath::toString).collect(Collectors.joining(", "));
                AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.unknown(0));
                // Each path gives one actor: the resource's verified LastModification actor, or
                // else the current context's actor. The actor list has duplicates removed. A path
                // with no current resource, such as a deleted one, falls back to the context
                // actor. For example, two paths last changed by actor X plus one unverifiable path
                // give "X, <context actor>".
                String actors = affectedResources.stream()
                    .flatMap(path -> project.getResource(path)
                        .filter(LastModification::verify)
                        .flatMap(LastModification::of)
                        .map(LastModification::actor)
                        .or(() -> Optional.of(auditContext.getActor()))
                        .stream()
                    )
                    .distinct()
                    .collect(Collectors.joining(", "));

                profile.audit(
                    auditContext.toRecordBuilder()
                        .setAction(operation)
                        .setActionTarget(projectName)
                        .setActionValue(resourcePaths)
                        .setActor(actors)
                        .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString())
                        .build()
                );
            }
        }

        protected void onResourcesCreated(List<Resource> resources) {
            audit("resources created", resources.stream().map(Resource::getResourcePath).toList());
        }

        protected void onResourcesModified(List<Resource> resources) {
            audit("resources modified", resources.stream().map(Resource::getResourcePath).toList());
        }

        protected void onResourcesDeleted(List<ResourceId> resources) {
            // Deleted resources are passed as ids, so their paths come from ResourceId rather than
            // from Resource.
            audit("resources deleted", resources.stream().map(ResourceId::getResourcePath).toList());
        }
    }
}
