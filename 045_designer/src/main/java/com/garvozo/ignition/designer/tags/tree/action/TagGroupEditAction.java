/*
 * Opens the tag group editor for the provider of the selected node, and stays enabled whatever the
 * selection so the editor can always be opened. When no usable node is selected, it falls back to
 * the first child of the tree root: it selects the first row and opens the editor for that child's
 * provider.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.taggroup.TagGroupEditorPanel;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;

public class TagGroupEditAction extends TagTreeAction {

    public static final String VALUE_COMMAND = "taggroup-edit-command";
    public static final String VALUE_SHORT_DESCRIPTION = "Open the tag group editor dialog.";
    public static final String VALUE_LONG_DESCRIPTION = "Open the tag group editor dialog.";

    public TagGroupEditAction(final DesignerContext context, final JTree tree) {
        super(context, BundleUtil.get().getStringLenient("Actions.EditTagGroups.Name"), VectorIcons.get("scanclasses"));
        putValue(ACTION_COMMAND_KEY, VALUE_COMMAND);
        putValue(SHORT_DESCRIPTION, VALUE_SHORT_DESCRIPTION);
        putValue(LONG_DESCRIPTION, VALUE_LONG_DESCRIPTION);
        setTree(tree);
    }

    public void actionPerformed(final ActionEvent e) {
        BrowseTreeNode node = getNode();
        // The node is null whenever the base class's selection check failed, because the list is
        // emptied in that case. For example, selecting a node with no tag path leads here with no
        // node.
        TagPath path = (node == null) ? null : node.getTagPath();
        if (path != null) {
            TagGroupEditorPanel.showEditor(context, path.getSource());
        } else {
            AbstractBrowseNode root = (AbstractBrowseNode) tree.getModel().getRoot();
            if (root.getChildCount() > 0) {
                BrowseTreeNode firstChild = root.getChildAt(0);
                // Changing the selection fires valueChanged, which rebuilds the base class's node
                // list before the editor opens.
                tree.setSelectionRow(0);
                TagGroupEditorPanel.showEditor(context, firstChild.getTagPath().getSource());
            }
        }
    }

    @Override
    protected int maxSelectionCount() {
        // With no upper bound, any non-empty selection passes the base class's count check.
        return Integer.MAX_VALUE;
    }

    protected boolean shouldBeEnabled(final BrowseTreeNode node) {
        return true;
    }

    public void valueChanged(TreeSelectionEvent e) {
        super.valueChanged(e);
        // Our enablement should be the same as our parent class, but it should always be possible to launch the TagGroup Editor
        this.setEnabled(true);
    }
}
