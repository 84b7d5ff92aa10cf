// Stand-in for the engine's "browser closed" event.
package com.teamdev.jxbrowser.browser.event;

import com.teamdev.jxbrowser.browser.Browser;

/**
 * The browser has been closed.
 */
public interface BrowserClosed extends BrowserEvent {
    Browser browser();
}
