// Stand-in for the engine's event marker interface.
package com.teamdev.jxbrowser.event;

/**
 * An event that an engine object delivers to its observers.
 */
public interface Event {
}
