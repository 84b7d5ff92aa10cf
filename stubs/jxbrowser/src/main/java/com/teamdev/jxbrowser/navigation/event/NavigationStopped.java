// Stand-in for the engine's "navigation stopped" event (the protocol message in 005_com stands
// for it).
package com.teamdev.jxbrowser.navigation.event;

/**
 * The browser stopped loading.
 */
public interface NavigationStopped extends NavigationEvent {
}
