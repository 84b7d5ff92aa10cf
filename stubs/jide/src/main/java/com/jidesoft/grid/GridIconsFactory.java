// Stand-in for com.jidesoft.grid.GridIconsFactory (JIDE Grids, commercial, no registry serves it): loads the grid's icons.
package com.jidesoft.grid;

import javax.swing.ImageIcon;
import java.net.URL;

/**
 * Loads icons of the grid package by their path relative to this class, e.g. "icons/expand.gif".
 */
public final class GridIconsFactory {

    private GridIconsFactory() {
    }

    /**
     * @return the icon, or null if no such icon exists
     */
    public static ImageIcon getImageIcon(String name) {
        URL url = GridIconsFactory.class.getResource(name);
        return url == null ? null : new ImageIcon(url);
    }
}
