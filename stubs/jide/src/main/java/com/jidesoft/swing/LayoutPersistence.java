// Stand-in for com.jidesoft.swing.LayoutPersistence (JIDE, commercial, no registry serves it): saves and loads the layout of a window.
package com.jidesoft.swing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves and loads window layouts, by name, in files under a layout directory (or in the user's
 * preferences) grouped by a profile key, or to and from streams.
 */
public interface LayoutPersistence {

    void setProfileKey(String profileKey);

    String getProfileKey();

    /**
     * @param usePref true to keep layouts in the user's preferences, false for files in the layout
     *                directory
     */
    void setUsePref(boolean usePref);

    boolean isUsePref();

    void setLayoutDirectory(String layoutDirectory);

    String getLayoutDirectory();

    /**
     * Puts everything in its initial place.
     */
    void resetToDefault();

    /**
     * @return whether a layout of that name was saved
     */
    boolean isLayoutAvailable(String layoutName);

    void saveLayoutDataAs(String layoutName);

    /**
     * Loads the layout of that name; without one, resets to the default layout.
     */
    void loadLayoutDataFrom(String layoutName);

    void saveLayoutTo(OutputStream out) throws IOException;

    void loadLayoutFrom(InputStream in) throws IOException;
}
