/*
 * Keeps one project's gateway scripting running and rebuilds it when the project changes. startup
 * builds a ScriptManager with the system, module and project script functions. It then decodes the
 * project's ScriptConfig, optionally runs the startup script, and starts the timer and tag change
 * scripts. The instance is also registered on the event bus. projectUpdated applies an incoming
 * diff, decides whether anything that feeds the scripts has changed, and if so calls
 * restartScriptConfig, which stops the old ScriptConfig and builds a new one. scriptConfig is
 * non-null exactly while scripts are running, and most entry points check it before acting;
 * shutdown stops the scripts and unregisters.
 */
package com.garvozo.ignition.gateway.project;

import com.google.common.base.Objects;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResource;
import com.garvozo.ignition.common.script.ExternalScriptsChangedEvent;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.ScriptExecutionReport;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.message.MessageHandlerException;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.script.GatewayAlarmUtilities;
import com.garvozo.ignition.gateway.script.GatewayAlertUtilities;
import com.garvozo.ignition.gateway.script.GatewayNetUtilities;
import com.garvozo.ignition.gateway.script.GatewayOPCUtilities;
import com.garvozo.ignition.gateway.script.GatewaySecurityUtilities;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.ignition.gateway.script.GatewayTagUtilities;
import com.garvozo.ignition.gateway.script.GatewayUserUtilities;
import com.garvozo.ignition.gateway.script.ialabs.IALabsDatasourceFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsOPCFunctions;
import com.garvozo.ignition.gateway.script.ialabs.IALabsTagFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyDictionary;

public class ProjectLifecycle extends ProjectSettingsCache {
    /**
     * Set by createSC and cleared by restartScriptConfig and shutdown, so null means no scripts
     * are running.
     */
    private ScriptConfig scriptConfig;
    /**
     * Replaced on each createSC but never cleared, so it can outlive scriptConfig; shutdown
     * scripts still run through it after sc.shutdown().
     */
    private ScriptManager scriptManager;
    /**
     * Guards against registering this instance on the event bus twice when startup is called more
     * than once.
     */
    private boolean registeredOnEventBus;

    /**
     * Replaced on each non-blank startup script run and otherwise kept, so it holds the most
     * recent run.
     */
    private ScriptExecutionReport startupExecutionReport;
    private ScriptExecutionReport shutdownExecutionReport;

    ProjectLifecycle(SRContext context, Project project) {
        super(context, project);
    }

    @Override
    public void projectUpdated(Project diff, boolean isMaster) {
        // The name and enabled flag are captured before the diff is applied so they can be
        // compared with the values afterwards.
        String oldName = project.getName();
        boolean oldEnabled = project.isEnabled();

        // A diff with a different UUID is treated as a whole new project: the diff replaces the
        // project and everything is restarted.
        boolean full = !Objects.equal(diff.getUuid(), project.getUuid());
        List<ProjectResource> deleted = new ArrayList<ProjectResource>();
        if (full) {
            project = new Project(diff);
        } else {
            // Deleted resources are looked up before applyDiff so their types are read from the
            // project state before the diff.
            for (Long id : diff.getDeletedResources()) {
                ProjectResource r = project.getResource(id);
                if (r != null)
                    deleted.add(r);
            }
            diff.applyDiff(project);
        }

        String newName = project.getName();
        boolean newEnabled = project.isEnabled();
        // A rename updates the cache in the superclass and, if scripts were ever created, the name
        // the ScriptManager reports.
        if (!oldName.equals(newName)) {
            super.onProjectNameChange(oldName, newName);
            if (scriptManager != null)
                scriptManager.setContextName(newName);
        }

        //restart if project enabled/disabled state changes
        boolean restartScriptConfig = full || newEnabled != oldEnabled;

        // if a global prop has changed, see if something interesting has changed
        if (full || diff.getResourceOfType("", "sr.global.props") != null) {
            // Both defaults are read before updateProps reloads globalProps, so each can be
            // compared with its new value.
            String oldDefaultTagProvider = globalProps.getDefaultSQLTagsProviderName();
            String oldDefaultDatasource = globalProps.getDefaultDatasourceName();

            updateProps();

            String newDefaultTagProvider = globalProps.getDefaultSQLTagsProviderName();
            // For example, if the default provider goes from "A" to "B", scripts restart and the
            // tag manager is pointed at "B"; an unchanged name does neither.
            if (!TypeUtilities.equals(oldDefaultTagProvider, newDefaultTagProvider)) {
                // changing the default tag provider restarts the script config
                restartScriptConfig = true;

                log.info(String.format("Default Tag provider name has been changed to '%s'", newDefaultTagProvider));
                tagManager.setDefaultSQLTagsProvider(newDefaultTagProvider);
            }

            String newDefaultDatasource = globalProps.getDefaultDatasourceName();
            if (!TypeUtilities.equals(oldDefaultDatasource, newDefaultDatasource)) {
                log.info(String.format("Default database connection has been changed to '%s'", newDefaultDatasource));
                // Changing the default datasource restarts the script config so the new default takes effect.
                restartScriptConfig = true;
            }
        }

        // changes to these resource means we need to re-initialize all parts of
        // the project
        restartScriptConfig |= diff.getResourceOfType("", "event.scripts") != null;
        restartScriptConfig |= diff.getResourceOfType("", "sr.script.library") != null;
        restartScriptConfig |= diff.getResourceOfType("", "sr.script.project") != null;

        // A deleted project library file also requires a restart.
        for (ProjectResource d : deleted) {
            // A deleted project library file needs its own check because the lookups above only
            // look at resources in the diff.
            if (d.getResourceType().equals("sr.script.project")) {
                restartScriptConfig = true;
            }
        }

        // isMaster is passed down as both the run-shutdown-scripts flag and the run-startup-script
        // flag, so only a master runs those scripts on restart.
        if (restartScriptConfig)
            restartScriptConfig(isMaster);
    }

