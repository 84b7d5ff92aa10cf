/*
 * Keeps one current gateway ScriptManager and swaps in a new one whenever the gateway
 * scripting-project setting changes, a module starts or stops, or that project's script manager is
 * reported as updated. Every replacement and every read goes through scriptManagerLock, so
 * getScriptManager sees a fully assigned reference. initializeBeforeModuleSetup installs a bare
 * manager named for the gateway. initializeAfterModuleSetup picks the scripting project's manager
 * and installs that project's module libraries into it.
 */
package com.garvozo.ignition.gateway.script;

import com.google.common.base.Strings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the definitive instance of the Gateway ScriptManager in
 * sync with settings in the Module Manager and Gateway Settings.
 */
public class GatewayScriptManagerHolder {
    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayScriptManagerHolder.class);

    /**
     * Guards every read and write of scriptManager.
     */
    private final Object scriptManagerLock = new Object();
    @GuardedBy("scriptManagerLock")
    private ScriptManager scriptManager;

    private final IgnitionGateway context;


    public GatewayScriptManagerHolder(IgnitionGateway context) {
        this.context = context;

        // Registered at construction. A settings save rebuilds the manager from the project named
        // in the updated record itself.
        SystemPropertiesRecord.META.addRecordListener(new RecordListenerAdapter<SystemPropertiesRecord>() {
            @Override
            public void recordUpdated(SystemPropertiesRecord record) {
                synchronized (scriptManagerLock) {
                    scriptManager = createScriptManager(context, record.getGatewayScriptingProject());
                }
            }
        });
    }

    public void initializeBeforeModuleSetup() {
        synchronized (scriptManagerLock) {
            // Unlike the fallback in createScriptManager, this manager is not passed to the module
            // manager for initialization.
            scriptManager = context.createScriptManager(BundleUtil.get().getGatewayName());
        }
        LOGGER.debug("initializeBeforeModuleSetup()");
    }

    public void initializeAfterModuleSetup() {
        synchronized (scriptManagerLock) {
            scriptManager = createDefaultScriptManager(context);

            // Look for script module resources in the scripting project
            // to add libraries to the ScriptManager for that project
            context.getProjectManager()
                    .getProject(getCurrentScriptingProject(context), new ResourceFilter(7, Collections.singletonList(ModuleLibrary.RESOURCE_TYPE)))
                    .ifPresent(p -> ModuleLibrary.install(context, p, scriptManager));
        }
        LOGGER.debug("initializeAfterModuleSetup()");
    }

    public void listenToModules() {
        // Only module start and stop rebuild the manager; add and remove are ignored.
        context.getModuleManager().addModuleObserver(new ModuleObserver() {
            @Override
            public void moduleAdded(GatewayModule module) {}

            @Override
            public void moduleRemoved(GatewayModule module) {}

            @Override
            public void moduleStarted(GatewayModule module) {
                synchronized (scriptManagerLock) {
                    scriptManager = createDefaultScriptManager(context);
                }
            }

            @Override
            public void moduleStopped(GatewayModule module) {
                synchronized (scriptManagerLock) {
                    scriptManager = createDefaultScriptManager(context);
                }
            }
        });
    }

    public ScriptManager getScriptManager() {
        synchronized (scriptManagerLock) {
            return scriptManager;
        }
    }

    /**
     * Rebuilds only when the named project is the current scripting project. projectName must not
     * be null, because equals is called on it.
     */
    public void projectScriptManagerUpdated(String projectName) {
        String currentScriptingProject = getCurrentScriptingProject(context);
        if (projectName.equals(currentScriptingProject)) {
            synchronized (scriptManagerLock) {
                scriptManager = createDefaultScriptManager(context);
            }
        }
    }

    private static ScriptManager createDefaultScriptManager(IgnitionGateway context) {
        return createScriptManager(context, getCurrentScriptingProject(context));
    }

    private static ScriptManager createScriptManager(IgnitionGateway context, String newScriptingProject) {
        // Prefers the project's own script manager. When the project manager returns none, a new
        // gateway manager is created and the module manager initializes it before use.
        ScriptManager scriptManager = context.getProjectManager().getProjectScriptManager(newScriptingProject);

        // If we didn't get one back, create one from the context and initialize it
        if (scriptManager == null) {
            LOGGER.debug("Project had no ScriptManager: {}", newScriptingProject);
            scriptManager = context.createScriptManager(BundleUtil.get().getGatewayName());
            context.getModuleManager().initializeScriptManager(scriptManager);
        }

        return scriptManager;
    }

    private static String getCurrentScriptingProject(GatewayContext context) {
        // A missing scripting-project setting becomes the empty string, so the lookups above never
        // receive null.
        return Strings.nullToEmpty(context.getSystemProperties().getGatewayScriptingProject());
    }
}
