// Stand-in for the engine's "engine closed" event.
package com.teamdev.jxbrowser.engine.event;

/**
 * The engine has been closed.
 */
public interface EngineClosed extends EngineEvent {
}
