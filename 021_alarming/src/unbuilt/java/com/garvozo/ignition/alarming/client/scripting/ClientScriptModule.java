/*
 * Client-side alarm scripting functions that forward roster and pipeline calls to a gateway-side
 * AlarmScriptModule through an RPC proxy and return its results unchanged.
 */
package com.garvozo.ignition.alarming.client.scripting;

import com.garvozo.ignition.alarming.common.scripting.AbstractAlarmScriptModule;
import com.garvozo.ignition.alarming.common.scripting.AlarmScriptModule;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.common.script.hints.ScriptArg;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.List;
import java.util.Map;

public class ClientScriptModule extends AbstractAlarmScriptModule
{

    /**
     * The proxy is created once per instance from the module id and the interface, and every
     * method below delegates to it.
     */
    private final AlarmScriptModule rpc = ModuleRPCFactory.create(
        "com.garvozo.alarm-notification",
        AlarmScriptModule.class);

    @Override
    protected Map<String, List<String>> getRostersImpl() {
        return rpc.getRosters();
    }

    @Override
    protected void createRosterImpl(String name, String description) {
        rpc.createRoster(name, description);
    }
    
    /**
     * Unlike the roster methods, this is exposed directly as a script function instead of through
     * an Impl hook.
     */
    @ScriptFunction(docBundlePrefix = "AbstractAlarmScriptModule")
    public List<String> listPipelines(@ScriptArg("projectName") String projectName) {
        return rpc.listPipelines(projectName);
    }
    
}
