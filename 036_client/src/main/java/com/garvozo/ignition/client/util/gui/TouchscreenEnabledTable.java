package com.garvozo.ignition.client.util.gui;

/**
 * A table that has methods for touchscreen configuration preferences.
 */
public interface TouchscreenEnabledTable {

    /**
     * @return An integer indicating the status of touchscreen editing mode on this table.
     */
    public int getTouchscreenMode();


    /**
     * @return How many clicks are needed to start editing a field in the table.
     */
    public int getClickCountToStart();

}
