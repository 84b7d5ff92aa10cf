// Stand-in for the engine's "drop-down list opened" event (the protocol message in 005_com stands
// for it).
package com.teamdev.jxbrowser.browser.event.internal;

import com.teamdev.jxbrowser.browser.event.BrowserEvent;

/**
 * The page opened a drop-down list.
 */
public interface DropDownCreated extends BrowserEvent {
}
