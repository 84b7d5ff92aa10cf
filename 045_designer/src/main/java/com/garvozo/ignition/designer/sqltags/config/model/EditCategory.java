/*
 * One titled, iconed entry of the editor, paired with the Swing panel that edits it.
 */
package com.garvozo.ignition.designer.sqltags.config.model;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface EditCategory {
    public String getTitle();
    public Icon getIcon();
    public JComponent getEditPanel();
}
