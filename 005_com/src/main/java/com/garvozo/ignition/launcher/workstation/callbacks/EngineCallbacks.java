/*
 * Attaches logging-only listeners to a JxBrowser Engine. A crash is logged at warn level with the
 * process exit code. A close is logged at trace level with the engine's options as formatted by
 * BrowserUtils.
 */
package com.garvozo.ignition.launcher.workstation.callbacks;

import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.garvozo.ignition.launcher.workstation.utils.BrowserUtils;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.event.EngineClosed;
import com.teamdev.jxbrowser.engine.event.EngineCrashed;

public final class EngineCallbacks {

    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(EngineCallbacks.class);

    public static void apply(Engine engine) {
        engine.on(EngineCrashed.class, event -> {
            LOGGER.warnf("Engine Crashed %d", event.exitCode());
        });

        engine.on(EngineClosed.class, event -> {
            LOGGER.tracef("Engine Closed %s", BrowserUtils.prettyPrintEngineOptions(event.engine().options()));
        });
    }

    private EngineCallbacks() {
    }
}
