// Stand-in for the engine's key locations.
package com.teamdev.jxbrowser.ui;

/**
 * Where on the keyboard a key is.
 */
public enum KeyLocation {
    STANDARD,
    LEFT,
    RIGHT,
    NUMPAD
}
