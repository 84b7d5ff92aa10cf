package com.garvozo.ignition.client.util.gui.popup;

/**
 * Which mouse gesture opens the popup; OnPress and OnRelease react only to the left button.
 */
public enum PopupTrigger {
    /** Trigger the popup on mouse press. */
    OnPress,
    /** Trigger the popup on mouse release. */
    OnRelease,
    /** Trigger on the popup trigger event, which occurs when the "show popup" gesture is performed. Generally, this
     * fires on mouse press, though it can be set up so that it triggers on mouse release. */
    OnContext
}
