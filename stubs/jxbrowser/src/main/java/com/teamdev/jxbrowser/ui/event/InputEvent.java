// Stand-in for the engine's input events.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.event.Event;

/**
 * A keyboard or mouse event.
 */
public interface InputEvent extends Event {
}
