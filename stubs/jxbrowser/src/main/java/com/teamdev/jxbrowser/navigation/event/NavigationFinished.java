// Stand-in for the engine's "navigation finished" event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.navigation.Navigation;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * A navigation of a frame has finished (committed or failed).
 */
public interface NavigationFinished extends NavigationEvent {
    Frame frame();

    Navigation navigation();
}
