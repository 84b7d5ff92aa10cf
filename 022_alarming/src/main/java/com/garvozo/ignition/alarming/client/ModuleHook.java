/*
 * Registers the client's alarm scripting functions under the "system.alarm" name after the
 * inherited script setup runs, with documentation supplied by a properties-file provider.
 */
package com.garvozo.ignition.alarming.client;

import com.garvozo.ignition.alarming.client.scripting.ClientScriptModule;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class ModuleHook extends AbstractClientModuleHook {

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        manager.addScriptModule(
                "system.alarm",
                new ClientScriptModule(),
                new PropertiesFileDocProvider());
    }
}
