// Stand-in for the engine's "Chromium process crashed" event.
package com.teamdev.jxbrowser.engine.event;

/**
 * The engine's Chromium process ended unexpectedly.
 */
public interface EngineCrashed extends EngineEvent {
    int exitCode();
}
