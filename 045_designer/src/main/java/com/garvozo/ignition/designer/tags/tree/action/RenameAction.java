/*
 * Offers in-place renaming of one selected tag-tree node. The base class enables it only when
 * exactly one node is selected, that node is neither a provider node nor the types folder, and its
 * edit rights allow renaming. Running the action opens the tree's cell editor on that node.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class RenameAction extends TagTreeAction {

    public static final String VALUE_COMMAND = "rename-tag-command";
    public static final String VALUE_SHORT_DESCRIPTION = "Rename the selected tag.";
    public static final String VALUE_LONG_DESCRIPTION = "Rename the selected tag.";

    public RenameAction(final DesignerContext context, final JTree tree) {
        super(context, BundleUtil.get().getStringLenient("Actions.Rename.Name"), VectorIcons.get("rename"));

        putValue(ACTION_COMMAND_KEY, VALUE_COMMAND);
        String desc = BundleUtil.get().getStringLenient("Actions.Rename.Desc");
        putValue(SHORT_DESCRIPTION, desc);
        putValue(LONG_DESCRIPTION, desc);
        // Stays disabled until the first selection event checks a node.
        setEnabled(false);

        setTree(tree);
    }

    public void actionPerformed(final ActionEvent e) {
        BrowseTreeNode node = getNode();
        if (node != null) {
            // Builds the path from the model's root down to the node, so the tree's model must be
            // a DefaultTreeModel for this cast to hold.
            tree.startEditingAtPath(new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(node)));
        }
    }

    protected boolean shouldBeEnabled(final BrowseTreeNode node) {
        return !((node instanceof TagProviderNode) || TagProviderNode.isTypesFolderNode(node)) && node.getEditRights().canRename();
    }

    /**
     * Selecting two or more nodes makes the base class disable the action and empty its node list.
     */
    protected int maxSelectionCount() {
        return 1;
    }

}
