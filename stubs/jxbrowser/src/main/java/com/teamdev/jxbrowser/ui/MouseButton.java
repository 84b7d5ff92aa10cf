// Stand-in for the engine's mouse buttons.
package com.teamdev.jxbrowser.ui;

/**
 * A mouse button.
 */
public enum MouseButton {
    NO_BUTTON,
    PRIMARY,
    MIDDLE,
    SECONDARY,
    BACK,
    FORWARD
}
