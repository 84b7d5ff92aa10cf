/*
 * Reloads every selected tag tree node when fired. The constructor captures the tree's selection
 * model once. actionPerformed then walks its selected paths, reloading each node that is not a
 * meta node.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Used to refresh the selected {@link BrowseTreeNode}s by reloading them.
 */
public class RefreshAction extends AbstractAction {
    public static final String VALUE_COMMAND = "refresh-tag-node-command";

    private TreeSelectionModel model;

    public RefreshAction(JTree tree) {
        super(
                BundleUtil.get().getStringLenient("words.refresh"),
                VectorIcons.get("refresh")
        );

        putValue(Action.ACTION_COMMAND_KEY, VALUE_COMMAND);

        String desc = BundleUtil.get().getStringLenient("Actions.RefreshTagNode.Desc");
        putValue(Action.SHORT_DESCRIPTION, desc);
        putValue(Action.LONG_DESCRIPTION, desc);

        // The model is captured here, so a selection model installed on the tree later is not seen
        // by this action.
        model = tree.getSelectionModel();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (model.getSelectionCount() > 0) {
            TreePath[] paths = model.getSelectionPaths();
            // getSelectionPaths can return null, so it is checked even after a positive count.
            if (paths != null) {
                for (TreePath path : paths) {
                    // Every node in the tree must be a BrowseTreeNode, or this cast throws.
                    BrowseTreeNode node = (BrowseTreeNode) path.getLastPathComponent();
                    // Meta nodes are skipped and left as they are.
                    if (!node.isMetaNode()) {
                        node.reload();
                    }
                }
            }
        }
    }
}
