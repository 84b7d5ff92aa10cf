/*
 * Keeps one shared continuity service that runs on a single-thread executor and tracks browser
 * engines. monitor() restarts the service if it is not running and then registers the engine.
 */
package com.garvozo.ignition.launcher.workstation.service;

import com.garvozo.ignition.launcher.common.service.ContinuityService;
import com.garvozo.ignition.launcher.common.service.SingleUserThreadFactory;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.event.EngineClosed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks registered engines until each one is closed.
 */
public final class SwingContinuityService extends ContinuityService<SwingContinuityService.TrackableEngine> {
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor(new SingleUserThreadFactory("swing-continuity-service"));
    /**
     * The single instance is created eagerly, and the private constructor prevents any other.
     */
    private static final SwingContinuityService SERVICE = new SwingContinuityService();

    private SwingContinuityService() {
        super(EXECUTOR_SERVICE);
    }

    /**
     * The restart comes first so the engine is registered with a running service.
     */
    public static void monitor(TrackableEngine engineToMonitor) {
        if (!SERVICE.isRunning()) {
            SERVICE.restart();
        }
        SERVICE.register(engineToMonitor);
    }

    static public class TrackableEngine implements ContinuityService.Trackable {
        private final Engine engine;

        public TrackableEngine(Engine engine) {
            this.engine = engine;
        }

        @Override
        public void onStopTracking(Runnable unregisterCallback) {
            // Runs the unregister callback when the engine fires EngineClosed, which ends its
            // tracking.
            engine.on(EngineClosed.class, event -> unregisterCallback.run());
        }
    }
}
