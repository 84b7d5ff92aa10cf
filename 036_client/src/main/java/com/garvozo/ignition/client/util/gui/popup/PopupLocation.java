package com.garvozo.ignition.client.util.gui.popup;

/**
 * Where a popup is placed relative to its invoker; the default in both helpers is
 * UnderneathLeftAlign.
 */
public enum PopupLocation {
    /** Place the popup underneath the component, and align with the left hand side. */
    UnderneathLeftAlign,
    /** Place the popup underneath the component, and align with the right hand side. */
    UnderneathRightAlign,
    /** Place the popup at the mouse location cached in the trigger mouse event. */
    AtMouseLocation,
}
