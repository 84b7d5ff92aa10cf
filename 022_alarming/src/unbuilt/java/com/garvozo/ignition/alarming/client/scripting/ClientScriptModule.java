/*
 * Client-side alarm script functions that forward each call to the gateway through one remote
 * proxy, created in the constructor. getRostersImpl, createRosterImpl and listPipelines each
 * delegate to that proxy and return its result unchanged.
 */
package com.garvozo.ignition.alarming.client.scripting;

import com.garvozo.ignition.alarming.common.scripting.AbstractAlarmScriptModule;
import com.garvozo.ignition.alarming.common.scripting.AlarmScriptModule;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.List;
import java.util.Map;

public class ClientScriptModule extends AbstractAlarmScriptModule {

    private final AlarmScriptModule rpc;

    public ClientScriptModule() {
        // The proxy is cast to AlarmScriptModule so the methods below can call it directly.
        rpc = (AlarmScriptModule) ModuleRPCFactory.create(
                "com.garvozo.alarm-notification",
                AlarmScriptModule.class,
                new Class[0]);
    }

    protected Map<String, List<String>> getRostersImpl() {
        return rpc.getRosters();
    }

    protected void createRosterImpl(String name, String description) {
        rpc.createRoster(name, description);
    }

    /**
     * Documentation is looked up under the AbstractAlarmScriptModule prefix rather than this
     * class's own name.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<String> listPipelines(String projectName) {
        return rpc.listPipelines(projectName);
    }
}