    /**
     * Stop, then create, the current scriptConfig.
     */
    void restartScriptConfig(boolean isMaster) {
        log.info("Restarting gateway scripts...");
        // The old config is stopped and dropped before a new one is built, so no two sets of timer
        // and tag change scripts run at once.
        if (scriptConfig != null) {
            shutdownSC(scriptConfig, isMaster);
            scriptConfig = null;
        }
        createSC(isMaster);
    }

    private void createSC(boolean runStartupScript) {
        // When the project is disabled, scriptConfig and scriptManager are left as they were; a
        // restart clears scriptConfig before calling here.
        if (!getProject().isEnabled()) {
            log.debug("Skipping creation of script manager, project is disabled.");
            return;
        }
        
        log.debug("Creating new gateway script manager (runStartupScript=" + runStartupScript + ")");

        log.trace("Adding system-provided scripting functions...");
        PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        // The context name is built from the current project name; a later rename updates it
        // through setContextName in projectUpdated.
        scriptManager = new ScriptManager("Project[" + project.getName() + "]", getThirdPartyModulesPath());
        // The database module is created with the default datasource read at this moment, which is
        // why a change of default datasource forces a restart.
        scriptManager.addScriptModule("system.db", new ProjectDBUtilities(context, globalProps.getDefaultDatasourceName()), docProvider);
        scriptManager.addScriptModule("system.tag", new GatewayTagUtilities(context, tagManager), docProvider);
        scriptManager.addScriptModule("system.net", new GatewayNetUtilities(context), docProvider);

        // One GatewaySystemUtilities instance is registered under both system.util and
        // system.system, so both names share its state.
        GatewaySystemUtilities gsys = new GatewaySystemUtilities(context, scriptManager, getProjectName());
        scriptManager.addScriptModule("system.util", gsys, docProvider);
        scriptManager.addScriptModule("system.system", gsys, docProvider);
        scriptManager.addScriptModule("system.alert", new GatewayAlertUtilities(context), docProvider);
        scriptManager.addScriptModule("system.alarm", new GatewayAlarmUtilities(context), docProvider);
        scriptManager.addScriptModule("system.user", new GatewayUserUtilities(context), docProvider);
        scriptManager.addScriptModule("system.opc", new GatewayOPCUtilities(), docProvider);
        scriptManager.addScriptModule("system.security", new GatewaySecurityUtilities(context, project.getId()), docProvider);

        scriptManager.addScriptModule("system.db", new IALabsDatasourceFunctions(), docProvider);
        scriptManager.addScriptModule("system.opc", new IALabsOPCFunctions(), docProvider);
        scriptManager.addScriptModule("system.tag", new IALabsTagFunctions(), docProvider);

        log.trace("Adding module-provided scripting functions...");
        // Functions from installed modules are added after the built-in system functions and
        // before the project's own libraries.
        context.getModuleManager().initializeScriptManager(scriptManager);

        log.trace("Adding project's scripting functions (app.*)...");
        ScriptLibrary lib = getScriptLibrary();
        lib.install(scriptManager);

        log.trace("Adding project's scripting functions ({shared, project}.*)...");
        ModuleLibrary moduleLib = new ModuleLibrary(project, context.getProjectManager().getGlobalProject(4));
        moduleLib.install(context, scriptManager);

        log.trace("Deserializing project script configuration");
        // The config is decoded only after the ScriptManager is fully populated, and the startup
        // script runs before the timer and tag change scripts start.
        scriptConfig = initScriptConfig();
        if (runStartupScript) {
            log.debug("Running startup script...");
            runStartupScript(scriptConfig.getStartupScript());
        }
        log.debug("Starting Gateway-scope timer and tag change scripts...");
        // The lambda is handed to ScriptConfig and reports true only while the gateway context is
        // RUNNING and the redundancy manager reports this node active.
        scriptConfig.startup(project.getName(), scriptManager, tagManager, () -> {
            return context.getState() == ContextState.RUNNING &&
                    context.getRedundancyManager().isActive();
        });
    }

