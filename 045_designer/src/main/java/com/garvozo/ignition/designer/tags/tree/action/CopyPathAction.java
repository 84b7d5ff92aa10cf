/*
 * Copies the full tag path of the single selected tree node to the system clipboard as plain text.
 * The action is enabled only for nodes whose path has at least one component, so a node with an
 * empty path cannot be copied.
 */
package com.garvozo.ignition.designer.tags.tree.action;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JTree;

public class CopyPathAction extends TagTreeAction {

    public CopyPathAction(DesignerContext context, JTree tree) {
        super(context, "Copy Tag Path", VectorIcons.get("copy-tag-path"));
        setTree(tree);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BrowseTreeNode node = getNode();
        // Skips silently when no node is selected or the node has no tag path.
        if (node != null && node.getTagPath() != null) {
            TagPath path = node.getTagPath();
            Clipboard cb = tree.getToolkit().getSystemClipboard();
            StringSelection data = new StringSelection(path.toStringFull());
            // The StringSelection serves as both the contents and the clipboard owner.
            cb.setContents(data, data);
        }
    }

    protected boolean shouldBeEnabled(BrowseTreeNode node) {
        // A zero-length path, such as a top-level node with no components, disables the action.
        return node.getTagPath().getPathLength() > 0;
    }

    @Override
    protected int maxSelectionCount() {
        return 1;
    }
}
