/*
 * Makes the alarm scripting functions available to client scripts under system.alarm by forwarding
 * roster and pipeline requests to the gateway through a single RPC proxy, overriding the base
 * class's roster hooks.
 */
package com.garvozo.ignition.alarming.client.scripting;

import com.garvozo.ignition.alarming.common.AlarmNotificationRPC;
import com.garvozo.ignition.alarming.common.scripting.AbstractAlarmScriptModule;
import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.SystemLibrary;

import java.util.List;
import java.util.Map;

@SystemLibrary(mountPath = "system.alarm")
public class ClientScriptModule extends AbstractAlarmScriptModule {

    private final AlarmNotificationRPC rpc;

    public ClientScriptModule() {
        // The proxy is built once, when the module is constructed, and every method below calls
        // through it.
        rpc = GatewayConnection.getRpcInterface(AlarmNotificationRPC.SERIALIZER, "com.garvozo.alarm-notification", AlarmNotificationRPC.class);
    }

    @Override
    protected Map<String, List<String>> getRostersImpl() {
        // The gateway's map is returned as received, with no local caching.
        return rpc.getRosters();
    }

    @Override
    protected void createRosterImpl(String name, String description) {
        rpc.createRoster(name, description);
    }

    /**
     * Unlike the roster hooks, this method is exposed to scripts directly, taking its
     * documentation from the shared bundle prefix.
     */
    @JythonElement(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<String> listPipelines(@ScriptArg("projectName") String projectName) {
        return rpc.listPipelines(projectName);
    }
}