    /**
     * Get the path of the "pylib" folder in the user lib directory, where third party Python libraries live.
     */
    private String getThirdPartyModulesPath() {
        // The path is the user lib directory plus the platform separator plus "pylib".
        return context.getUserlibDir() + File.separator + "pylib";
    }

    private void runStartupScript(String startupScript) {
        // A blank or null script creates no report and leaves any earlier startupExecutionReport
        // in place.
        if (StringUtils.isNotBlank(startupScript)) {
            String errorMessage = null;
            String description = String.format("<[%s] Startup Script>", project.getName());
            long startTime = System.currentTimeMillis();
            try {
                // Each run gets a fresh locals map, so names defined by the script don't leak into
                // later script runs.
                scriptManager.runCode(startupScript, scriptManager.createLocalsMap(), description);
                log.debug(String.format(" (startup script finished in %s)", FormatUtil.formatDurationSince(startTime)));
            } catch (JythonExecException e) {
                log.warn("Error executing project startup script.", e);
                errorMessage = e.getMessage();
            }
            long endTime = System.currentTimeMillis();
            // A null errorMessage in the report marks a successful run.
            startupExecutionReport = new ScriptExecutionReport(startTime, endTime, errorMessage, description);
        } else {
            log.debug(" (no startup script defined)");
        }

    }

    public void startup(boolean runStartupScript) {
        // A disabled project gets no scripts here; an enable arriving later through projectUpdated
        // restarts them.
        if (project.isEnabled()) {
            log.info(String.format("Project [%s] starting up...", project.getName()));
            createSC(runStartupScript);
        }
        // Registering even while the project is disabled lets a later enable receive library
        // update events; shutdown unregisters whenever registered.
        if (!registeredOnEventBus) {
            context.getEventBus().register(this);
            registeredOnEventBus = true;
        }
    }

    /**
     * Only to be called after a call to startup() - runs the project's startup script.
     */
    public void runStartupScript() {
        // Does nothing for a disabled project, and only warns if scripts were never created.
        if (project.isEnabled()) {
            if (scriptConfig != null) {
                runStartupScript(scriptConfig.getStartupScript());
            } else {
                log.warn("Project lifecycle.runStartupScript() called, but not started up.");
            }
        }
    }

    public void shutdown(boolean runShutdownScripts) {
        // Scripts are stopped before the instance is unregistered, and each step runs only if
        // needed, so calling shutdown twice is harmless.
        if (scriptConfig != null) {
            log.info("Gateway scripts shutting down...");
            shutdownSC(scriptConfig, runShutdownScripts);
            scriptConfig = null;
        }
        if (registeredOnEventBus) {
            context.getEventBus().unregister(this);
            registeredOnEventBus = false;
        }
    }

