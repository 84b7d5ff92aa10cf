// Stand-in for the engine's "web dialog closed" event (the protocol message in 005_com stands
// for it).
package com.teamdev.jxbrowser.browser.event.internal;

import com.teamdev.jxbrowser.browser.event.BrowserEvent;

/**
 * A dialog the page opened has been closed.
 */
public interface DialogClosed extends BrowserEvent {
}
