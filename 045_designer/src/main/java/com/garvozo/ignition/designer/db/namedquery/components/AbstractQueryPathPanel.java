package com.garvozo.ignition.designer.db.namedquery.components;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.designer.model.DesignerContext;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Base of the panels where a named query's path is chosen: a "Path" header on the first row, below
 * which subclasses add their editor. Subclasses fire a "queryPath" property change whenever the
 * path text changes.
 */
public abstract class AbstractQueryPathPanel extends JPanel {
    protected final DesignerContext context;

    protected AbstractQueryPathPanel(DesignerContext context) {
        // No insets, and the grid fills the width.
        super(new MigLayout("ins 0, fillx"));
        this.context = context;
        // The wrap ends the header row, so whatever a subclass adds starts on the next row.
        add(HeaderLabel.forKey("NamedQuery.Parameter.Path"), "wrap");
    }

    /**
     * The path of the chosen query, as typed; never null.
     */
    public abstract String getPathText();

    public abstract void setPathText(String pathText);
}
