/*
 * Runs gateway projects on top of the base project manager. It adds two per-project lifecycle
 * factories: one builds a scripting runtime (script, tag and tag history managers plus global
 * props) for each project, and one records resource changes to that project's audit profile.
 * Project create, replace, push and delete calls first write a record to the gateway audit profile
 * and then delegate to the superclass. Startup starts the base manager, then both factories, then
 * waits for redundancy to decide before running startup scripts once; shutdown stops the base
 * manager before the factories. The projects directory and the watcher's scan interval come from
 * system properties, with defaults.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.NameInUseException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.python.core.PyDictionary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IgnitionProjectManager extends BaseProjectManager implements ProjectManager, LegacyProjectScriptManager {

    /**
     * Read as seconds, because it is passed to Duration.ofSeconds, so the default poll interval is
     * 300 seconds.
     */
    static final long DEFAULT_SCAN_FREQUENCY = 5 * 60;  // 5 minutes

    static final String PROPERTY_PROJECTS_DIR = "ignition.projects.dir";
    static final String PROPERTY_SCAN_FREQUENCY = "ignition.projects.scanFrequency";

    private static final Logger logger = LoggerFactory.getLogger("gateway.ProjectManager");

    /**
     * Built at field initialization with this, so it exists before the constructor body runs; the
     * audit factory is built in the constructor because it also needs the context.
     */
    private final ProjectScriptLifecycleFactory scriptFactory = new ProjectScriptLifecycleFactory(this);
    private final ProjectAuditLifecycleFactory auditLifecycleFactory;

    IgnitionProjectManager(GatewayContext context, ProjectFileWatcher projectFileWatcher) {
        super(getProjectsDir(context), projectFileWatcher, context.getExecutorService(), context);

        auditLifecycleFactory = new ProjectAuditLifecycleFactory(this, context);
    }

    public static IgnitionProjectManager create(GatewayContext context) {
        Path projectsDir = getProjectsDir(context);
        // The watcher polls the resolved projects directory at the configured interval and shares
        // the gateway's executors; the constructor resolves the same directory again for the
        // superclass.
        ProjectFileWatcher projectFileWatcher = new ProjectFileWatcher(
            projectsDir,
            Duration.ofSeconds(getScanFrequency()),
            context.getExecutorService(),
            context.getScheduledExecutorService()
        );

        return new IgnitionProjectManager(context, projectFileWatcher);
    }

    @Override
    protected void onStartup() {
        // The factories start only after the base manager has started.
        super.onStartup();

        scriptFactory.startup();
        auditLifecycleFactory.startup();

        // We want the startup script to run only at the very start of the gateway.
        final var dsl = new DelayedStartupListener();
        // The listener is registered before the current state is read, so a decision made in
        // between is still delivered; the listener acts on the first decided state only.
        context.getRedundancyManager().addRedundancyStateListener(dsl);

        // A decision reached before the listener was registered would never be delivered as an
        // event, so the current state is fed in directly; the listener's flag keeps a second
        // delivery from running the scripts twice.
        final var state = context.getRedundancyManager().getCurrentState();
        dsl.redundancyStateChanged(state);
    }

    @Override
    protected void onShutdown() {
        super.onShutdown();

        scriptFactory.shutdown();
        auditLifecycleFactory.shutdown();
    }

    /**
     * Gets the script manager attached to a project, or null if none exists.
     */
    public ScriptManager getProjectScriptManager(String projectName) {
        // An absent lifecycle (unknown project, or none created yet) maps to null rather than an
        // exception.
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getScriptManager)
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

    @Override
    public GlobalProps getProjectProps(String projectName) throws ProjectNotFoundException {
        // Unlike the sibling getters, a missing lifecycle raises ProjectNotFoundException instead
        // of returning null.
        return scriptFactory.getLifecycle(projectName)
            .map(ProjectScriptLifecycle::getGlobalProps)
            .orElseThrow(() -> new ProjectNotFoundException(projectName));
    }

    public void restartScripting() {
        scriptFactory.restartAll();
    }

    public List<ProjectScriptDiagnostic> getProjectScriptDiagnostics(String projectName, ProjectScriptDiagnostic.DiagnosticType type) {
        // Returns an empty list, not null, when the project has no scripting lifecycle.
        return scriptFactory.getLifecycle(projectName)
            .map(lifecycle -> lifecycle.getScriptDiagnostics(type))
            .orElse(Collections.emptyList());
    }

    public void invokeGWMessageHandler(String projectName, String messageHandlerName, PyDictionary messageParams, MessageResultHandler handler, Properties properties) throws MessageHandlerException {
        ProjectManifest manifest = getProjectManifests().get(projectName);

        // A missing or disabled manifest is an error, but an enabled project with no lifecycle
        // falls through and the message is silently not dispatched.
        if (manifest == null || !manifest.isEnabled()) {
            throw new MessageHandlerException(
                String.format("Project '%s' is disabled or does not exist.", projectName));
        }

        final Optional<ProjectScriptLifecycle> scriptLifecycle = scriptFactory.getLifecycle(projectName);
        if (scriptLifecycle.isPresent()) {
            scriptLifecycle.get().dispatchScriptMessage(messageHandlerName, messageParams, handler, properties);
        }
    }

    @Override
    public void createProject(String name, ProjectManifest manifest, List<ProjectResource> resources)
        throws IllegalArgumentException, IOException, NameInUseException {
        // The audit record is written before delegating, so it exists even if creation then fails,
        // for example with NameInUseException.
        audit(name, "project created");
        super.createProject(name, manifest, resources);
    }

    @Override
    public String createProjectSafe(String name, ProjectManifest manifest, List<ProjectResource> resources, String namePattern)
        throws IllegalArgumentException, IOException {
        // The requested name is audited, not the name this method returns.
        audit(name, "project created");
        return super.createProjectSafe(name, manifest, resources, namePattern);
    }

    @Override
    public void createOrReplaceProject(String name, ProjectManifest manifest, List<ProjectResource> resources)
        throws IllegalArgumentException, IOException {
        audit(name, "project created");
        super.createOrReplaceProject(name, manifest, resources);
    }

    @Override
    public void push(List<ChangeOperation> changeOperations) throws ProjectPushException {
        // Only the first operation's project name is audited, even if the batch spans several
        // projects; an empty batch is not audited but is still delegated.
        if (!changeOperations.isEmpty()) {
            audit(changeOperations.get(0).getProjectName(), "project updated");
        }
        super.push(changeOperations);
    }

    @Override
    public void deleteProject(String name) throws IOException, ProjectNotFoundException {
        audit(name, "project deleted");
        super.deleteProject(name);
    }

    private void audit(String projectName, String action) {
        // Does nothing when no gateway audit profile is configured; the local context variable
        // below shadows the field, hence this.context for system properties.
        AuditManager auditManager = this.context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            // Falls back to AuditContext.UNKNOWN when the current thread has no audit context.
            AuditContext context = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);

            gatewayAuditProfile.audit(context
                .toRecordBuilder()
                .setAction(action)
                .setActionTarget(projectName)
                .setOriginatingContext(1)
                .setOriginatingSystem(new QualifiedPath.Builder()
                    .setSystem(this.context.getSystemProperties().getSystemName())
                    .setProject(projectName)
                    .build().toString())
                .setTimestamp(new Date())
                .build());
        }
    }

    @NotNull
    static Path getProjectsDir(GatewayContext context) {
        // A property naming an existing directory wins; a missing path or a plain file logs a
        // warning and falls through to data dir/projects.
        String s = System.getProperty(PROPERTY_PROJECTS_DIR);
        if (s != null) {
            File f = new File(s);
            if (f.exists() && f.isDirectory()) {
                logger.info("Using custom projects dir: {}", f.toPath());
                return f.toPath();
            } else {
                logger.warn("Not a directory: {}, using default projects dir", f.toPath());
            }
        }

        // default
        return context.getSystemManager().getDataDir().toPath().resolve("projects");
    }

    static long getScanFrequency() {
        // A missing property yields "300"; an unparsable value such as "abc" logs and returns 300,
        // while a negative number parses and is returned unchanged.
        String p = System.getProperty(PROPERTY_SCAN_FREQUENCY, String.valueOf(DEFAULT_SCAN_FREQUENCY));
        try {
            return Long.parseLong(p);
        } catch (Throwable t) {
            logger.warn("Error parsing {}, falling back to {}", PROPERTY_SCAN_FREQUENCY, DEFAULT_SCAN_FREQUENCY);
            return DEFAULT_SCAN_FREQUENCY;
        }
    }

    /**
     * Waits until redundancy has decided the gateway's activity level during startup, then runs the
     * project startup scripts once if the gateway is active, and stops listening.
     */
    private class DelayedStartupListener extends RedundancyStateAdapter implements Runnable {

        /**
         * Volatile and set inside a synchronized block, so only the first caller seeing a decided
         * state proceeds.
         */
        volatile boolean startedUp;

        @Override
        public void redundancyStateChanged(RedundancyState newState) {
            // context is the outer manager's field; if it is null, every event is ignored and the
            // listener stays registered.
            if (context == null) {
                return;
            }

            // Wait until redundancy has reached a decision before proceeding.
            if (newState.getActivityLevel() != ActivityLevel.Undecided) {
                // The listener callback and the direct call from onStartup can race, and the
                // check-and-set is atomic so only one of them can run the scripts.
                synchronized (this) {
                    if (startedUp) {
                        return;
                    }
                    startedUp = true;
                }

                // Any decided level other than Active marks the work done and unregisters without
                // running scripts.
                if (newState.getActivityLevel() == ActivityLevel.Active) {
                    // executeOnce runs the startup scripts through the gateway execution manager
                    // rather than directly on the thread that delivered the state.
                    context.getExecutionManager().executeOnce(this);
                }

                context.getRedundancyManager().removeRedundancyStateListener(this);
            }
        }

        @Override
        public void run() {
            // Covers the lifecycles that exist when the task runs, each running its own startup
            // script.
            scriptFactory.getLifecycles()
                .forEach(ProjectScriptLifecycle::runStartupScript);
        }

    }

    /**
     * Non-static so it can reach the outer context when creating each lifecycle.
     */
    private class ProjectScriptLifecycleFactory extends ProjectLifecycleFactory<ProjectScriptLifecycle> {

        ProjectScriptLifecycleFactory(ProjectManagerBase projectManager) {
            super(projectManager);
        }

        @Override
        public ProjectScriptLifecycle createProjectLifecycle(RuntimeProject project) {
            return new ProjectScriptLifecycle(context, project);
        }

        protected ResourceFilter getResourceFilter() {
            // Lifecycles react only to global props, script config, module library and script
            // library resources.
            return ResourceFilter.newBuilder()
                .addResourceType(GlobalProps.RESOURCE_TYPE)
                .addResourceType(ScriptConfig.RESOURCE_TYPE)
                .addResourceType(ModuleLibrary.RESOURCE_TYPE)
                .addResourceType(ScriptLibrary.RESOURCE_TYPE)
                .setApplicationScope(7)
                .build();
        }

        public Predicate<RuntimeProject> getProjectFilter() {
            return project -> true; // no filtering necessary
        }

        public void restartAll() {
            // Restarts each existing lifecycle's script configuration in turn; lifecycles are not
            // recreated.
            for (ProjectScriptLifecycle lifecycle : getLifecycles()) {
                lifecycle.restartScriptConfig();
            }
        }

    }

    /**
     * Static, so it keeps its own reference to the gateway context.
     */
    private static class ProjectAuditLifecycleFactory extends ProjectLifecycleFactory<ProjectAuditLifecycle> {

        private final GatewayContext context;

        ProjectAuditLifecycleFactory(ProjectManager manager, GatewayContext context) {
            super(manager);

            this.context = context;
        }

        @Override
        public ProjectAuditLifecycle createProjectLifecycle(RuntimeProject project) {
            return new ProjectAuditLifecycle(context, project);
        }

        protected ResourceFilter getResourceFilter() {
            return ResourceFilter.ALL_RESOURCES;
        }

        public Predicate<RuntimeProject> getProjectFilter() {
            return project -> true; // no filtering necessary
        }

    }

    /**
     * Startup and shutdown are no-ops; only created, modified and deleted resources produce audit
     * records.
     */
    private static class ProjectAuditLifecycle extends ProjectLifecycle {

        private final GatewayContext context;

        ProjectAuditLifecycle(GatewayContext context, RuntimeProject project) {
            super(project);

            this.context = context;
        }

        protected void onStartup(List<ProjectResource> list) {
        }

        protected void onShutdown(List<ProjectResourceId> list) {
        }

        /**
         * Writes nothing when the project has no audit profile.
         */
        private void audit(String operation, List<ResourcePath> affectedResources) {
            RuntimeProject project = getProject();
            String projectName = project.getName();

            AuditManager auditManager = context.getAuditManager();
            AuditProfile profile = auditManager.getProfileForProject(projectName);
            if (profile != null) {
                List<String> resourcePaths = new ArrayList<>(affectedResources.size());

                AuditContext auditContext = context.getAuditManager().getAuditContext().orElseGet(AuditContext.UNKNOWN);

                // peek fills resourcePaths as a side effect, which happens only because collect
                // consumes the stream, so resourcePaths is complete before setActionValue reads
                // it. Each path's actor is the resource's verified last-modification actor, else
                // the context actor; for example, one path verified as "admin" and one missing
                // resource under context actor "admin" give the actor string "admin" after
                // distinct.
                String actors = affectedResources.stream()
                    .peek(path -> resourcePaths.add(path.toString()))
                    .flatMap(path -> project.getResource(path)
                        .filter(LastModification::verify)
                        .flatMap(LastModification::of)
                        .map(LastModification::getActor)
                        .or(() -> Optional.of(auditContext.getActor()))
                        .stream())
                    .distinct()
                    .collect(Collectors.joining(", "));

                // The originating system is the audit context's path extended with a project
                // segment, unlike the gateway-level record, which builds it from the system name.
                profile.audit(auditContext
                    .toRecordBuilder()
                    .setAction(operation)
                    .setActionTarget(projectName)
                    .setActionValue(String.join(", ", resourcePaths))
                    .setActor(actors)
                    .setOriginatingSystem(auditContext.getPath().extend("project", projectName).toString()) // host/project
                    .build());
            }
        }

        protected void onResourcesCreated(List<ProjectResource> list) {
            // Each handler reduces its list to resource paths and passes a fixed operation label
            // to audit.
            audit("resources created", list.stream()
                .map(ProjectResource::getResourcePath)
                .collect(Collectors.toList()));
        }

        protected void onResourcesModified(List<ProjectResource> list) {
            audit("resources modified", list.stream()
                .map(ProjectResource::getResourcePath)
                .collect(Collectors.toList()));
        }

        protected void onResourcesDeleted(List<ProjectResourceId> list) {
            audit("resources deleted", list.stream()
                .map(ProjectResourceId::getResourcePath)
                .collect(Collectors.toList()));
        }
    }

}
