// Stand-in for com.jidesoft.action.DockableBarManager (JIDE Action Framework, commercial, no registry serves it): places, shows and hides the tool bars of a window.
package com.jidesoft.action;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Manages the {@link DockableBar}s of one window, named by their keys.
 */
public interface DockableBarManager {

    void addDockableBar(DockableBar bar);

    void removeDockableBar(String key);

    DockableBar getDockableBar(String key);

    /**
     * @return a new list of the keys of all bars, in the order they were added
     */
    List<String> getAllDockableBarNames();

    /**
     * @return a new list of all bars, in the order they were added
     */
    List<DockableBar> getAllDockableBars();

    void showDockableBar(String key);

    void hideDockableBar(String key);

    /**
     * Hides the bar and keeps it hidden until it is made available again.
     */
    void setDockableBarUnavailable(String key);

    void setDockableBarAvailable(String key);

    /**
     * Lays the shown bars out again.
     */
    void doLayout();

    void resetToDefault();

    void saveLayoutTo(OutputStream out) throws IOException;

    void loadLayoutFrom(InputStream in) throws IOException;
}
