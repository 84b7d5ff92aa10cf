// Stand-in for the engine's "browser got the focus" event.
package com.teamdev.jxbrowser.browser.event;

/**
 * The browser's page got the input focus.
 */
public interface FocusGained extends BrowserEvent {
}
