/*
 * Base for a bordered section of a tag editor page. Subclasses build widgets in initComponents,
 * load values in init and write them back in commit. setChanged keeps an edited flag in step with
 * the border's changed marker and notifies listeners. A null border key gives a section with no
 * border.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.awt.LayoutManager;

import javax.swing.JPanel;

public abstract class AbstractCategorySubpanel extends JPanel {
    protected CategorySectionBorder border = null;
    protected boolean changed;

    protected AbstractCategorySubpanel(LayoutManager manager, String borderTextKey) {
        this(manager, borderTextKey, true);
    }

    /**
     * Passing false lets a subclass call initComponents itself later, for example after its own
     * fields are set, since this constructor runs before subclass field initialisers.
     */
    protected AbstractCategorySubpanel(LayoutManager manager, String borderTextKey, boolean initComp) {
        super(manager);
        if (borderTextKey != null) {
            border = new CategorySectionBorder(borderTextKey);
            this.setBorder(border);
        }
        if (initComp) initComponents();
    }

    protected abstract void initComponents();

    public abstract void init(TagEditController tag);

    public abstract void commit(TagEditController tag);

    /**
     * Acts only on a real transition, so a "changed" event fires once per flip, with the old value
     * passed as the opposite of the new one.
     */
    protected void setChanged(boolean modified) {
        if (this.changed != modified) {
            this.changed = modified;
            if (this.border != null) border.setChanged(modified);
            repaint();
            firePropertyChange("changed", !modified, modified);
        }
    }

    public boolean isChanged() {
        return changed;
    }
}
