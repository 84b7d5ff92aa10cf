package com.garvozo.vision.api.client.components.model;

/**
 * A component whose enabled state combines its own "component enabled" property with other
 * conditions (such as security), re-evaluated by {@link #evaluateEnabled()}.
 */
public interface EnabledEx {

    /**
     * Only the component's own property; the effective state may still be disabled.
     */
    boolean isComponentEnabled();

    void setComponentEnabled(boolean componentEnabled);

    /**
     * Recomputes the component's effective enabled state.
     */
    void evaluateEnabled();
}
