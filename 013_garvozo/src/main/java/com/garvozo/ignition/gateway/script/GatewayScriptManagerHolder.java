package com.garvozo.ignition.gateway.script;

import com.google.common.base.Strings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;

import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that manages which {@link com.garvozo.ignition.common.script.ScriptManager} is returned and when.
 */
public class GatewayScriptManagerHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayScriptManagerHolder.class);

    private final Object scriptManagerLock = new Object();
    private ScriptManager scriptManager;
    private final IgnitionGateway context;

    public GatewayScriptManagerHolder(IgnitionGateway context) {
        this.context = context;

        // Changing the gateway scripting project property swaps in that project's ScriptManager.
        context.getSystemPropertiesManager().addSystemPropsListener(gatewayProps -> {
            synchronized (scriptManagerLock) {
                setScriptManager(
                    createScriptManager(
                        context,
                        gatewayProps.get(GatewaySystemProperties.GatewayScriptingProject)
                    )
                );
            }
        });

        // On edge the edge ProjectName property also selects the scripting project, so its changes
        // trigger the same swap.
        if (PlatformEdition.isEdge()) {
            context.getSystemPropertiesManager().addEdgeSystemPropsListener(edgeProps -> {
                synchronized (scriptManagerLock) {
                    setScriptManager(createScriptManager(context, edgeProps.get(EdgeSystemProperties.ProjectName)));
                }
            });
        }
    }

    /**
     * Initialize a bare bones ScriptManager for setting up ignition modules.
     */
    public void initializeBeforeModuleSetup() {
        synchronized (scriptManagerLock) {
            setScriptManager(context.createScriptManager(BundleUtil.get().getGatewayName()));
        }
        LOGGER.debug("initializeBeforeModuleSetup()");
    }

    /**
     * Replace the bare bones ScriptManager with the "real" ScriptManager for the gateway scripting project.
     * Add the module library to the ScriptManager.
     */
    public void initializeAfterModuleSetup() {
        synchronized (scriptManagerLock) {
            setScriptManager(createDefaultScriptManager(context));
            // Installs module library resources from the scripting project into the manager just
            // set; it runs under the lock so readers never see the manager without them.
            context.getProjectManager().find(
                    getCurrentScriptingProject(context),
                    new ResourceFilter(7, Collections.singletonList(ModuleLibrary.RESOURCE_TYPE))
                )
                .ifPresent(p -> ModuleLibrary.install(p, scriptManager));
        }
        LOGGER.debug("initializeAfterModuleSetup()");
    }

    public ScriptManager getScriptManager() {
        synchronized (scriptManagerLock) {
            return scriptManager;
        }
    }

    private void setScriptManager(ScriptManager scriptManager) {
        this.scriptManager = scriptManager;
    }

    public void projectScriptManagerUpdated(String projectName) {
        String currentScriptingProject = getCurrentScriptingProject(context);
        // On edge every project update rebuilds the manager, regardless of name.
        if (!projectName.equals(currentScriptingProject) && !PlatformEdition.isEdge()) {
            // not the scripting project, ignore the request (on edge the ScriptManager is always recreated)
            return;
        }

        synchronized (scriptManagerLock) {
            setScriptManager(createDefaultScriptManager(context));
        }
    }

    // Creates a ScriptManager for the current gateway scripting project.
    private static ScriptManager createDefaultScriptManager(IgnitionGateway context) {
        return createScriptManager(context, getCurrentScriptingProject(context));
    }

    private static ScriptManager createScriptManager(IgnitionGateway context, String newScriptingProject) {
        // use the project's ScriptManager, or create a plain one if the project has none
        var scriptManager = context.getProjectManager().getProjectScriptManager(newScriptingProject);
        // A fallback manager has no project scripts but still gets module initialization so module
        // functions exist.
        if (scriptManager == null) {
            LOGGER.debug("Project had no ScriptManager: {}", newScriptingProject);
            scriptManager = context.createScriptManager(BundleUtil.get().getGatewayName());
            context.getModuleManager().initializeScriptManager(scriptManager);
        }
        return scriptManager;
    }

    // Returns the name of the correct project for scripting.
    // on non-edge gateways this is the value in gateway settings, and on edge gateways the value of the edge property ProjectName.
    private static String getCurrentScriptingProject(GatewayContext context) {
        if (PlatformEdition.isEdge()) {
            // Falls back to the property's default when the edge value is null.
            return Objects.requireNonNullElse(
                context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.ProjectName),
                EdgeSystemProperties.ProjectName.getDefaultValue()
            );
        } else {
            // Null becomes "", so callers comparing with equals never get a null project name.
            return Strings.nullToEmpty(
                context.getSystemPropertiesManager().getPropertyValue(GatewaySystemProperties.GatewayScriptingProject));
        }
    }

}
