// Stand-in for the engine's "browser lost the focus" event.
package com.teamdev.jxbrowser.browser.event;

/**
 * The browser's page lost the input focus.
 */
public interface FocusLost extends BrowserEvent {
}
