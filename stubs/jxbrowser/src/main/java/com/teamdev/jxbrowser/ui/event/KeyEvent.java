// Stand-in for the engine's keyboard events.
package com.teamdev.jxbrowser.ui.event;

import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyLocation;
import com.teamdev.jxbrowser.ui.KeyModifiers;

/**
 * A keyboard event.
 */
public interface KeyEvent extends InputEvent {

    KeyCode keyCode();

    KeyModifiers keyModifiers();

    KeyLocation keyLocation();
}
