package com.garvozo.ignition.launcher.common.model;

/**
 * How the application pane lays out the applications: as cards in a wrapping flow, or as rows
 * of a list. Stored by name in the launcher's JSON config ("application.view.mode").
 */
public enum ApplicationViewMode {
    /**
     * Stored by name, so renaming a constant would leave configs saved under the old name
     * unreadable as this enum.
     */
    CARD,
    LIST
}
