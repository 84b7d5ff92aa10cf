// Stand-in for the engine's "page asks to move or resize its window" event (the protocol message
// in 005_com stands for it).
package com.teamdev.jxbrowser.browser.event;

/**
 * The page asks for new window bounds.
 */
public interface UpdateBoundsRequested extends BrowserEvent {
}
