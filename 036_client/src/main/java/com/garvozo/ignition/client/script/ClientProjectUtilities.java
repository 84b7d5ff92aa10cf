/*
 * Gives client scripts, under system.project, the name of the project the client is running and
 * the names of every project the gateway reports. The static block registers this class's text
 * bundle when the class loads. The name of the running project comes from the local client
 * context. The list of all names comes from a gateway call.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ProjectsRpc;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.List;

/**
 * A script library for various system level project APIs.
 */
@PythonBuiltinLib(
    mountPath = "system.project",
    scope = "C"
)
public class ClientProjectUtilities
{

    /**
     * Registers the bundle under the simple class name, loaded through this class's loader from
     * the class name with dots turned into slashes. For example, that path is
     * com/garvozo/ignition/client/script/ClientProjectUtilities.
     */
    static
    {
        BundleUtil.get().addBundle(ClientProjectUtilities.class.getSimpleName(), ClientProjectUtilities.class.getClassLoader(),
            ClientProjectUtilities.class.getName().replace('.', '/'));
    }

    private ClientContext context;

    public ClientProjectUtilities(ClientContext context)
    {
        this.context = context;
    }

    @ScriptFunction(docBundlePrefix = "ClientProjectUtilities")
    public String getProjectName() {

        // Answered from the local client context, with no gateway round trip.
        return context.getProject().getName();
    }

    @ScriptFunction(docBundlePrefix = "ClientProjectUtilities")
    public List<String> getProjectNames() throws GatewayException {

        GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
        // The gateway lists its projects with their states; the names are returned.
        List<ProjectsRpc.ProjectInfo> projects = gi.invoke("Projects.getProjectInfos");
        // Names keep the gateway's order, and an empty reply gives an empty list. Stream.toList
        // returns a list that scripts cannot modify.
        return projects.stream().map(ProjectsRpc.ProjectInfo::name).toList();
    }
}
