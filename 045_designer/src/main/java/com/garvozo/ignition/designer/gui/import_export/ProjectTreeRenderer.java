package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the import/export resource tree: categories as folders, resources with the icon of
 * their type and their path as tooltip. A resource that the open project only inherits is drawn in
 * the inherited colour; subclasses can choose the colour with {@link #getForeground}.
 */
public class ProjectTreeRenderer extends DefaultTreeCellRenderer {
    private final DesignerContext context;

    public ProjectTreeRenderer(DesignerContext context) {
        this.context = context;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // The renderer is one component reused for every row, so the tooltip is cleared first.
        // Otherwise a category row would keep the tooltip of the resource drawn before it.
        setToolTipText(null);

        if (value instanceof ResourceNode node) {
            ResourcePath path = node.getResource().getResourcePath();
            // Only the designer's own context supplies resource icons. With any other context, or
            // a null icon, the default icon set by super stays.
            Icon icon = context instanceof DesignerContextImpl impl ? impl.getResourceIcon(path) : null;
            if (icon != null) {
                setIcon(icon);
            }
            // Selected rows keep the selection colour that super already set.
            if (!sel) {
                Color fg = getForeground(context.getProject(), node);
                // A null colour leaves the colour super chose.
                if (fg != null) {
                    setForeground(fg);
                }
            }
            setToolTipText(path.getPath().toString());
        } else if (value instanceof CategoryNode) {
            setIcon(expanded ? getOpenIcon() : getClosedIcon());
        }
        return this;
    }

    /**
     * The text colour of a resource that is not selected: the inherited colour for a resource the
     * project inherits without overriding it, the tree's text colour otherwise.
     */
    protected Color getForeground(DesignableProject project, ResourceNode node) {
        ResourcePath path = node.getResource().getResourcePath();
        // A resource that is both inherited and local is an override and gets the normal colour.
        // Without an open project nothing counts as inherited.
        if (project != null && project.isInherited(path) && !project.isLocal(path)) {
            return IgnitionLookAndFeel.Colors.Inherited;
        }
        return UIManager.getColor("Tree.textForeground");
    }
}
