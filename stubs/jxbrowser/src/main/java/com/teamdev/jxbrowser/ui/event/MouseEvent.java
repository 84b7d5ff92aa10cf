// Stand-in for the engine's mouse events.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.Point;

/**
 * A mouse event.
 */
public interface MouseEvent extends InputEvent {

    Point location();

    Point locationOnScreen();
}
