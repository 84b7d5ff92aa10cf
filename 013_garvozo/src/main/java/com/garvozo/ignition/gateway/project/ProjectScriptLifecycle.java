/*
 * Runs a project's gateway-side Jython scripting. It builds a TrackingProjectScriptManager and
 * decodes the legacy ScriptConfig. It creates the timer, tag change, message handler and scheduled
 * script managers, and runs the startup, update and shutdown scripts, keeping an execution report
 * for each. The resource-collection callbacks drive it: a change to any script-related resource
 * type triggers restartScriptConfig (shutdown, then startup), and every created, modified or
 * deleted resource is also recorded in a ProjectChange that the update script receives in
 * onAfterChanges. On Edge editions, scripting is gated by the cached isAvailableForEdition flag,
 * which is recomputed at startup and on each license update. Compiled functions are wrapped so
 * they recompile against whichever script manager the lifecycle currently holds.
 */
package com.garvozo.ignition.gateway.project;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.execution.TPC.TPCUnset;
import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.licensing.LicenseMode;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceChangeContext;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.script.ExternalScriptsChangedEvent;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic.DiagnosticType;
import com.garvozo.ignition.common.script.ScheduledScript;
import com.garvozo.ignition.common.script.ScheduledScriptManager;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptConfig.TagChangeScriptEvent;
import com.garvozo.ignition.common.script.ScriptConfig.TimerScript;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.ScriptManager.UndefinedFunctionException;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.TagChangeScriptManager;
import com.garvozo.ignition.common.script.TimerScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageHandlerManager;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.historian.TagHistoryManager;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.resourcecollection.ResourceCollectionLifecycle;
import com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyJavaType;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

/**
 * Manages the scripting for this specific project, including:
 * <ul>
 * <li>The project's main script definition</li>
 * <li>The project's Jython {@link ProjectScriptManager} instance, including
 * third-party Jython libraries and dependencies</li>
 * <li>Timer scripts</li>
 * <li>Tag Change scripts</li>
 * <li>Message Handler scripts</li>
 * <li>Scheduled Scripts</li>
 * </ul>
 */
public class ProjectScriptLifecycle extends ResourceCollectionLifecycle implements LicenseStateUpdateListener
{
    /**
     * Built with an MDC entry "project" set to the project name, so every log line from this
     * lifecycle and its tag manager facade carries the project.
     */
    private final LoggerEx log;
    /**
     * Cached project properties: filled lazily by getGlobalProps and replaced by updateGlobalProps
     * whenever a GlobalProps resource is created or modified. Both methods are synchronized, so
     * the cache is read and written under the lifecycle's monitor.
     */
    private GlobalProps globalProps;
    /**
     * A facade whose default tag provider and default database are looked up from the current
     * global props on each call, so it never has to be rebuilt when the props change.
     */
    private final ProjectDefaultTagManagerFacade tagManager;
    /**
     * The legacy single-resource script configuration, re-decoded on every createScriptConfig. It
     * stays null until the first successful creation, and it supplies the timer, tag change,
     * message handler and scheduled scripts only when no per-resource scripts of that kind exist.
     */
    protected ScriptConfig scriptConfig;
    /**
     * These four managers are non-null only between a createScriptConfig that found the edition
     * available and the project runnable, and the next shutdownScriptConfig, which stops each one
     * and nulls it.
     */
    protected TimerScriptManager timerScriptManager;
    protected TagChangeScriptManager tagChangeManager;
    protected MessageHandlerManager messageHandlerManager;
    protected ScheduledScriptManager scheduledScriptManager;
    /**
     * The current script manager, replaced on each createScriptConfig. Functions compiled through
     * it read this field via reference() on every invoke, to notice when it has been replaced.
     */
    protected TrackingProjectScriptManager scriptManager;
    /**
     * Reports of the most recent startup, update and shutdown runs. Each is overwritten on its
     * next run and stays null until the script has run once.
     */
    private ScriptExecutionReport startupExecutionReport;
    private ScriptExecutionReport updateExecutionReport;
    private ScriptExecutionReport shutdownExecutionReport;
    /**
     * Starts from the collection's runnable flag and is updated only by onManifestChanged. Every
     * script-running path checks it, directly or through shutdownScriptConfig.
     */
    private boolean projectRunnable;

    private final String projectName;
    /**
     * Dot-joined by MetricRegistry.name. For a project named "Demo" it is "scripts.project-Demo",
     * and all metrics for this project are registered under it and removed by prefix.
     */
    private final String metricsBasePrefix;
    private final GatewayContext context;

    /**
     * Cached result of the isAvailableForEdition() method. It is read by script runners, message
     * dispatch and the script manager's isAvailable check, so it must be refreshed before
     * scripting starts.
     */
    protected boolean isAvailableForEdition = false;

    /**
     * Collects one batch of resource changes. It is replaced in onBeforeChanges, filled by the
     * create/modify/delete callbacks and onManifestChanged, and read by the update script runner
     * in onAfterChanges.
     */
    protected ProjectChange pendingChanges = null;


    private static final Predicate<Resource> isGlobalProps = (resource) ->
            resource.getResourceType().equals(GlobalProps.RESOURCE_TYPE);

    /**
     * Any created, modified or deleted resource of one of these types causes a full restart of the
     * project's scripting. Changes to other types are only recorded for the update script.
     */
    private static final Set<ResourceType> applicableResources =
            Set.of(
                    GlobalProps.RESOURCE_TYPE,
                    ScriptConfig.RESOURCE_TYPE,
                    ModuleLibrary.RESOURCE_TYPE,
                    ScriptLibrary.RESOURCE_TYPE,
                    ScriptConfig.StartupScript.RESOURCE_TYPE,
                    ScriptConfig.ShutdownScript.RESOURCE_TYPE,
                    ScriptConfig.MessageHandlerScript.RESOURCE_TYPE,
                    ScriptConfig.TimerScript.RESOURCE_TYPE,
                    ScriptConfig.TagChangeScriptEvent.RESOURCE_TYPE,
                    UpdateScriptConfig.RESOURCE_TYPE,
                    ScheduledScript.RESOURCE_TYPE);

    private static final Predicate<Resource> internalResourceFilter =
            resource -> applicableResources.contains(resource.getResourceType());

    /**
     * Only records identity and state. No script manager or scripts are created until onStartup
     * calls startupScriptConfig.
     */
    ProjectScriptLifecycle(GatewayContext context, RuntimeResourceCollection project) {
        super(project);
        this.context = context;
        this.projectName = project.getName();
        this.metricsBasePrefix = MetricRegistry.name("scripts", "project-" + this.projectName);

        this.log = LoggerEx.newBuilder().mdcContext("project", this.projectName).build("Project");
        // Initial value only; later transitions come from the manifest in onManifestChanged.
        this.projectRunnable = project.isRunnable();

        // Overrides the two default lookups so that each one reads through getGlobalProps at call
        // time, and so reflects props refreshed by updateGlobalProps without the facade being
        // recreated.
        tagManager = new ProjectDefaultTagManagerFacade(context, this.log) {
            @Override
            protected String getDefaultTagProvider() {
                var props = ProjectScriptLifecycle.this.getGlobalProps();
                return props.getDefaultSQLTagsProviderName();
            }

            @Override
            protected String getDefaultDatabaseName() {
                var props = ProjectScriptLifecycle.this.getGlobalProps();
                return props.getDefaultDatasourceName();
            }
        };
    }

