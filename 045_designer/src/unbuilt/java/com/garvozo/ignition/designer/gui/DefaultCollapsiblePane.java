/*
 * A JIDE CollapsiblePane with no content border or focus painting, a fixed style, and shared
 * vector icons for its expanded and collapsed states.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.jidesoft.pane.CollapsiblePane;

import javax.swing.Icon;

public class DefaultCollapsiblePane extends CollapsiblePane {
    /**
     * These icons are loaded once per class and shared by every pane.
     */
    private static Icon EXPANDED = VectorIcons.get("expand");
    private static Icon COLLAPSED = VectorIcons.get("carat-right") ;

    public DefaultCollapsiblePane(String title) {
        this(title,null);
    }
    
    public DefaultCollapsiblePane(String title, Icon icon) {
        super(title, icon);
        setContentBorderVisible(false);
        setFocusPainted(false);
    }
    
    /**
     * The style is always 1, whatever the base class would report.
     */
    public int getStyle() {
        return 1;
    }

    public Icon getExpandedIcon() {
        return EXPANDED;
    }

    public Icon getCollapsedIcon() {
        return COLLAPSED;
    }
}
