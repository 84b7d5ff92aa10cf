/*
 * Builds the path input for choosing a named query: a validated text field next to a selector
 * button whose tree uses the renderer defined below. Every change to the field's document is
 * re-sent as a "queryPath" property change on the panel, so listeners see both typed edits and
 * text set through setPathText. The updateQueriesOnly flag picks which validating field is created
 * and is also handed to the selector.
 */
package com.garvozo.ignition.designer.db.namedquery.components;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.designer.db.namedquery.workspace.NamedQueryWorkspace;
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.NamedQueryPathSelector;
import com.garvozo.ignition.designer.gui.ProjectResourcePathSelector;
import com.garvozo.ignition.designer.gui.ProjectResourcePathValidatedTextField;
import com.garvozo.ignition.designer.gui.UpdateNamedQueryTypeValidated;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import net.miginfocom.swing.MigLayout;

public class NamedQueryPathPanel extends JPanel {
    private final DesignerContext context;
    ValidatedTextField pathField;
    private ProjectResourcePathSelector pathButton;

    public NamedQueryPathPanel(DesignerContext context, boolean updateQueriesOnly) {
        super(new MigLayout("ins 0"));
        this.context = context;

        // The update-only variant takes a second message key besides the not-found key, so it can
        // report a separate validation failure.
        if (updateQueriesOnly) {
            pathField = new UpdateNamedQueryTypeValidated(
                this.context,
                new JTextField(30),
                NamedQuery.RESOURCE_TYPE,
                "NamedQuery.Query.NotFound",
                "NamedQuery.Query.UpdateOnly"
            );
        } else {
            pathField = new ProjectResourcePathValidatedTextField(
                this.context, new JTextField(30), NamedQuery.RESOURCE_TYPE, "NamedQuery.Query.NotFound");
        }
        // Runs validation once on the field's initial empty text, so its state is set before the
        // first edit.
        pathField.reevaluate();

        pathField.getField().getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                // The old value is null, so the event is never dropped as unchanged, even if the
                // text is the same as before.
                firePropertyChange("queryPath", null, pathField.getField().getText());
            }
        });

        // The selector is given the same field wrapped as a text-like component, so it works on
        // the text that the listener above watches.
        pathButton = new NamedQueryPathSelector(context, TextlikeComponent.of(pathField.getField()), updateQueriesOnly);
        pathButton.setRenderer(new QueryResourceRenderer());

        add(HeaderLabel.forKey("NamedQuery.Parameter.Path"), "wrap");
        add(pathField, "gapleft 2px");
        add(pathButton);
    }

    public String getPathText() {
        return pathField != null ? pathField.getField().getText() : "";
    }

    public void setPathText(String pathText) {
        if (pathField != null) {
            pathField.getField().setText(pathText);
        }
    }

    /**
     * Does not call super: only the field and button are enabled or disabled, and the panel's own
     * enabled flag is left unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        pathField.setEnabled(enabled);
        pathButton.setEnabled(enabled);
    }

    /**
     * Draws nodes in the selector's tree by their position: the root, leaves (queries) and inner
     * nodes (folders), each with a separate icon when selected.
     */
    private static class QueryResourceRenderer extends DefaultTreeCellRenderer {
        private static final Icon rootIcon =
            IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/named-query-root.png", 16);
        private static final Icon rootSelected =
            IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/named-query-root-selected.png", 16);
        private static final Icon folderIcon =
            IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/folder-closed.png", 16);
        private static final Icon folderSelected =
                IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/folder-closed-selected.png", 16);
        private static final Icon queryIcon =
            IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/named-query.png", 16);
        private static final Icon querySelected =
            IconUtil.getRootIconScaled(NamedQueryWorkspace.class, "nav/named-query-selected.png", 16);
        private static final Icon disabledIcon = SvgIconUtil.getIcon("named-query-disabled");
        /**
         * The selected disabled icon is the same SVG with all colours replaced by Base100, so it
         * stays visible on the selection background.
         */
        private static final Icon disabledIconSelected = ColorMappedSvgIcon.Creator.replacingAllWith(
            "named-query-disabled",
            IgnitionLookAndFeel.Colors.Base100.getRGB()
        );

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus
        ) {
            // The super call sets the label text, colours and selection look first; only the icon,
            // and the root's text, are replaced afterwards.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            TreeNode node = (TreeNode) value;

            // A node with no parent is the root and always shows the fixed label instead of its
            // own text.
            if (node.getParent() == null) {
                setIcon(sel ? rootSelected : rootIcon);
                setText("Named Queries");
            } else if (node.isLeaf()) {
                // Assumes every leaf is a QueryPathNode; its isEnabled flag picks the normal or
                // the disabled query icon.
                if (((NamedQueryPathSelector.QueryPathNode) node).isEnabled) {
                    setIcon(sel ? querySelected : queryIcon);
                } else {
                    setIcon(sel ? disabledIconSelected : disabledIcon);
                }
            } else {
                setIcon(sel ? folderSelected : folderIcon);
            }

            return this;
        }
    }
}
