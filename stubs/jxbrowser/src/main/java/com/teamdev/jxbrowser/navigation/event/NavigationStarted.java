// Stand-in for the engine's "navigation started" event.
package com.teamdev.jxbrowser.navigation.event;

/**
 * A navigation has started.
 */
public interface NavigationStarted extends NavigationEvent {
}
