// Stand-in for the engine's listener of the operating system's on-screen keyboard.
package com.teamdev.jxbrowser.os.internal;

/**
 * Told when the on-screen keyboard is shown or hidden.
 */
public interface OnScreenKeyboard {
    void onShown();

    void onHidden();
}