    private void shutdownSC(ScriptConfig sc, boolean runShutdownScripts) {
        long start = System.currentTimeMillis();
        log.debug("Stopping Gateway timer and tag change scripts...");
        // Timer and tag change scripts are stopped before the shutdown script runs, so they can't
        // fire while it executes.
        sc.shutdown();
        log.trace(String.format(" (timer and tag change scripts shutdown in %s)", FormatUtil.formatDurationSince(start)));

        if (runShutdownScripts) {
            log.debug("Running shutdown script...");
            runShutdownScript(sc.getShutdownScript());
        }
    }

    /**
     * Mirrors runStartupScript: a blank script writes no report, and only JythonExecException is
     * caught and recorded.
     */
    private void runShutdownScript(String shutdownScript) {
        if (StringUtils.isNotBlank(shutdownScript)) {
            long startTime = System.currentTimeMillis();
            String errorMessage = null;
            String description = String.format("<[%s] Shutdown Script>", project.getName());
            try {
                scriptManager.runCode(shutdownScript, scriptManager.createLocalsMap(), description);
                log.debug(String.format(" (shutdown script finished in %s)", FormatUtil.formatDurationSince(startTime)));
            } catch (JythonExecException e) {
                log.warn("Error executing project shutdown script.", e);
                errorMessage = e.getMessage();
            }
            long endTime = System.currentTimeMillis();
            shutdownExecutionReport = new ScriptExecutionReport(startTime, endTime, errorMessage, description);
        } else {
            log.debug(" (no shutdown script defined)");
        }

    }

    private ScriptConfig initScriptConfig() {
        ScriptConfig config;
        try {
            // decodeOrCreate yields the stored "event.scripts" resource or a new one when absent.
            config = (ScriptConfig) project.decodeOrCreate("", "event.scripts",
                    context.createDeserializer(), ScriptConfig.class);
        }
        catch (Exception ex) {
            log.error(String.format("Error deserializing script config for project [%s]", project.getName()), ex);
            config = new ScriptConfig();
        }
        return config;
    }

    private ScriptLibrary getScriptLibrary() {
        ScriptLibrary lib;
        try {
            // Same fallback as initScriptConfig: a library that fails to decode becomes an empty
            // ScriptLibrary, so the app.* functions are missing but scripts still start.
            lib = (ScriptLibrary)project.decodeOrCreate("", "sr.script.library",
                    context.createDeserializer(), ScriptLibrary.class);
        }
        catch (Exception ex) {
            log.error(String.format("Error deserializing script library for project [%s]", project.getName()), ex);
            lib = new ScriptLibrary();
        }
        return lib;
    }

    public ScriptManager getScriptManager() {
        // May be null before the first createSC, and may be a stale manager after shutdown.
        return scriptManager;
    }

    public List<ScriptExecutionReport> getScriptExecutionReports() {
        List<ScriptExecutionReport> reports = new ArrayList<ScriptExecutionReport>();
        // A disabled project reports nothing, even if reports from an earlier enabled period still
        // exist.
        if (!getProject().isEnabled()) {
            return reports;
        }
        // Reports are listed in a fixed order: startup, shutdown, then timer, tag change and
        // message handler reports.
        if (startupExecutionReport != null) {
            reports.add(startupExecutionReport);
        }
        if (shutdownExecutionReport != null) {
            reports.add(shutdownExecutionReport);
        }
        // scriptConfig is null before startup and after shutdown, so its reports are added only
        // when it exists.
        if (scriptConfig != null) {
            reports.addAll(scriptConfig.getTimerScriptExecutionReports());
            reports.addAll(scriptConfig.getTagChangeScriptExecutionReports());
            reports.addAll(scriptConfig.getMessageHandlerExecutionReports());
        }
        return reports;
    }

    public void dispatchScriptMessage(String messageHandlerName, PyDictionary messageParams)
            throws MessageHandlerException
    {
        // When scripts are not running the message is silently dropped; a MessageHandlerException
        // from the handler passes on to the caller.
        if (scriptConfig !=null) {
            scriptConfig.invokeGWMessageHandler(messageHandlerName, messageParams);
        }
    }

    /**
     * Called by the event bus because startup registered this instance; the cache is cleared only
     * while scripts are running, since scriptManager can be null or stale otherwise.
     */
    @Subscribe
    public void notifyThirdPartyPyLibUpdated(ExternalScriptsChangedEvent event) {
        if (scriptConfig != null) {
            // reset the ScriptManager's cached third party modules
            scriptManager.clearThirdPartyModules();
        }
    }
}
