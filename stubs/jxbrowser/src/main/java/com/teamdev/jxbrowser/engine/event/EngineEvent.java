// Stand-in for the engine's engine events.
package com.teamdev.jxbrowser.engine.event;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Event;

/**
 * An event of an engine.
 */
public interface EngineEvent extends Event {
    Engine engine();
}