    /**
     * Deserializes project level script properties.
     *
     * @param project the project to pull the current global props from.
     */
    private synchronized GlobalProps updateGlobalProps(ResourceCollection project) {
        // A decoding exception is logged and swallowed, so this method never throws for bad
        // content. A missing resource or a failed decode both leave props null and fall through to
        // the default instance.
        GlobalProps props = null;
        try {
            props = ProjectUtil.decodeOrNull(
                    GlobalProps.RESOURCE_TYPE,
                    context.createDeserializer(),
                    GlobalProps.class,
                    project);
        } catch (Exception ex) {
            log.error("Error deserializing global props", ex);
        }

        // Falling back to GlobalProps.newInstance() guarantees the cache and the return value are
        // never null, which getGlobalProps' @NonNull contract relies on.
        if (props == null) {
            props = GlobalProps.newInstance();
        }

        this.globalProps = props;
        return props;
    }

    synchronized @NonNull GlobalProps getGlobalProps() {
        // Decodes from the collection only on the first call. After that, the cached value is
        // returned until updateGlobalProps replaces it.
        if (this.globalProps != null) {
            return this.globalProps;
        }
        return this.updateGlobalProps(getResourceCollection());
    }

    public TagManager getTagManager() {
        return this.tagManager;
    }

    public TagHistoryManager getTagHistoryManager() {
        return this.tagManager;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public GatewayContext getContext() {
        return this.context;
    }

    private boolean isActive() {
        // True only when a redundancy manager exists and reports this node active. Startup and
        // shutdown scripts are skipped on a node for which this is false.
        return context != null && context.getRedundancyManager() != null && context.getRedundancyManager().isActive();
    }

    private boolean isAvailableForEdition() {
        // The result is true off Edge, or on Edge with the Compute plugin licensed, or on Edge
        // while a trial is running and not expired. Since && binds tighter than ||, the two trial
        // checks form a single term.
        var license = context.getLicenseManager().getPlatformLicenseState();
        return
                !PlatformEdition.isEdge() ||
                        EdgePlugin.COMPUTE.hasPlatformLicense(context.getLicenseManager()) ||
                        license.getLicenseMode() == LicenseMode.Trial && !license.isTrialExpired();
    }

    void restartScriptConfig() {
        // Passes the current runnable flag, so the shutdown half runs the shutdown script only if
        // the project is runnable now.
        log.info("Restarting gateway scripts...");
        shutdownScriptConfig(this.projectRunnable);
        startupScriptConfig();
    }

    private void startupScriptConfig() {
        // The managers and script config are always rebuilt. The startup script runs only when the
        // gateway is RUNNING and this node is active.
        createScriptConfig();
        if (getContext().getState() == ContextState.RUNNING && isActive()) {
            runStartupScript();
        }
    }

    private void createScriptConfig() {
        RuntimeResourceCollection project;
        try {
            // Fetches the project fresh and validates it. On any failure the method logs and
            // returns early, leaving the existing script manager, config and managers exactly as
            // they were.
            project = getContext().getProjectManager().find(getProjectName(), 1)
                    .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                    .validateOrThrow();
        } catch (Exception e) {
            log.error("Project not available: " + getProjectName(), e);
            return;
        }

        log.debug("Creating new gateway script manager (runStartupScript=" + isActive() + ")");

        log.trace("Adding system-provided scripting functions...");
        var props = getGlobalProps();

        // The old manager is detached from the event bus before the new one is built, and shut
        // down only after the field points at the replacement. That way the field never refers to
        // a manager that has already been shut down.
        var previous = scriptManager;
        if (scriptManager != null) {
            scriptManager.unregisterEventBus();
        }

        scriptManager = new TrackingProjectScriptManager(
                getContext(),
                project,
                props.getDefaultDatasourceName(),
                props.getDefaultSQLTagsProviderName(),
                new PropertiesFileDocProvider());

        if (previous != null) {
            previous.shutdown();
        }



        log.trace("De-serializing project script configuration");
        // Decoded before the managers are created, because each create method falls back to this
        // config when no per-resource scripts of its kind exist.
        this.scriptConfig = initScriptConfig(project);

        // Managers are created only when the edition allows scripting and the project is runnable.
        // Otherwise the fields keep their existing values, which are null after a normal
        // shutdownScriptConfig.
        if (this.isAvailableForEdition && this.projectRunnable) {
            log.debug("Starting Gateway-scope timer and tag change scripts...");
            // This path is reached only when a manager survived without a shutdownScriptConfig.
            // Stopping it here before its replacement is created keeps two instances from running
            // the same scripts, and the warning records that the shutdown was skipped.
            if (this.timerScriptManager != null) {
                this.timerScriptManager.stop();
                this.log.warn("Timer script manager was not shutdown before starting up again.");
            }

            if (this.tagChangeManager != null) {
                this.tagChangeManager.shutdown();
                this.log.warn("Tag change manager was not shut down before starting up again.");
            }

            if (this.messageHandlerManager != null) {
                this.messageHandlerManager.shutdown();
                this.log.warn("Message handler manager was not shut down before starting up again.");
            }

            if (this.scheduledScriptManager != null) {
                this.scheduledScriptManager.shutdown();
                this.log.warn("Scheduled script manager was not shut down before starting up again.");
            }

            // Each manager receives the freshly built scriptManager and the scriptsEnabled
            // supplier. They can therefore check gateway state and redundancy at run time rather
            // than only at creation.
            this.timerScriptManager = createTimerScriptManager(project);
            this.tagChangeManager = createTagChangeManager(project);
            this.messageHandlerManager = createMessageHandlerManager(project);
            this.scheduledScriptManager = createScheduleScriptManager(project);
        } else {
            this.log.debug( "Gateway scoped scripting is not available for this edition. Edge Compute plugin must be applied, or the trial must be running.");
        }

        IgnitionGateway.get().getGatewayScriptManagerHolder().projectScriptManagerUpdated(this.projectName);

        var registry = this.context.getMetricRegistry();
        // Removes every metric registered under this project's prefix first. Because
        // MetricRegistry.timer with a supplier returns any existing metric of that name, without
        // this removal the timers would keep reading from the previous script manager.
        registry.removeMatching(MetricFilter.startsWith(this.metricsBasePrefix));

        registry.timer(
                MetricRegistry.name(this.metricsBasePrefix, "compile"),
                this.scriptManager::getCompileTimer);

        registry.timer(
                MetricRegistry.name(this.metricsBasePrefix, "execute"),
                this.scriptManager::getExecutionTimer);

        String scheduledScriptsPrefix = MetricRegistry.name(this.metricsBasePrefix, "scheduled");
        MetricBuilder.newBuilder().registry(registry).name(MetricRegistry.name(scheduledScriptsPrefix, "total"))
                .description("Total Scheduled Scripts")
                .units("scripts")
                .getOrAddGauge(() -> scriptConfig.getScheduledScripts().size());

        MetricBuilder.newBuilder().registry(registry).name(MetricRegistry.name(scheduledScriptsPrefix, "running"))
                .description("Running Scheduled Scripts")
                .units("scripts")
                .getOrAddGauge(() -> Stream.ofNullable(this.scheduledScriptManager)
                        .flatMap(mgr -> mgr.getScriptDiagnostics().stream())
                        .filter(d -> Boolean.parseBoolean(d.get("running")))
                        .count());
    }

    private boolean scriptsEnabled() {
        // Passed as a method reference to every manager, so it is re-evaluated on each check
        // instead of being frozen at creation.
        return getContext().getState() == ContextState.RUNNING && isActive();
    }

    private TimerScriptManager createTimerScriptManager(RuntimeResourceCollection project) {
        // Per-resource timer scripts are keyed by timerKey. Collectors.toMap throws
        // IllegalStateException if two timer resources produce the same key.
        var modernTimers = project.getResourcesOfType(TimerScript.RESOURCE_TYPE)
                .stream()
                .map(TimerScript::ofResource)
                .collect(Collectors.toMap(TimerScript::timerKey, TimerScript::script));

        // With no per-resource timers, the legacy scriptConfig timers are used and the trailing
        // flag is true, the same legacy-mode flag the scheduled-script variant labels. If any
        // per-resource timer exists, the legacy ones are ignored entirely.
        if (modernTimers.isEmpty()) {
            return new TimerScriptManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    scriptConfig.getTimerScripts(),
                    true);
        } else {
            return new TimerScriptManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    modernTimers,
                    false);
        }
    }

    private TagChangeScriptManager createTagChangeManager(RuntimeResourceCollection project) {
        // Unlike the timer and message handler maps, this keeps every script as a list, so
        // duplicates are not rejected.
        List<TagChangeScript> modernTagChangeScripts = project.getResourcesOfType(TagChangeScriptEvent.RESOURCE_TYPE)
                .stream()
                .map(TagChangeScriptEvent::ofResource)
                .map(TagChangeScriptEvent::script)
                .toList();

        // Same rule as for timers: a single per-resource tag change script causes all legacy tag
        // change scripts to be ignored.
        if (modernTagChangeScripts.isEmpty()) {
            return new TagChangeScriptManager(
                    projectName,
                    scriptManager,
                    tagManager,
                    this::scriptsEnabled,
                    scriptConfig.getTagChangeScripts(),
                    true);
        } else {
            return new TagChangeScriptManager(
                    projectName,
                    scriptManager,
                    tagManager,
                    this::scriptsEnabled,
                    modernTagChangeScripts,
                    false);
        }
    }

    private MessageHandlerManager createMessageHandlerManager(RuntimeResourceCollection project) {
        // Keyed by messageHandlerKey. Two handler resources with the same key make toMap throw
        // IllegalStateException.
        var modernMessageHandlers = project.getResourcesOfType(ScriptConfig.MessageHandlerScript.RESOURCE_TYPE)
                .stream()
                .map(ScriptConfig.MessageHandlerScript::ofResource)
                .collect(Collectors.toMap(
                        ScriptConfig.MessageHandlerScript::messageHandlerKey,
                        ScriptConfig.MessageHandlerScript::script));

        // Falls back to the legacy handlers only when no per-resource handler exists, passing the
        // legacy-mode flag.
        if (modernMessageHandlers.isEmpty()) {
            return new MessageHandlerManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    scriptConfig.getMessageHandlerScripts(),
                    true);
        } else {
            return new MessageHandlerManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    modernMessageHandlers,
                    false);
        }
    }

    private ScheduledScriptManager createScheduleScriptManager(RuntimeResourceCollection project) {
        // Each scheduled-script resource is decoded on its own, and the decoded scripts are kept
        // as a list.
        var modernScheduleScripts = project.getResourcesOfType(ScheduledScript.RESOURCE_TYPE)
                .stream()
                .map(ScheduledScript::decodeFromResource)
                .toList();

        // Uses the legacy scheduled scripts from scriptConfig only when there is no per-resource
        // scheduled script.
        if (modernScheduleScripts.isEmpty()) {
            return new ScheduledScriptManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    scriptConfig.getScheduledScripts(),
                    true); // legacy mode
        } else {
            return new ScheduledScriptManager(
                    projectName,
                    scriptManager,
                    this::scriptsEnabled,
                    modernScheduleScripts,
                    false);
        }
    }

    void runStartupScript() {
        // Checks only the runnable flag and whether a script exists. The edition check happens
        // inside the overload, and unlike startupScriptConfig this path does not check isActive.
        if (projectRunnable) {
            final var startupScript = getStartupScriptContext();
            if (startupScript != null) {
                runStartupScript(startupScript);
            }
        }
    }

    @FunctionalInterface
    private interface EventScriptRunner {
        void run(String description) throws JythonExecException, ScriptManager.UndefinedFunctionException, PyException;
    }

    // The TagReferenceLocation is passed to the associated ScriptContext at runtime to
    // mark the context so that any tag references in the script can be identified and tracked
    private record ScriptExecutionContext(TagReferenceLocation location,
                                          EventScriptRunner runner) {}

    /**
     * Builds a location from ResourceId(projectName, path) plus the function name. The runners
     * push this location onto the ScriptContext so that tag references made while the script runs
     * are attributed to it.
     */
    private ScriptExecutionContext scriptExecutionContext(
            ResourcePath path,
            String function,
            EventScriptRunner runner) {
        TagReferenceLocation.Builder builder = TagReferenceLocation.builder(new ResourceId(this.projectName, path));
        builder.setFunction(function);
        return new ScriptExecutionContext(builder.build(), runner);
    }

    /**
     * If a {@link ScriptConfig.StartupScript} resource can be found, returned the wrapped execution context.
     * If not found, if the legacy {@link ScriptConfig} resource can be found, the wrapped execution context
     * for that is returned. If neither are found, null is returned instead.
     *
     * @return the script execution context, or null.
     */
    private @Nullable ScriptExecutionContext getStartupScriptContext() {
        // The per-resource StartupScript takes precedence. When it exists but is disabled or
        // blank, this method returns null without looking at the legacy config, so a disabled
        // resource also suppresses a non-blank legacy startup script.
        var resource = getResourceCollection()
                .getSingletonResource(ScriptConfig.StartupScript.RESOURCE_TYPE);

        if (resource.isPresent()) {
            var script = ScriptConfig.StartupScript.ofResource(resource.get());

            if (script.enabled() && StringUtils.isNotBlank(script.script())) {
                return scriptExecutionContext(
                        ScriptConfig.StartupScript.RESOURCE_TYPE.rootPath(),
                        "onStartup",
                        (description) -> {
                            // Compilation happens inside the runner, when the script is run. A
                            // compile error therefore surfaces as an exception caught and reported
                            // by runStartupScript rather than here. compileFunction is the
                            // tracking override, so the result recompiles if the manager is
                            // replaced.
                            var function = scriptManager.compileFunction(
                                    description,
                                    ScriptConfig.StartupScript.DESCRIPTOR.getName(),
                                    ScriptConfig.StartupScript.DESCRIPTOR.buildMethod(script.script()));

                            // The startup function takes no arguments.
                            function.invoke(new PyObject[]{});
                        });
            }

            log.debug("StartupScript found but is either disabled or has blank content.");
            return null;
        }

        // The legacy fallback. scriptConfig can be null before the first createScriptConfig, in
        // which case there is no startup script.
        if (scriptConfig != null && StringUtils.isNotBlank(scriptConfig.getStartupScript())) {
            return scriptExecutionContext(
                    ScriptConfig.RESOURCE_TYPE.rootPath(),
                    "startup",
                    (description) -> scriptManager.runCode(
                            scriptConfig.getStartupScript(),
                            scriptManager.createLocalsMap(),
                            description));
        }

        log.debug("Project lifecycle.runStartupScript() called, but not started up.");
        return null;
    }

    void runShutdownScript() {
        // Like runStartupScript, this checks the runnable flag but not the edition or the
        // redundancy state. On Edge without availability, the tracking manager refuses to run the
        // code and the refusal is recorded in the report.
        if (projectRunnable) {
            var shutdownScript = getShutdownScriptContext();
            if (shutdownScript != null) {
                runShutdownScript(shutdownScript);
            }
        }
    }

    private @Nullable ScriptExecutionContext getShutdownScriptContext() {
        // Same precedence as the startup script: an existing per-resource ShutdownScript decides
        // the outcome, even when it is disabled or blank.
        var resource = getResourceCollection().getSingletonResource(ScriptConfig.ShutdownScript.RESOURCE_TYPE);

        if (resource.isPresent()) {
            var script = ScriptConfig.ShutdownScript.ofResource(resource.get());

            if (script.enabled() && StringUtils.isNotBlank(script.script())) {
                return scriptExecutionContext(
                        ScriptConfig.ShutdownScript.RESOURCE_TYPE.rootPath(),
                        "onShutdown",
                        (description) -> {
                            var function = scriptManager.compileFunction(
                                    description,
                                    ScriptConfig.ShutdownScript.DESCRIPTOR.getName(),
                                    ScriptConfig.ShutdownScript.DESCRIPTOR.buildMethod(script.script()));

                            function.invoke(new PyObject[]{});
                        });


            }

            log.debug("Shutdown script found but is either disabled or has blank content.");
            return null;
        }

        if (this.scriptConfig != null && StringUtils.isNotBlank(scriptConfig.getShutdownScript())) {
            return scriptExecutionContext(
                    ScriptConfig.RESOURCE_TYPE.rootPath(),
                    "shutdown",
                    (description) -> scriptManager.runCode(
                            scriptConfig.getShutdownScript(),
                            scriptManager.createLocalsMap(),
                            description));
        }

        return null;
    }

    private @Nullable ScriptExecutionContext getUpdateScriptContext() {
        // Same precedence as for startup and shutdown. The runners read pendingChanges when they
        // execute, so they must run after a change batch has populated it.
        var resource = getResourceCollection().getSingletonResource(UpdateScriptConfig.RESOURCE_TYPE);

        if (resource.isPresent()) {
            var script = UpdateScriptConfig.ofResource(resource.get());

            if (script.enabled() && StringUtils.isNotBlank(script.script())) {
                return scriptExecutionContext(
                        UpdateScriptConfig.RESOURCE_TYPE.rootPath(),
                        "onUpdate",
                        (description) -> {
                            // The per-resource form passes two positional arguments: the
                            // comma-joined actor string, wrapped as a Java object, and a string
                            // map with "added", "modified" and "removed" lists and a
                            // "manifestChanged" boolean.
                            var actor = PyJavaType.wrapJavaObject(this.pendingChanges.getActors());
                            var resources = new PyStringMap();
                            resources.__setitem__("added", this.pendingChanges.added);
                            resources.__setitem__("modified", this.pendingChanges.modified);
                            resources.__setitem__("removed", this.pendingChanges.removed);
                            resources.__setitem__("manifestChanged", new PyBoolean(this.pendingChanges.manifestChanged));

                            var arguments = new PyObject[]{actor, resources};

                            var function = scriptManager.compileFunction(
                                    description,
                                    UpdateScriptConfig.DESCRIPTOR.getName(),
                                    UpdateScriptConfig.DESCRIPTOR.buildMethod(script.script()));

                            function.invoke(arguments);
                        });
            }

            log.debug("UpdateScript found but is either disabled or has blank content.");
            return null;
        }

        if (this.scriptConfig != null && StringUtils.isNotBlank(this.scriptConfig.getUpdateScript())) {
            return scriptExecutionContext(
                    ScriptConfig.RESOURCE_TYPE.rootPath(),
                    "project-update",
                    (description) -> {
                        // The legacy form injects "actor" and "resources" as locals instead of
                        // arguments. A blank actor string becomes "external"; for example, when no
                        // changed resource passed verification, getActors() returns "" and the
                        // script sees "external".
                        var locals = this.scriptManager.createLocalsMap();

                        var actor = this.pendingChanges.getActors();
                        if (StringUtils.isBlank(actor)) {
                            actor = "external";
                        }

                        locals.__setitem__("actor", Py.newStringOrUnicode(actor));

                        var resources = new PyStringMap();
                        locals.__setitem__("resources", resources);
                        resources.__setitem__("added", this.pendingChanges.added);
                        resources.__setitem__("modified", this.pendingChanges.modified);
                        resources.__setitem__("removed", this.pendingChanges.removed);
                        resources.__setitem__("manifestChanged", new PyBoolean(this.pendingChanges.manifestChanged));

                        scriptManager.runCode(this.scriptConfig.getUpdateScript(), locals, description);
                    });
        }

        log.debug("Project lifecycle.runUpdateScript() called, but no update script available.");
        return null;
    }

    private void runStartupScript(ScriptExecutionContext startupScript) {
        // Gated on the cached edition flag. Only the listed exception types are caught: any other
        // exception propagates after the finally block, and no new report is stored.
        if (isAvailableForEdition) {
            String errorMessage = null;
            StackTraceElement[] stacktrace = null;
            String description = String.format("<[%s] Startup Script>", getProjectName());

            final long startTime = System.currentTimeMillis();
            // Unset in the finally block, so the thread state set here is undone whether the
            // script succeeds or throws.
            final TPCUnset tpc = TPC.setSystem("Scripts");

            // The try-with-resources pops this pushed context when the block exits, so the
            // project, description and tag reference location apply only while the runner
            // executes.
            try (@SuppressWarnings("unused")
                 var ignored = ScriptContext.push(ctx -> ctx.project(this.projectName)
                         .description("Startup - project:" + this.projectName)
                         .tagReferenceLocation(startupScript.location()))) {
                startupScript.runner().run(description);

                log.debugf(" (startup script finished in %s)", FormatUtil.formatDurationSince(startTime));
            } catch (JythonExecException | ScriptManager.UndefinedFunctionException | PyException e) {
                log.warn("Error executing project startup script.", e);

                errorMessage = e.getMessage();
                stacktrace = e.getStackTrace();
            } finally {
                tpc.unset();
            }

            long endTime = System.currentTimeMillis();

            // Overwrites the previous startup report. errorMessage and stacktrace are null on
            // success, so a clean run replaces an earlier failure.
            this.startupExecutionReport =
                    new ScriptExecutionReport(startTime, endTime, errorMessage, stacktrace, description);
        } else {
            log.warn("Startup scripts are not available for this edition. Edge Compute plugin must be applied, or the trial must be running.");
        }
    }

    private void runUpdateScript(ScriptExecutionContext updateScriptContext) {
        // Run only for a runnable project with a resolved context, and only while the edition
        // allows scripting. When the edition is unavailable it logs at debug level rather than
        // warning, unlike the startup path.
        if (projectRunnable) {
            if (updateScriptContext != null) {
                if (this.isAvailableForEdition) {
                    String errorMessage = null;
                    StackTraceElement[] stacktrace = null;
                    String description = String.format("<[%s] Update Script>", getProjectName());

                    final long startTime = System.currentTimeMillis();
                    final TPCUnset tpc = TPC.setSystem("Scripts");

                    try (@SuppressWarnings("unused")
                         var ignored = ScriptContext.push(ctx -> ctx.project(this.projectName)
                                 .description("Project Update - project:" + this.projectName)
                                 .tagReferenceLocation(updateScriptContext.location()))) {
                        updateScriptContext.runner().run(description);

                        log.debugf(" (update script finished in %s)", FormatUtil.formatDurationSince(startTime));
                    } catch (JythonExecException | ScriptManager.UndefinedFunctionException | PyException e) {
                        log.warn("Error executing project update script.", e);

                        errorMessage = e.getMessage();
                        stacktrace = e.getStackTrace();
                    } finally {
                        tpc.unset();
                    }

                    long endTime = System.currentTimeMillis();

                    // Overwrites the last update report, which getScriptDiagnostics(UPDATE) then
                    // attaches to its diagnostic entry.
                    this.updateExecutionReport =
                            new ScriptExecutionReport(startTime, endTime, errorMessage, stacktrace, description);
                } else {
                    log.debug("Update scripts are not available for this edition. Edge Compute plugin must be applied, " +
                            "or the trial must be running.");
                }
            }
        }
    }

    private void runShutdownScript(ScriptExecutionContext shutdownScript) {
        // No edition or runnable check here; every caller does its own gating before calling in.
        // The start time is taken before the context push, so the reported duration includes that
        // push.
        final long startTime = System.currentTimeMillis();

        String errorMessage = null;
        StackTraceElement[] stacktrace = null;
        String description = String.format("<[%s] Shutdown Script>", getProjectName());

        final TPCUnset tpc = TPC.setSystem("Scripts");

        try (@SuppressWarnings("unused")
            var ignored = ScriptContext.push(ctx -> ctx.project(this.projectName)
                     .description("Shutdown - project:" + this.projectName)
                     .tagReferenceLocation(shutdownScript.location()))) {
            shutdownScript.runner().run(description);
            log.debugf("(shutdown script finished in %s)", FormatUtil.formatDurationSince(startTime));
        } catch (JythonExecException | ScriptManager.UndefinedFunctionException | PyException e) {
            log.warn("Error executing project shutdown script.", e);
            errorMessage = e.getMessage();
            stacktrace = e.getStackTrace();
        } finally {
            tpc.unset();
        }

        long endTime = System.currentTimeMillis();

        // Stored even when the run failed, so the shutdown diagnostic shows the most recent
        // outcome.
        this.shutdownExecutionReport =
                new ScriptExecutionReport(startTime, endTime, errorMessage, stacktrace, description);
    }

    private void shutdownScriptConfig(boolean projectWasRunnable) {
        // The managers are stopped and nulled before the shutdown script runs, so no timer, tag
        // change, message or scheduled script can fire while it runs.
        long start = System.currentTimeMillis();

        this.log.debug("Stopping Gateway timer and tag change scripts...");
        if (this.timerScriptManager != null) {
            this.timerScriptManager.stop();
            this.timerScriptManager = null;
        }

        if (this.tagChangeManager != null) {
            this.tagChangeManager.shutdown();
            this.tagChangeManager = null;
        }

        if (this.messageHandlerManager != null) {
            this.messageHandlerManager.shutdown();
            this.messageHandlerManager = null;
        }

        if (this.scheduledScriptManager != null) {
            this.scheduledScriptManager.shutdown();
            this.scheduledScriptManager = null;
        }

        this.log.tracef(" (timer and tag change scripts shutdown in %s)", FormatUtil.formatDurationSince(start));

        // projectWasRunnable lets a project that has just become non-runnable still run its
        // shutdown script. For example, onManifestChanged passes true after setting
        // projectRunnable to false, so the shutdown script runs once for that transition.
        if ((projectRunnable || projectWasRunnable) && this.isAvailableForEdition && this.isActive()) {
            log.debug("Running shutdown script...");
            var shutdownScript = this.getShutdownScriptContext();
            if (shutdownScript != null) {
                runShutdownScript(shutdownScript);
            }
        }
    }

    /**
     * Never returns null. decodeOrCreate supplies a config when none exists, and a decoding
     * exception is logged and replaced by an empty ScriptConfig.
     */
    protected ScriptConfig initScriptConfig(ResourceCollection project) {
        ScriptConfig config;
        try {
            config = ProjectUtil.decodeOrCreate(
                    ScriptConfig.RESOURCE_TYPE,
                    getContext().createDeserializer(),
                    ScriptConfig.class,
                    project);
        } catch (Exception ex) {
            log.error("Error deserializing script config for project: " + getProjectName(), ex);
            config = new ScriptConfig();
        }
        return config;
    }

    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /**
     * @return the last execution reports of the startup, update and shutdown scripts, and those of
     * the timer, tag change, message handler and scheduled scripts that are running
     */
    List<ScriptExecutionReport> getScriptExecutionReports() {
        // The startup, update and shutdown reports come first, each only if it has run, followed
        // by all reports from whichever managers currently exist.
        List<ScriptExecutionReport> reports = new ArrayList<>();
        if (startupExecutionReport != null) {
            reports.add(startupExecutionReport);
        }
        if (updateExecutionReport != null) {
            reports.add(updateExecutionReport);
        }
        if (shutdownExecutionReport != null) {
            reports.add(shutdownExecutionReport);
        }
        if (timerScriptManager != null) {
            reports.addAll(timerScriptManager.getScriptExecutionReports());
        }
        if (tagChangeManager != null) {
            reports.addAll(tagChangeManager.getScriptExecutionReports());
        }
        if (messageHandlerManager != null) {
            reports.addAll(messageHandlerManager.getScriptExecutionReports());
        }
        if (scheduledScriptManager != null) {
            reports.addAll(scheduledScriptManager.getScriptExecutionReports());
        }
        return reports;
    }

    /**
     * @return The diagnostics for the given script type
     */
    List<ProjectScriptDiagnostic> getScriptDiagnostics(DiagnosticType type) {
        // STARTUP, SHUTDOWN and UPDATE resolve their script context again on each call, so an
        // entry appears only while an enabled, non-blank script exists. Its report can still be
        // null if the script has never run. The manager-backed types yield an empty list when
        // their manager is null.
        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();
        switch (type) {
            case STARTUP -> {
                if (getStartupScriptContext() != null) {
                    diagnostics.add(new ProjectScriptDiagnostic(
                            DiagnosticType.STARTUP,
                            "Startup",
                            getProjectName(),
                            true,
                            this.startupExecutionReport));
                }
            }
            case SHUTDOWN -> {
                if (getShutdownScriptContext() != null) {
                    diagnostics.add(new ProjectScriptDiagnostic(
                            DiagnosticType.SHUTDOWN,
                            "Shutdown",
                            getProjectName(),
                            true,
                            this.shutdownExecutionReport));
                }
            }
            case TIMER -> diagnostics.addAll(this.timerScriptManager != null
                    ? this.timerScriptManager.getScriptDiagnostics()
                    : new ArrayList<>());
            case TAG_CHANGE -> diagnostics.addAll(this.tagChangeManager != null
                    ? this.tagChangeManager.getScriptDiagnostics()
                    : new ArrayList<>());
            case MESSAGE_HANDLER -> diagnostics.addAll(this.messageHandlerManager != null
                    ? this.messageHandlerManager.getScriptDiagnostics()
                    : new ArrayList<>());
            case SCHEDULE -> diagnostics.addAll(this.scheduledScriptManager != null
                    ? this.scheduledScriptManager.getScriptDiagnostics()
                    : new ArrayList<>());
            case UPDATE -> {
                if (getUpdateScriptContext() != null) {
                    diagnostics.add(new ProjectScriptDiagnostic(
                            DiagnosticType.UPDATE,
                            "Update",
                            getProjectName(),
                            true,
                            this.updateExecutionReport));
                }
            }
        }
        return diagnostics;
    }

    void dispatchScriptMessage(String messageHandlerName, PyDictionary messageParams, MessageResultHandler resultHandler, Properties filterParams) throws MessageHandlerException {
        // A null manager is an error for the caller. A manager that exists while the edition is
        // unavailable only logs a warning and drops the message. A null resultHandler means no
        // reply is expected, so processMessage is used instead of processRequest.
        if (this.messageHandlerManager != null) {
            if (this.isAvailableForEdition) {
                if (resultHandler == null) {
                    this.messageHandlerManager.processMessage(messageHandlerName, messageParams, filterParams);
                } else {
                    this.messageHandlerManager.processRequest(messageHandlerName, messageParams, resultHandler, filterParams);
                }
            } else {
                this.log.warn("Message handler scripting is not available for this edition. Edge Compute plugin must be applied, or the trial must be running.");
            }
        } else {
            throw new MessageHandlerException("MessageHandlerManager is null");
        }
    }

    /**
     * Delivered through the context event bus that onStartup registers this lifecycle on. The
     * third-party modules are cleared only when a script config exists and the edition allows
     * scripting.
     */
    @Subscribe
    public void notifyThirdPartyPyLibUpdated(ExternalScriptsChangedEvent event) {
        if (scriptConfig != null && isAvailableForEdition) {
            scriptManager.clearThirdPartyModules();
        }
    }

    protected void onStartup(List<Resource> resources) {
        log.info("Starting project: " + getProjectName());
        // Must be computed before startupScriptConfig, because createScriptConfig and
        // runStartupScript both read the cached flag.
        this.isAvailableForEdition = isAvailableForEdition();
        startupScriptConfig();
        // Registered after startup, so event-bus and license callbacks can act only on a lifecycle
        // whose script config has already been created.
        getContext().getEventBus().register(this);
        getContext().getLicenseManager().addPlatformLicenseStateUpdateListener(this);
    }

    protected void onShutdown(List<ResourceId> resourceIds) {
        // Unregistering first stops licenseStateUpdated and third-party library events from
        // restarting or touching scripting while it is being torn down.
        getContext().getEventBus().unregister(this);
        LicenseManager licenseManager = getContext().getLicenseManager();
        if (licenseManager != null) {
            licenseManager.removePlatformLicenseStateUpdateListener(this);
        }
        // A non-null scriptConfig means createScriptConfig got past project lookup, so there are
        // managers and possibly a shutdown script to handle.
        if (scriptConfig != null) {
            shutdownScriptConfig(projectRunnable);
        }

        if (scriptManager != null) {
            scriptManager.unregisterEventBus();
            scriptManager.shutdown();
        }

        // Removes the compile, execute and scheduled-script metrics registered under this
        // project's prefix.
        getContext().getMetricRegistry().removeMatching(MetricFilter.startsWith(this.metricsBasePrefix));
    }

    protected void onManifestChanged(ResourceCollectionManifest manifest) {
        // Only a change of the runnable flag triggers work. False to true starts scripting, and
        // true to false shuts it down with projectWasRunnable set to true so the shutdown script
        // still runs.
        boolean oldRunnableVal = projectRunnable;
        projectRunnable = ProjectUtil.isRunnable(manifest);
        if (oldRunnableVal != projectRunnable) {
            if (projectRunnable) {
                startupScriptConfig();
            } else if (scriptConfig != null) {
                shutdownScriptConfig(true);
            }
        }
        // Expects onBeforeChanges to have created pendingChanges for the current batch, so the
        // update script sees the manifest change.
        pendingChanges.manifestChanged = true;
    }

    protected void onBeforeChanges(ResourceChangeContext context) {
        // A fresh ProjectChange per batch, so the update script sees only the changes from this
        // batch.
        this.pendingChanges = new ProjectChange();
    }

    private void addPendingChangeActors(List<Resource> resources) {
        // Delegates by id, so the created, modified and deleted paths share one actor lookup.
        addPendingChangeActorsById(resources.stream().map(Resource::getResourceId).toList());
    }

    private void addPendingChangeActorsById(List<ResourceId> resourceIds) {
        // An id contributes an actor only if the collection still resolves it and
        // LastModification.verify accepts it. A verified resource without a recorded actor counts
        // as "external", and ProjectChange drops repeated actors.
        resourceIds.stream()
                .map(id -> getResourceCollection().getResource(id))
                .filter(r -> r.isPresent() && LastModification.verify(r.get()))
                .forEach(r -> {
                    var actor = LastModification.of(r.get()).map(LastModification::actor).orElse("external");
                    pendingChanges.addActor(actor);
                });
    }

    private void addPendingResource(ResourceId id, ChangeOperation.OperationType op) {
        // Each entry is a string map with the resource type, the full path and the last path name.
        // The switch files it under the list matching the operation, and any other operation type
        // adds nothing.
        var map = new PyStringMap();
        map.__setitem__("resourceType", Py.newStringOrUnicode(id.getResourceType().toString()));
        map.__setitem__("path", Py.newStringOrUnicode(id.getResourcePath().toString()));
        map.__setitem__("name", Py.newStringOrUnicode(id.getResourcePath().getName()));

        switch (op) {
            case CREATE:
                this.pendingChanges.added.add(map);
                break;
            case MODIFY:
                this.pendingChanges.modified.add(map);
                break;
            case DELETE:
                this.pendingChanges.removed.add(map);
                break;
        }
    }

    protected void onResourcesCreated(List<Resource> resources) {
        // At most one restart per batch, however many matching resources are created. Global props
        // are refreshed first so that the new script manager is built with the new default
        // datasource and tag provider.
        if (resources.stream().anyMatch(internalResourceFilter)) {
            resources.stream()
                    .filter(isGlobalProps)
                    .findAny()
                    .ifPresent(r -> updateGlobalProps(getResourceCollection()));
            restartScriptConfig();
        }

        // Every created resource is recorded, including types that do not trigger a restart, so
        // the update script sees the whole batch.
        resources.stream()
                .map(Resource::getResourceId)
                .forEach(id -> addPendingResource(id, ChangeOperation.OperationType.CREATE));

        addPendingChangeActors(resources);
    }

    protected void onResourcesModified(List<Resource> resources) {
        if (resources.stream().anyMatch(internalResourceFilter)) {
            resources.stream()
                    .filter(isGlobalProps)
                    .findAny()
                    .ifPresent(resource -> {
                        // getGlobalProps still returns the cached pre-change props at this point,
                        // which is what makes the old/new comparison possible before
                        // updateGlobalProps overwrites the cache.
                        var oldProps = getGlobalProps();
                        String oldDefaultTagProvider = oldProps.getDefaultSQLTagsProviderName();
                        String oldDefaultDatasource = oldProps.getDefaultDatasourceName();

                        var newProps = updateGlobalProps(getResourceCollection());

                        String newDefaultTagProvider = newProps.getDefaultSQLTagsProviderName();
                        // Only a changed tag provider is pushed into the facade. For example, a
                        // change from "default" to "edge" logs and calls
                        // setDefaultTagProvider("edge"). A datasource change is only logged; the
                        // facade reads it through getGlobalProps.
                        if (!TypeUtilities.equals(oldDefaultTagProvider, newDefaultTagProvider)) {
                            log.infof("Default tag provider name has been changed to '%s'", newDefaultTagProvider);
                            tagManager.setDefaultTagProvider(newDefaultTagProvider);
                        }

                        String newDefaultDatasource = newProps.getDefaultDatasourceName();
                        if (!TypeUtilities.equals(oldDefaultDatasource, newDefaultDatasource)) {
                            log.infof("Default database connection has been changed to '%s'", newDefaultDatasource);
                        }
                    });
            // Runs whenever any script-related resource was modified, whether or not global props
            // were part of the batch.
            restartScriptConfig();
        }

        resources.stream()
                .map(Resource::getResourceId)
                .forEach(id -> addPendingResource(id, ChangeOperation.OperationType.MODIFY));

        addPendingChangeActors(resources);
    }

    protected void onResourcesDeleted(List<ResourceId> resourceIds) {
        // Deleted resources are matched by the type in their id, because the resources themselves
        // are gone. The internalResourceFilter predicate needs a Resource, so it cannot be used
        // here.
        if (resourceIds.stream().anyMatch(resourceId -> applicableResources.contains(resourceId.getResourceType()))) {
            restartScriptConfig();
        }

        // Deletions are always recorded, even when no restart happened.
        resourceIds.forEach(id -> addPendingResource(id, ChangeOperation.OperationType.DELETE));

        // Uses the id-based lookup, since there are no Resource objects to pass for deleted items.
        addPendingChangeActorsById(resourceIds);
    }

    protected void onAfterChanges() {
        //Only run the update script when this project appears in the collection's inheritance structure.
        if (this.getResourceCollection().getInheritanceStructure().stream()
                .map(NamedManifest::name)
                .anyMatch(name -> name.equals(this.projectName))) {
            //Run update script
            var context = getUpdateScriptContext();
            // Runs once per batch, after every callback has filled pendingChanges, so the script
            // receives all the additions, modifications, removals and the manifest flag together.
            if (context != null) {
                runUpdateScript(context);
            }
        }
    }

    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // Recomputed on every license event, so script managers and runners see the new
        // availability on their next check, even off Edge where no restart happens.
        this.isAvailableForEdition = isAvailableForEdition();
        // Re-startup whenever the license state updates, if on Edge.
        // This handles the switch to/from trial mode automatically
        if (PlatformEdition.isEdge()) {
            this.log.debug("License state updated, about to restart script config");
            // A full restart, so the managers are created or skipped according to the newly
            // computed availability.
            restartScriptConfig();
        }
    }

    public ScriptManager createTempScriptManager() {
        var props = getGlobalProps();
        // Not stored in any field, so this lifecycle never shuts it down or re-registers its
        // metrics. Its reference() returns itself, so functions it compiles stay bound to it
        // rather than to the current manager.
        return new TemporaryProjectScriptManager(
                this.context,
                getResourceCollection(),
                props.getDefaultDatasourceName(),
                props.getDefaultSQLTagsProviderName(),
                new PropertiesFileDocProvider());
    }

    /**
     * Extends {@link ProjectScriptManager} so that compiled functions are always bound to the current script manager
     * of the containing {@link ProjectScriptLifecycle}, and so that code execution is refused when scripting is not
     * available for the platform edition.
     */
    protected class TrackingProjectScriptManager extends ProjectScriptManager {
        /**
         * Carried by every JythonExecException thrown when isAvailable refuses an operation.
         */
        private static final String EDGE_EXCEPTION_MSG = "Scripting is not available for this platform edition.";

        TrackingProjectScriptManager(@NonNull GatewayContext context, @NonNull ResourceCollection project,
                                     @Nullable String defaultDatabase, @Nullable String defaultTagProvider,
                                     @Nullable ScriptFunctionDocProvider docProvider) {
            super(context, project, defaultDatabase, defaultTagProvider, docProvider);
        }

        /**
         * Override that relies on the containing {@link ProjectScriptLifecycle} instead of invoking
         * {@code compileFunction} on the super directly. This ensures the compiled functions are using the latest
         * script manager.
         */
        @Override
        public ScriptFunction compileFunction(String id, String functionName, String code) throws PyException, JythonExecException, UndefinedFunctionException {
            // The AutoRecompilingScriptFunction constructor compiles immediately, so syntax errors
            // are thrown from this call. Later invokes recompile through reference() whenever the
            // lifecycle has switched managers.
            if (isAvailable()) {
                return new AutoRecompilingScriptFunction(this::reference, id, functionName, code);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        TrackingProjectScriptManager reference() {
            // Reads the lifecycle's field each time it is called, so the value changes after every
            // createScriptConfig.
            return ProjectScriptLifecycle.this.scriptManager;
        }

        /**
         * @return The {@link ScriptFunction} resulting from compiling the given method's {@code code}, without
         *     considering the most current script manager.
         */
        ScriptFunction compileFunctionSuper(String id, String functionName, String code) throws PyException, JythonExecException, UndefinedFunctionException {
            // Bypasses the wrapping override. AutoRecompilingScriptFunction calls this, so a
            // recompile produces a plain function instead of another wrapper.
            return super.compileFunction(id, functionName, code);
        }

        @Override
        public void runCode(String code, PyObject locals, String filename) throws JythonExecException {
            // Each runCode and runFunction override uses the same gate: it delegates to the
            // superclass when available and otherwise throws a JythonExecException with the
            // edition message.
            if (isAvailable()) {
                super.runCode(code, locals, filename);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        @Override
        public void runCode(PyCode code, PyObject locals) throws JythonExecException {
            if (isAvailable()) {
                super.runCode(code, locals);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        @Override
        public void runCode(String code, PyObject locals, PyObject globals,
                            String filename) throws JythonExecException {
            if (isAvailable()) {
                super.runCode(code, locals, globals, filename);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        @Override
        public void runCode(PyCode code, PyObject locals,
                            PyObject globals) throws JythonExecException {
            if (isAvailable()) {
                super.runCode(code, locals, globals);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        @Override
        public PyObject runFunction(PyObject function, PyObject... arguments) throws JythonExecException {
            if (isAvailable()) {
                return super.runFunction(function, arguments);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        private boolean isAvailable() {
            // For example, on Edge with no Compute license and an expired trial, the cached flag
            // is false, so code runs only when the bypass is set on the current call.
            return !PlatformEdition.isEdge() // not edge
                    || ProjectScriptLifecycle.this.isAvailableForEdition // edge has available scripting
                    || isBypassed(); // edge restriction explicitly bypassed
        }

        private boolean isBypassed() {
            // A null value from EDGE_SCRIPT_BYPASS counts as not bypassed. Only Boolean true
            // enables the bypass.
            Boolean retVal = EDGE_SCRIPT_BYPASS.get();
            return retVal != null && retVal;
        }
    }

    /**
     * Differs from its parent only in reference(), so the functions it compiles never move to the
     * lifecycle's current manager.
     */
    private class TemporaryProjectScriptManager extends TrackingProjectScriptManager {
        TemporaryProjectScriptManager(@NonNull GatewayContext context, @NonNull ResourceCollection project, @Nullable String defaultDatabase, @Nullable String defaultTagProvider, @Nullable ScriptFunctionDocProvider docProvider) {
            super(context, project, defaultDatabase, defaultTagProvider, docProvider);
        }

        @Override
        TrackingProjectScriptManager reference() {
            // temporary script managers should not delegate the `compileFunction` tracking to anything else.
            return this;
        }
    }

    /**
     * Wrapper for a compiled {@link ScriptFunction} that is tied to a {@link ProjectScriptManager}.
     * The function is recompiled whenever the supplied {@link ProjectScriptManager} differs from the one it was
     * last compiled with.
     */
    private static class AutoRecompilingScriptFunction implements ScriptFunction {
        /**
         * Supplies the manager to compile with, compared by identity on each invoke.
         */
        private final Supplier<TrackingProjectScriptManager> scriptManagerSupplier;
        private final String id;
        private final String functionName;
        private final String code;
        /**
         * The manager the current delegate was compiled with. It is null only until the
         * constructor's first compile.
         */
        private TrackingProjectScriptManager oldScriptManager;
        private ScriptFunction delegate;

        private AutoRecompilingScriptFunction(Supplier<TrackingProjectScriptManager> scriptManager, String id,
                                              String functionName, String code) throws PyException, JythonExecException, UndefinedFunctionException {
            this.scriptManagerSupplier = scriptManager;
            this.id = id;
            this.functionName = functionName;
            this.code = code;
            // Compiles once in the constructor, so invalid code or a missing function fails when
            // compileFunction is called rather than on the first invoke.
            getOrCreateDelegate(); // fail-fast
        }

        /**
         * Synchronized so that concurrent invokes after a manager switch compile only once, and
         * never see the stored manager and delegate out of step.
         */
        private synchronized ScriptFunction getOrCreateDelegate() throws PyException, JythonExecException, UndefinedFunctionException {
            // Identity comparison: while the supplier returns the same manager, the cached
            // delegate is reused. For example, if the function was compiled with manager A and a
            // restart installs B, the next invoke sees B != A and recompiles through
            // B.compileFunctionSuper.
            var newScriptManager = this.scriptManagerSupplier.get();
            if (newScriptManager != oldScriptManager) {
                oldScriptManager = newScriptManager;
                delegate = newScriptManager.compileFunctionSuper(this.id, this.functionName, this.code);
            }
            return delegate;

        }

        @Override
        public PyObject invoke(PyObject... arguments) throws JythonExecException {
            try {
                // invoke declares only JythonExecException, so an UndefinedFunctionException from
                // a recompile is wrapped. A PyException from a recompile is not caught here.
                return getOrCreateDelegate().invoke(arguments);
            } catch (UndefinedFunctionException e) {
                throw new JythonExecException(e);
            }
        }

        @Override
        public PyObject invoke(PyObject[] arguments, String[] keywords) throws JythonExecException {
            try {
                return getOrCreateDelegate().invoke(arguments, keywords);
            } catch (UndefinedFunctionException e) {
                throw new JythonExecException(e);
            }
        }
    }

    protected static class ProjectChange {
        /**
         * Actors are kept in order of first appearance, with no duplicates.
         */
        List<String> actors = new ArrayList<>();
        /**
         * The three lists are handed straight to the update script as PyLists of resource maps
         * built by addPendingResource.
         */
        final PyList added;
        final PyList modified;
        final PyList removed;
        boolean manifestChanged;

        public ProjectChange() {
            this.added = new PyList();
            this.modified = new PyList();
            this.removed = new PyList();
            this.manifestChanged = false;
        }

        public void addActor(String actor) {
            // A linear membership check. Adding "external", "external", then "admin" leaves two
            // actors.
            if (!this.actors.contains(actor)) {
                this.actors.add(actor);
            }
        }

        public String getActors() {
            // Joined with commas and no spaces: the example above gives "external,admin", and an
            // empty batch gives "", which the legacy update path turns into "external".
            return String.join(",", this.actors);
        }
    }

}
