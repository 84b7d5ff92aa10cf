// Stand-in for the engine's description of a key of a UI toolkit (AWT, JavaFX, SWT).
package com.teamdev.jxbrowser.internal.ui;

import java.util.Objects;

/**
 * A key as one UI toolkit describes it: its key code and its location on the keyboard.
 */
public final class ToolkitKey<C, L> {

    private final C keyCode;
    private final L keyLocation;

    private ToolkitKey(C keyCode, L keyLocation) {
        this.keyCode = keyCode;
        this.keyLocation = keyLocation;
    }

    public static <C, L> ToolkitKey<C, L> of(C keyCode, L keyLocation) {
        return new ToolkitKey<>(keyCode, keyLocation);
    }

    public C keyCode() {
        return keyCode;
    }

    public L keyLocation() {
        return keyLocation;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ToolkitKey<?, ?> that
            && Objects.equals(keyCode, that.keyCode) && Objects.equals(keyLocation, that.keyLocation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyCode, keyLocation);
    }
}
