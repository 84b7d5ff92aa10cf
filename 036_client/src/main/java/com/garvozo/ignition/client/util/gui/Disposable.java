package com.garvozo.ignition.client.util.gui;

/**
 * Implemented by listeners and components that must drop references when they are discarded.
 */
public interface Disposable {
    /**
     * Release all resources in the implementation so they can be garbage collected.
     */
    void dispose();
}
