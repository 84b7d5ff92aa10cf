// Stand-in for the engine's keyboard modifiers (made by the protocol's KeyModifiers message).
package com.teamdev.jxbrowser.ui;

/**
 * The modifier keys held down.
 */
public interface KeyModifiers {

    static KeyModifiers of(boolean alt, boolean control, boolean shift, boolean meta) {
        return com.teamdev.jxbrowser.ui.event.internal.rpc.KeyModifiers.newBuilder()
            .setAltDown(alt).setControlDown(control).setShiftDown(shift).setMetaDown(meta).build();
    }

    boolean isAltDown();

    boolean isControlDown();

    boolean isShiftDown();

    boolean isMetaDown();
}
