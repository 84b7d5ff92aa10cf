// Stand-in for the engine's "page load finished" event.
package com.teamdev.jxbrowser.navigation.event;

/**
 * The page and all its frames have finished loading.
 */
public interface LoadFinished extends NavigationEvent {
}
