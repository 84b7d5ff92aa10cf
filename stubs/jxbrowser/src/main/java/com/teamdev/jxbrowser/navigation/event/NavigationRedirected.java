// Stand-in for the engine's "navigation redirected" event.
package com.teamdev.jxbrowser.navigation.event;

/**
 * A navigation was redirected to another URL.
 */
public interface NavigationRedirected extends NavigationEvent {
}
