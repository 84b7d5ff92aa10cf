/*
 * Exposes project information and a project rescan to scripts under system.project, bound at
 * construction to one project name and the gateway context. Project names and scans are served by
 * the context's project manager.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;
import org.python.core.PyObject;

@SystemLibrary(mountPath = "system.project")
public class GatewayProjectUtilities {

    protected String projectName;
    protected GatewayContext context;

    static {
        // Runs once at class load and registers a resource bundle under the simple class name,
        // located by the fully qualified name with dots turned into slashes; the docBundlePrefix
        // on the script methods uses this same name.
        BundleUtil.get().addBundle(
            GatewayProjectUtilities.class.getSimpleName(),
            GatewayProjectUtilities.class.getClassLoader(),
            GatewayProjectUtilities.class.getName().replace('.', '/')
        );
    }

    public GatewayProjectUtilities(String projectName, @NonNull GatewayContext context) {
        this.projectName = projectName;
        this.context = context;
    }

    @JythonElement(docBundlePrefix = "GatewayProjectUtilities")
    public String getProjectName() {
        // Returns the name fixed at construction, not one looked up again.
        return projectName;
    }

    @JythonElement(docBundlePrefix = "GatewayProjectUtilities")
    public List<String> getProjectNames() {
        ProjectManager projectMgr = context.getProjectManager();
        return projectMgr.getNames();
    }

    @JythonElement(docBundlePrefix = "GatewayProjectUtilities")
    @KeywordArgs(names = {"timeout"}, types = {Long.class})
    public void requestScan(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, GatewayProjectUtilities.class, "requestScan");
        // The timeout comes from a keyword or positional argument in seconds and defaults to 10
        // when omitted.
        Long timeout = args.getLongArg("timeout", 10L);
        // Blocks until the requested scan finishes; if it runs past the timeout, Future.get throws
        // a TimeoutException to the script.
        context.getProjectManager().requestScan().get(timeout, TimeUnit.SECONDS);
    }

}
