// Stand-in for the engine's "frame load finished" event.
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

/**
 * A frame of the page has finished loading.
 */
public interface FrameLoadFinished extends NavigationEvent {
    Frame frame();
}
