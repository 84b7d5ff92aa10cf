package com.garvozo.ignition.designer.model;

/**
 * Describes one docking frame that a workspace offers, by its key and initial visibility.
 */
public interface ResourceWorkspaceFrame {
    /**
     * A key used to identify the frame.
     */
    String getKey();

    /**
     * If true, this frame will be visible by default.  If false, the frame must be explicitly opened
     * by a user or calling code.
     */
    boolean isInitiallyVisible();
}
