/*
 * Keeps one shared script manager behind a lock: setup creates it under the gateway name, startup
 * has the module manager initialize it, then registers an observer that swaps in a newly created
 * and initialized instance whenever a module starts or stops. Readers fetch the current instance
 * through the same lock.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleObserver;

/**
 * Provides a {@link ScriptManager} instance initialized with gateway module hints,
 * rebuilt whenever a module starts or stops.
 */
public class ScriptHintsManager {
    private final Object SM_LOCK = new Object();

    @GuardedBy("SM_LOCK")
    private ScriptManager scriptManager;

    private final SRContext context;

    public ScriptHintsManager(final SRContext context)
    {
        this.context = context;
    }

    public void setup()
    {
        synchronized (SM_LOCK) {
            scriptManager = context.createScriptManager(BundleUtil.get().getGatewayName());
        }
    }

    public void startup()
    {
        synchronized (SM_LOCK)
        {
            // Setup must run first; otherwise this initializes whatever scriptManager holds, which
            // is still null.
            context.getModuleManager().initializeScriptManager(scriptManager);
        }

        context.getModuleManager().addModuleObserver(new ModuleObserver()
        {
            @Override
            public void moduleStarted(GatewayModule module)
            {
                synchronized (SM_LOCK)
                {
                    // Replaces rather than updates the instance, so callers holding an earlier
                    // reference keep using the old one.
                    scriptManager = createScriptManager();
                }
            }

            @Override
            public void moduleStopped(GatewayModule module)
            {
                synchronized (SM_LOCK)
                {
                    scriptManager = createScriptManager();
                }
            }

            // Adding or removing a module triggers no rebuild; only start and stop do.
            @Override
            public void moduleAdded(GatewayModule module)
            {
            }

            @Override
            public void moduleRemoved(GatewayModule module)
            {
            }
        });
    }

    public ScriptManager getScriptManager()
    {
        synchronized (SM_LOCK)
        {
            return scriptManager;
        }
    }

    private ScriptManager createScriptManager()
    {
        // Rebuilt instances get this fixed name, not the gateway name used in setup.
        ScriptManager scriptManager = context.createScriptManager("GatewayHintsScriptManager");
        context.getModuleManager().initializeScriptManager(scriptManager);
        return scriptManager;
    }
}
