// Stand-in for the engine's mouse modifiers (made by the protocol's MouseModifiers message).
package com.teamdev.jxbrowser.ui;

/**
 * The mouse buttons held down.
 */
public interface MouseModifiers {

    static MouseModifiers of(boolean primary, boolean middle, boolean secondary) {
        return com.teamdev.jxbrowser.ui.event.internal.rpc.MouseModifiers.newBuilder()
            .setPrimaryButtonPressed(primary).setMiddleButtonPressed(middle).setSecondaryButtonPressed(secondary).build();
    }

    boolean isPrimaryButtonPressed();

    boolean isMiddleButtonPressed();

    boolean isSecondaryButtonPressed();
}
