/*
 * A non-editable tree combo box over the designer's tag tree, used to pick a UDT definition. Items
 * are TreePaths and are converted to and from TagPath. setSelectedDataType parses a string and
 * finds the matching node by a depth-first search that compares partial path strings, ignoring
 * case. isValidSelection accepts only UDT type nodes, and getSelectedType converts the selected
 * TreePath back to a TagPath.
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

    public void updateForProvider(String providerName) {
        // Each call builds and installs a new model with its root reset, replacing the earlier
        // model and its nodes.
        TagTreeModelImpl m = new TagTreeModelImpl(context);
        m.resetRoot();
        setTreeModel(m);
    }

    public void setSelectedDataType(String path) {
        setSelectedItem(getPathFor(path));
    }

    protected TreePath getPathFor(String tagPath) {
        // Blank input returns null without parsing.
        if (StringUtils.isBlank(tagPath)) {
            return null;
        }
        final TagPath p = TagPathParser.parseSafe(tagPath);

        final String sp = p.toStringPartial();

        return TreeVisitor.depthFirstSearch((TreeNode) this.getTreeModel().getRoot(), new TreeVisitor() {
            public boolean visit(TreeNode node) {
                // A one-element TreePath is enough here, because convertElementToTagPath reads
                // only the last component.
                TagPath p = convertElementToTagPath(new TreePath(node));
                return p != null && p.toStringPartial().equalsIgnoreCase(sp);
            }
        });
    }

    protected boolean isValidSelection(TreePath path) {
        // A null path or a node that is not a TagTreeNode is never a valid selection.
        TreeNode node = path == null ? null : (TreeNode) path.getLastPathComponent();
        if (node instanceof TagTreeNode) {
            // Only UDT definitions can be selected.
            return ((TagTreeNode) node).getInfo().getObjectType() == TagObjectType.UdtType;
        }
        return false;
    }

    protected TagPath convertElementToTagPath(Object item) {
        // Only TreePath items are converted; any other item, including null, gives a null TagPath.
        TreeNode node = !(item instanceof TreePath) ? null : (TreeNode) ((TreePath) item).getLastPathComponent();
        if (node instanceof TagTreeNode) {
            return ((TagTreeNode) node).getTagPath();
        }
        return null;
    }

    public TagPath getSelectedType() {
        return convertElementToTagPath(this.getSelectedItem());
    }
}
