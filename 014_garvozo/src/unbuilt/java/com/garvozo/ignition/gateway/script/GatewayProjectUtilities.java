/*
 * Exposes project lookups to gateway scripts under system.project, bound to the project name given
 * at construction.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.util.List;

import javax.annotation.Nonnull;

@PythonBuiltinLib(mountPath = "system.project", scope = "G")
public class GatewayProjectUtilities {
    static {
        // Registers this class's resource bundle under its simple name when the class loads, using
        // the class path as the bundle location.
        BundleUtil.get().addBundle(
            GatewayProjectUtilities.class.getSimpleName(),
            GatewayProjectUtilities.class.getClassLoader(),
            GatewayProjectUtilities.class.getName().replace('.', '/'));
    }

    /**
     * Name supplied by the caller; getProjectName returns it unchanged, including null.
     */
    protected String projectName;
    protected GatewayContext context;

    public GatewayProjectUtilities(String projectName, @Nonnull GatewayContext context) {
        this.projectName = projectName;
        this.context = context;
    }

    @ScriptFunction(docBundlePrefix = "GatewayProjectUtilities")
    public String getProjectName() {
        return projectName;
    }

    @ScriptFunction(docBundlePrefix = "GatewayProjectUtilities")
    public List<String> getProjectNames() {
        // Asks the project manager on every call rather than caching the names.
        ProjectManager projectMgr = context.getProjectManager();
        return projectMgr.getProjectNames();
    }
}
