/*
 * Runs the gateway-side scripting for one project. It decodes the project's global properties and
 * script configuration, builds a script manager, starts the timer and tag-change scripts, and runs
 * the startup, update and shutdown scripts, keeping an execution report for each run. The base
 * lifecycle callbacks drive the control flow. Startup builds the config and registers with the
 * event bus, project manager and license manager, while resource, manifest and license changes
 * tear the config down and rebuild it through restartScriptConfig. State shared across these paths
 * includes scriptConfig, scriptManager, globalProps and the cached isAvailableForEdition flag,
 * which gates scripting on edge editions. A nested manager refuses to run code when scripting is
 * unavailable, and functions it compiles recompile themselves whenever the manager is replaced.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.NamedManifest;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectListener;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.script.ExternalScriptsChangedEvent;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic;
import com.garvozo.ignition.common.script.ProjectScriptDiagnostic.DiagnosticType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.common.script.message.MessageResultHandler;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ProjectUtil;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateEvent;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager;
import com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyCode;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyObject;

import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Listens for platform license changes so the edition flag can be refreshed and, on edge, the
 * scripts restarted; it registers as that listener in onStartup and unregisters in onShutdown.
 */
public class ProjectScriptLifecycle
    extends ProjectLifecycle
    implements LicenseStateUpdateListener {

    /**
     * Built with a "project" MDC entry, so every message from this lifecycle carries the project
     * name.
     */
    private final LoggerEx log;

    /**
     * See {@link #getGlobalProps()}, {@link GlobalProps} may be updated during this context.
     */
    private GlobalProps globalProps;

    /**
     * Anonymous facade whose defaults are read from the current global props on each call; the
     * same object is handed out as both the TagManager and the TagHistoryManager.
     */
    private final ProjectDefaultTagManagerFacade tagManager;
    /**
     * Stays null until createScriptConfig first succeeds; several methods check for null before
     * using it.
     */
    private ScriptConfig scriptConfig;
    private TrackingProjectScriptManager scriptManager;
    /**
     * Each report is null until its script has actually been attempted, and it is replaced on
     * every later run.
     */
    private ScriptExecutionReport startupExecutionReport;
    private ScriptExecutionReport updateExecutionReport;
    private ScriptExecutionReport shutdownExecutionReport;

    /**
     * Taken from the project at construction and refreshed only in onManifestChanged; when it is
     * false, no startup, update or shutdown script runs.
     */
    private boolean projectRunnable;
    private final String projectName;
    private final GatewayContext context;

    /**
     * Cached result of isAvailableForEdition(), stored in onStartup and licenseStateUpdated; it
     * stays false before startup, so nothing is allowed to run before then.
     */
    private boolean isAvailableForEdition = false;

    /**
     * Picks out the resource that holds the global props, so resource callbacks can tell when the
     * defaults must be re-decoded.
     */
    private static final Predicate<ProjectResource> isGlobalProps =
        resource -> resource.getResourceType().equals(GlobalProps.RESOURCE_TYPE);

    /**
     * Of the three project events, only updates are acted on; added and deleted events are
     * ignored.
     */
    private final ProjectListener projectUpdateListener = new ProjectListener() {
        @Override
        public void projectAdded(String projectName) {
            // n/a
        }

        @Override
        public void projectDeleted(String projectName) {
            // n/a
        }

        @Override
        public void projectUpdated(String projectName) {
            // Collects the names in this project's inheritance structure, so a change to any of
            // those projects counts as a change here.
            List<String> parentProjectNames = getProject().getProjectInheritanceStructure()
                .stream()
                .map(NamedManifest::getName)
                .collect(Collectors.toList());
            // For example, with structure names [base, site], an update to "base" runs the update
            // script, while an update to an unrelated project does nothing.
            if (parentProjectNames.stream().anyMatch(name -> name.equals(projectName))) {
                runUpdateScript();
            }
        }
    };

    /**
     * Only records state and builds the facade; no script config exists until onStartup calls
     * createScriptConfig.
     */
    ProjectScriptLifecycle(GatewayContext context, RuntimeProject project) {
        super(project);

        this.context = context;
        projectName = project.getName();
        log = LoggerEx.newBuilder().mdcContext("project", projectName).build("Project");
        projectRunnable = project.isRunnable();

        // The overrides call getGlobalProps() on every lookup, so the defaults follow each
        // updateGlobalProps without rebuilding the facade.
        tagManager = new ProjectDefaultTagManagerFacade(context, log) {
            @Override
            protected String getDefaultTagProvider() {
                GlobalProps props = getGlobalProps();
                return props.getDefaultSQLTagsProviderName();
            }

            @Override
            protected String getDefaultDatabaseName() {
                GlobalProps props = getGlobalProps();
                return props.getDefaultDatasourceName();
            }
        };
    }

    /**
     * Synchronized with getGlobalProps so the cached field is replaced atomically. A decode
     * exception is logged, and a null result falls back to GlobalProps.newInstance(), so the
     * method never returns null.
     */
    private synchronized GlobalProps updateGlobalProps(Project p) {
        GlobalProps gp = null;

        try {
            gp = ProjectUtil.decodeOrNull(
                GlobalProps.RESOURCE_TYPE,
                context.createDeserializer(),
                GlobalProps.class,
                p
            );
        } catch (Exception ex) {
            log.error("Error deserializing global props", ex);
        }

        if (gp == null) {
            gp = GlobalProps.newInstance();
        }

        this.globalProps = gp;
        return gp;
    }

    /**
     * Lazily decodes from the current project on first use and returns the cached value
     * afterwards.
     */
    @Nonnull
    synchronized GlobalProps getGlobalProps() {
        if (globalProps != null) {
            return globalProps;
        }
        return updateGlobalProps(getProject());
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public TagHistoryManager getTagHistoryManager() {
        return tagManager;
    }

    public String getProjectName() {
        return projectName;
    }

    public GatewayContext getContext() {
        return context;
    }

    /**
     * False when there is no context or no redundancy manager; it keeps a non-active gateway from
     * running shutdown scripts and from triggering the config's timer and tag-change work.
     */
    private boolean isActive() {
        return context != null &&
            context.getRedundancyManager() != null &&
            context.getRedundancyManager().isActive();
    }

    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isAvailableForEdition() {
        // Full editions always allow scripting; on edge the answer depends on whether the license
        // manager holds the COMPUTE platform license.
        if (!PlatformEdition.isEdge()) {
            // Script functionality always enabled for Ignition full editions
            return true;
        }

        return EdgePlugin.COMPUTE.hasPlatformLicense(context.getLicenseManager());
    }

    /**
     * Shuts down the current script configuration, creates a new one and runs the startup script.
     */
    void restartScriptConfig() {
        // The order matters: the old config is shut down, running its shutdown script where
        // allowed, before a new config and manager are built, and only then does the startup
        // script run.
        log.info("Restarting gateway scripts...");
        if (scriptConfig != null) {
            shutdownScriptConfig(scriptConfig);
        }
        createScriptConfig();
        runStartupScript();
    }

    /**
     * Loads the project afresh from the project manager rather than using getProject(). If that
     * load fails, it logs and returns early, leaving scriptConfig and scriptManager as they were
     * and skipping the manager-updated notification.
     */
    private void createScriptConfig() {
        RuntimeProject project;
        try {
            project = getContext()
                .getProjectManager()
                .getProject(getProjectName(), 1)
                .orElseThrow(() -> new ProjectNotFoundException(projectName))
                .validateOrThrow();
        } catch (Exception e) {
            log.error("Project not available: " + getProjectName(), e);
            return;
        }

        log.debug("Creating new gateway script manager (runStartupScript=" + isActive() + ")");

        log.trace("Adding system-provided scripting functions...");
        // Defaults come from the cached global props, so callers that change props must run
        // updateGlobalProps before reaching this point.
        GlobalProps props = getGlobalProps();

        // A new manager instance replaces the old one; every AutoRecompilingScriptFunction notices
        // the new identity and recompiles on its next invoke.
        scriptManager = new TrackingProjectScriptManager(
            getContext(), project, props.getDefaultDatasourceName(), props.getDefaultSQLTagsProviderName(),
            new PropertiesFileDocProvider()
        );

        log.trace("De-serializing project script configuration");
        scriptConfig = initScriptConfig(project);
        // Timer and tag-change scripts start only when scripting is available and the project is
        // runnable. The supplier is the run condition that the config evaluates: the gateway state
        // must be RUNNING and this node must be active.
        if (isAvailableForEdition) {
            if (projectRunnable) {
                log.debug("Starting Gateway-scope timer and tag change scripts...");
                // NOTE: when running on a backup gateway, we will still subscribe to, and respond to scripting
                // events,
                // but only run the `startup` script. We wouldn't want to accidentally run parts of our code that
                // would
                // interfere with the backup, running scripts that would alter the state of I/O owned by the backup.
                scriptConfig.startup(
                    getProjectName(),
                    scriptManager,
                    tagManager,
                    () -> getContext().getState() == ContextState.RUNNING && isActive()
                );
            }
        } else {
            log.info("Tag change and timer scripts are not available for this platform edition.");
        }

        // The manager holder is notified even when the scripts were not started, because a new
        // manager exists either way.
        IgnitionGateway.get().getGatewayScriptManagerHolder().projectScriptManagerUpdated(projectName);
    }

    /**
     * Does nothing for a non-runnable project; when the project is runnable but no config has been
     * created yet, it logs a warning instead.
     */
    void runStartupScript() {
        if (projectRunnable) {
            if (scriptConfig != null) {
                runStartupScript(scriptConfig.getStartupScript());
            } else {
                log.warn("Project lifecycle.runStartupScript() called, but not started up.");
            }
        }
    }

    /**
     * A blank script logs at debug level only, and an edition refusal logs a warning without a
     * report, so startupExecutionReport reflects only runs that were actually attempted.
     */
    private void runStartupScript(String startupScript) {
        if (StringUtils.isNotBlank(startupScript)) {
            if (isAvailableForEdition) {
                String errorMessage = null;
                String description = String.format("<[%s] Startup Script>", getProjectName());
                long startTime = System.currentTimeMillis();

                // The TPC system value and the ScriptContext description apply only for the
                // duration of this run; the finally block clears both even when the script throws.
                TPC.TPCUnset tpc = TPC.setSystem("Scripts");
                try {
                    ScriptContext.setDescription("Startup - project:" + projectName);
                    scriptManager.runCode(startupScript, scriptManager.createLocalsMap(), description);
                    log.debugf(" (startup script finished in %s)", FormatUtil.formatDurationSince(startTime));
                } catch (JythonExecException e) {
                    log.warn("Error executing project startup script.", e);
                    errorMessage = e.getMessage();
                } finally {
                    tpc.unset();
                    ScriptContext.clear();
                }

                long endTime = System.currentTimeMillis();
                // The report holds start and end times plus the error message, which is null when
                // the script succeeded.
                startupExecutionReport = new ScriptExecutionReport(startTime, endTime, errorMessage, description);
            } else {
                // Alert the error on the command line, but do not create an error report since its been ignored due to
                // edition limits
                log.warn("Startup scripts not available for this edition");
            }
        } else {
            log.debug(" (no startup script defined)");
        }
    }

    private void shutdownScriptConfig(ScriptConfig sc) {
        long start = System.currentTimeMillis();
        log.debug("Stopping Gateway timer and tag change scripts...");
        // Stops the config's timer and tag-change scripts first, so they are no longer running
        // when the shutdown script runs.
        sc.shutdown();
        log.tracef(" (timer and tag change scripts shutdown in %s)", FormatUtil.formatDurationSince(start));

        // The shutdown script needs a runnable project, an edition that allows it and an active
        // node; the edition check lives here because runShutdownScript does not repeat it.
        if (projectRunnable && isAvailableForEdition) {
            if (isActive()) { // backup gateway must not run shutdown scripts, they will impact master
                log.debug("Running shutdown script...");
                runShutdownScript(sc.getShutdownScript());
            }
        }
    }

    private void runUpdateScript() {
        // A missing config or a blank update script skips silently; otherwise the steps mirror the
        // startup run, but the report goes to updateExecutionReport.
        if (projectRunnable && (scriptConfig != null) && StringUtils.isNotBlank(scriptConfig.getUpdateScript())) {
            if (isAvailableForEdition) {
                String errorMessage = null;
                String description = String.format("<[%s] Update Script>", getProjectName());
                long startTime = System.currentTimeMillis();

                TPC.TPCUnset tpc = TPC.setSystem("Scripts");
                try {
                    ScriptContext.setDescription("Project Update - project:" + projectName);
                    scriptManager.runCode(scriptConfig.getUpdateScript(), scriptManager.createLocalsMap(), description);
                    log.debugf(" (update script finished in %s)", FormatUtil.formatDurationSince(startTime));
                } catch (JythonExecException e) {
                    log.warn("Error executing project update script.", e);
                    errorMessage = e.getMessage();
                } finally {
                    tpc.unset();
                    ScriptContext.clear();
                }

                long endTime = System.currentTimeMillis();
                updateExecutionReport = new ScriptExecutionReport(startTime, endTime, errorMessage, description);
            } else {
                // Alert the error on the command line, but do not create an error report since its been ignored due to
                // edition limits
                log.warn("Update scripts not available for this edition");
            }
        }
    }

    /**
     * Uses the current scriptManager, which during restartScriptConfig is still the manager that
     * belongs to the config being shut down.
     */
    private void runShutdownScript(String shutdownScript) {
        if (StringUtils.isNotBlank(shutdownScript)) {
            long startTime = System.currentTimeMillis();
            String errorMessage = null;
            String description = String.format("<[%s] Shutdown Script>", getProjectName());

            TPC.TPCUnset tpc = TPC.setSystem("Scripts");
            try {
                ScriptContext.setDescription("Shutdown - project:" + projectName);
                scriptManager.runCode(shutdownScript, scriptManager.createLocalsMap(), description);
                log.debug(String.format(" (shutdown script finished in %s)", FormatUtil.formatDurationSince(startTime)));
            } catch (JythonExecException e) {
                log.warn("Error executing project shutdown script.", e);
                errorMessage = e.getMessage();
            } finally {
                tpc.unset();
                ScriptContext.clear();
            }

            long endTime = System.currentTimeMillis();
            shutdownExecutionReport = new ScriptExecutionReport(startTime, endTime, errorMessage, description);
        } else {
            log.debug(" (no shutdown script defined)");
        }
    }

    /**
     * decodeOrCreate supplies a config when the resource is absent. A decode exception falls back
     * to an empty ScriptConfig so the project still starts, and the error is only logged.
     */
    private ScriptConfig initScriptConfig(Project project) {
        ScriptConfig config;

        try {
            config = ProjectUtil.decodeOrCreate(
                ScriptConfig.RESOURCE_TYPE,
                getContext().createDeserializer(),
                ScriptConfig.class,
                project
            );
        } catch (Exception ex) {
            // We want the user to have a crack at fixing any errors if they can get to the designer.
            log.error("Error deserializing script config for project: " + getProjectName(), ex);
            config = new ScriptConfig();
        }

        return config;
    }

    /**
     * Returns the current script manager of this project. If you want to run scripts against this project in an
     * ad-hoc fashion, you can do a {@code runCode} on the instance returned by this method.
     *
     * @return the current script manager, or {@code null} if none has been created yet.
     */
    public ScriptManager getScriptManager() {
        return scriptManager;
    }

    /**
     * Startup, shutdown and update each yield at most one entry, added only when their script text
     * is non-blank; that entry's report is null if the script never ran. The other types are
     * delegated to the config, and unknown types yield an empty list.
     */
    List<ProjectScriptDiagnostic> getScriptDiagnostics(DiagnosticType type) {
        List<ProjectScriptDiagnostic> diagnostics = new ArrayList<>();

        switch (type) {
            case STARTUP:
                if (isNotBlank(scriptConfig.getStartupScript())) {
                    diagnostics.add(
                        new ProjectScriptDiagnostic(
                            DiagnosticType.STARTUP,
                            "Startup",
                            getProjectName(),
                            true,
                            startupExecutionReport
                        )
                    );
                }
                break;
            case SHUTDOWN:
                if (isNotBlank(scriptConfig.getShutdownScript())) {
                    diagnostics.add(
                        new ProjectScriptDiagnostic(
                            DiagnosticType.SHUTDOWN,
                            "Shutdown",
                            getProjectName(),
                            true,
                            shutdownExecutionReport
                        )
                    );
                }
                break;
            case TIMER:
                diagnostics.addAll(scriptConfig.getTimerScriptDiagnostics());
                break;
            case TAG_CHANGE:
                diagnostics.addAll(scriptConfig.getTagChangeScriptDiagnostics());
                break;
            case MESSAGE_HANDLER:
                diagnostics.addAll(scriptConfig.getMessageHandlerScriptDiagnostics());
                break;
            case SCHEDULE:
                diagnostics.addAll(scriptConfig.getScheduledScriptDiagnostics());
                break;
            case UPDATE:
                if (isNotBlank(scriptConfig.getUpdateScript())) {
                    diagnostics.add(
                        new ProjectScriptDiagnostic(
                            DiagnosticType.UPDATE,
                            "Update",
                            getProjectName(),
                            true,
                            updateExecutionReport
                        )
                    );
                }
                break;
            default:
                break;
        }

        return diagnostics;
    }

    /**
     * A null resultHandler selects the plain message handler, which has no reply; a non-null one
     * selects the request handler, which delivers a result. With no config the message is dropped
     * without logging.
     */
    void dispatchScriptMessage(
        String messageHandlerName,
        PyDictionary messageParams,
        MessageResultHandler resultHandler,
        Properties filterParams
    ) throws MessageHandlerException {
        if (scriptConfig != null) {
            if (isAvailableForEdition) {
                if (resultHandler == null) {
                    scriptConfig.invokeGWMessageHandler(messageHandlerName, messageParams, filterParams);
                } else {
                    scriptConfig.invokeGWRequestHandler(
                        messageHandlerName,
                        messageParams,
                        resultHandler,
                        filterParams
                    );
                }
            } else {
                log.warn("Message handling not available for this platform edition");
            }
        }
    }

    /**
     * Received through the event bus registration made in onStartup; it clears the manager's
     * cached third-party modules when a config exists and scripting is allowed.
     */
    @Subscribe
    public void notifyThirdPartyPyLibUpdated(ExternalScriptsChangedEvent event) {
        if (scriptConfig != null && isAvailableForEdition) {
            scriptManager.clearThirdPartyModules();
        }
    }

    protected void onStartup(List<ProjectResource> resources) {
        log.info("Starting project: " + getProjectName());
        // Must be set before createScriptConfig, which reads the flag to decide whether to start
        // the timer and tag-change scripts.
        isAvailableForEdition = isAvailableForEdition();

        createScriptConfig();

        getContext().getEventBus().register(this);
        getContext().getProjectManager().addProjectListener(projectUpdateListener);
        // Listeners are registered after the first config exists, so events that arrive during
        // startup do not restart a half-built lifecycle.
        getContext().getLicenseManager().addPlatformLicenseStateUpdateListener(this);
    }

    protected void onShutdown(List<ProjectResourceId> resourceIds) {
        // Unregisters first so that no event, update or license callback can restart scripts while
        // the final shutdown runs; the license manager is null-checked on this path only.
        getContext().getEventBus().unregister(this);
        getContext().getProjectManager().removeProjectListener(projectUpdateListener);

        LicenseManager licenseManager = getContext().getLicenseManager();
        if (licenseManager != null) {
            licenseManager.removePlatformLicenseStateUpdateListener(this);
        }

        if (scriptConfig != null) {
            shutdownScriptConfig(scriptConfig);
        }
    }

    @Override
    protected void onManifestChanged(ProjectManifest manifest) {
        // A restart happens only when the runnable value flips; the new value is already stored
        // when restartScriptConfig reads it.
        boolean oldRunnableVal = projectRunnable;
        projectRunnable = ProjectUtil.isRunnable(manifest);

        if (oldRunnableVal != projectRunnable) {
            restartScriptConfig();
        }
    }

    protected void onResourcesCreated(List<ProjectResource> resources) {
        // Re-decodes global props before the restart when the props resource is among the new
        // resources, so the new manager picks up the new defaults. Any creation triggers a
        // restart.
        resources.stream().filter(isGlobalProps).findAny().ifPresent(r -> updateGlobalProps(getProject()));
        restartScriptConfig();
    }

    protected void onResourcesModified(List<ProjectResource> resources) {
        resources.stream().filter(isGlobalProps).findAny().ifPresent((r) -> {
            // The old values must be read before updateGlobalProps overwrites the cache, or the
            // comparisons below would always match.
            GlobalProps oldProps = getGlobalProps();
            String oldDefaultTagProvider = oldProps.getDefaultSQLTagsProviderName();
            String oldDefaultDatasource = oldProps.getDefaultDatasourceName();

            GlobalProps newProps = updateGlobalProps(getProject());
            String newDefaultTagProvider = newProps.getDefaultSQLTagsProviderName();
            if (!TypeUtilities.equals(oldDefaultTagProvider, newDefaultTagProvider)) {
                log.infof("Default tag provider name has been changed to '%s'", newDefaultTagProvider);
                // The tag provider change is pushed to the facade; the datasource change is only
                // logged, since the facade reads it through getDefaultDatabaseName on demand.
                tagManager.setDefaultTagProvider(newDefaultTagProvider);
            }
            String newDefaultDatasource = newProps.getDefaultDatasourceName();
            if (!TypeUtilities.equals(oldDefaultDatasource, newDefaultDatasource)) {
                log.infof("Default database connection has been changed to '%s'", newDefaultDatasource);
            }
        });
        // Runs for every modification, props or not, so edited scripts take effect.
        restartScriptConfig();
    }

    protected void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
        // Global props are not re-decoded here; the restart reuses the cached value.
        restartScriptConfig();
    }

    // LicenseStateUpdateListener Interface
    @Override
    public void licenseStateUpdated(LicenseStateUpdateEvent e) {
        // Refreshed on every license event for any edition, but only edge editions restart below;
        // full editions always evaluate to true anyway.
        isAvailableForEdition = isAvailableForEdition();

        // Make sure the state of the system immediately gets reflected by forcing a restart if an edge license was
        // applied / removed
        if (PlatformEdition.isEdge()) {
            log.debug("License state updated, about to restart script config");
            restartScriptConfig();
        }
    }

    /**
     * Inner class bound to the outer lifecycle. Every run and compile entry point first checks
     * isAvailable() and throws JythonExecException with EDGE_EXCEPTION_MSG when scripting is not
     * allowed.
     */
    private class TrackingProjectScriptManager extends ProjectScriptManager {
        private static final String EDGE_EXCEPTION_MSG = "Scripting is not available for this platform edition.";

        TrackingProjectScriptManager(
            @Nonnull GatewayContext context,
            @Nonnull Project project,
            @Nullable String defaultDatabase,
            @Nullable String defaultTagProvider,
            @Nullable ScriptFunctionDocProvider docProvider
        ) {
            super(context, project, defaultDatabase, defaultTagProvider, docProvider);
        }

        @Override
        public ScriptFunction compileFunction(String id, String functionName, String code)
            throws PyException, JythonExecException, ScriptManager.UndefinedFunctionException {
            if (isAvailable()) {
                // The supplier reads the outer scriptManager field at each call, so the returned
                // function tracks later replacements instead of staying tied to this instance.
                return new AutoRecompilingScriptFunction(() -> ProjectScriptLifecycle.this.scriptManager, id, functionName, code);
            }
            throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
        }

        /**
         * Gives the wrapper direct access to the parent compile, bypassing the availability check
         * and the wrapping in compileFunction, which would otherwise build another wrapper.
         */
        ScriptFunction compileFunctionSuper(String id, String functionName, String code)
            throws PyException, JythonExecException, ScriptManager.UndefinedFunctionException {
            return super.compileFunction(id, functionName, code);
        }

        @Override
        public void runCode(String code, PyObject locals, String filename) throws JythonExecException {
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
        public void runCode(String code, PyObject locals, PyObject globals, String filename)
            throws JythonExecException {
            if (isAvailable()) {
                super.runCode(code, locals, globals, filename);
            } else {
                throw new JythonExecException(new Exception(EDGE_EXCEPTION_MSG));
            }
        }

        @Override
        public void runCode(PyCode code, PyObject locals, PyObject globals) throws JythonExecException {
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
            // Allowed when not on edge, or when the cached license flag is true, or when the
            // bypass is set. For example, on edge without the license and with no bypass, this
            // returns false and every run throws.
            return !PlatformEdition.isEdge() || ProjectScriptLifecycle.this.isAvailableForEdition || isBypassed();
        }

        private boolean isBypassed() {
            // A null value from EDGE_SCRIPT_BYPASS is treated as false.
            Boolean retVal = EDGE_SCRIPT_BYPASS.get();
            return retVal != null && retVal;
        }
    }

    /**
     * Holds the source and identifiers rather than a fixed compiled function, so it can recompile
     * against whichever manager is current.
     */
    private static class AutoRecompilingScriptFunction implements ScriptFunction {
        private final Supplier<TrackingProjectScriptManager> scriptManagerSupplier;
        private final String id;
        private final String functionName;
        private final String code;

        /**
         * Compared by reference with the supplier's result; a different instance triggers a
         * recompile into delegate.
         */
        private TrackingProjectScriptManager oldScriptManager;
        private ScriptFunction delegate;

        private AutoRecompilingScriptFunction(Supplier<TrackingProjectScriptManager> scriptManager, String id, String functionName, String code) throws PyException, JythonExecException, ScriptManager.UndefinedFunctionException {
            this.scriptManagerSupplier = scriptManager;
            this.id = id;
            this.functionName = functionName;
            this.code = code;
            // Compiles eagerly, so syntax or undefined-function errors surface from
            // compileFunction rather than at the first invoke.
            getOrCreateDelegate();
        }

        // Recompiles the function whenever the project's script manager has been replaced
        private synchronized ScriptFunction getOrCreateDelegate() throws PyException, JythonExecException, ScriptManager.UndefinedFunctionException {
            // Synchronized so that oldScriptManager and delegate are always updated together when
            // concurrent invokes race a manager swap.
            TrackingProjectScriptManager newScriptManager = scriptManagerSupplier.get();
            if (newScriptManager != oldScriptManager) {
                oldScriptManager = newScriptManager;
                delegate = newScriptManager.compileFunctionSuper(id, functionName, code);
            }
            return delegate;
        }

        @Override
        public PyObject invoke(PyObject... arguments) throws JythonExecException {
            try {
                // A recompile may throw UndefinedFunctionException, which invoke cannot declare,
                // so it is wrapped in JythonExecException.
                return getOrCreateDelegate().invoke(arguments);
            } catch (ScriptManager.UndefinedFunctionException e) {
                throw new JythonExecException(e);
            }
        }
    }
}
