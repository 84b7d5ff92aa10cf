/*
 * A combo box whose dropdown is a tag tree, where only UDT type nodes count as a valid pick.
 * updateForProvider installs a freshly built tree model. setSelectedDataType turns a tag path
 * string into the matching tree path by depth-first search, and getSelectedType turns the selected
 * tree path back into a TagPath.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.TagTreeModelImpl;
import com.jidesoft.combobox.TreeComboBox;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

public class UDTTypeComboBox extends TreeComboBox {
    DesignerContext context;

    public UDTTypeComboBox(DesignerContext context) {
        this.context = context;
        setEditable(false);
    }

    /**
     * Builds a new model from the context, resets it to its root and installs it, replacing the
     * previous tree.
     */
    public void updateForProvider(String providerName) {
        TagTreeModelImpl model = new TagTreeModelImpl(context);
        model.resetRoot();
        setTreeModel(model);
    }

    public void setSelectedDataType(String path) {
        setSelectedItem(getPathFor(path));
    }

    /**
     * Blank input returns null, which clears the selection. Otherwise nodes are visited
     * depth-first from the root, and each node's tag path is compared by its partial string form,
     * ignoring case, so paths that differ only in letter case match. Each node is wrapped in a
     * one-element TreePath so convertElementToTagPath can read it as the last component.
     */
    protected TreePath getPathFor(String tagPath) {
        if (StringUtils.isBlank(tagPath)) return null;

        TagPath p = TagPathParser.parseSafe(tagPath);
        final String sp = p.toStringPartial();

        return TreeVisitor.depthFirstSearch((TreeNode) getTreeModel().getRoot(),
                new TreeVisitor() {
                    public boolean visit(TreeNode node) {
                        TagPath p = convertElementToTagPath(new TreePath(node));
                        return p != null && p.toStringPartial().equalsIgnoreCase(sp);
                    }
                });
    }

    /**
     * A null path, a non-tag node, or a tag node of any type other than UdtType is rejected, so
     * folders cannot be chosen.
     */
    @Override
    protected boolean isValidSelection(TreePath path) {
        TreeNode node = path == null ? null : (TreeNode) path.getLastPathComponent();
        if (node != null && node instanceof TagTreeNode) {
            return ((TagTreeNode) node).getInfo().getObjectType() == TagObjectType.UdtType;
        } else {
            return false;
        }
    }

    /**
     * Takes Object because the selected item can be of any type. Anything that is not a TreePath
     * ending in a TagTreeNode yields null.
     */
    protected TagPath convertElementToTagPath(Object item) {
        TreeNode node = item != null && item instanceof TreePath ? (TreeNode) ((TreePath)
                item).getLastPathComponent() : null;
        if (node != null && node instanceof TagTreeNode) {
            return ((TagTreeNode) node).getTagPath();
        } else {
            return null;
        }
    }

    public TagPath getSelectedType() {
        return convertElementToTagPath(getSelectedItem());
    }

}
