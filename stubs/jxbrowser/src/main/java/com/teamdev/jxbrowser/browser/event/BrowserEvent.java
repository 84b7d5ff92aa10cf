// Stand-in for the engine's browser events.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.event.Event;

/**
 * An event of a browser.
 */
public interface BrowserEvent extends Event {
}
