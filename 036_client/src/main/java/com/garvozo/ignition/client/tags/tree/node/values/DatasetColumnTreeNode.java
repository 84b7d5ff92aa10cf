/*
 * Browse node for one named column of a dataset, whose children are one cell leaf per row. The
 * children are built from the tag node given as parent, not from the stored dataset. The dataset
 * here only gives the column's index and the row count, so each cell reads the tag's current
 * value.
 */
package com.garvozo.ignition.client.tags.tree.node.values;

import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class DatasetColumnTreeNode extends AbstractBrowseNode {
    String column;
    Dataset data;
    TagTreeNode parent;

    public DatasetColumnTreeNode(TagTreeNode parent, NodeBrowseInfo nodeInfo, String colName, Dataset data) {
        super(nodeInfo);
        this.column = colName;
        this.data = data;
        this.parent = parent;
    }

    @Override
    protected List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        List<BrowseTreeNode> children = new ArrayList<BrowseTreeNode>();

        int c = data.getColumnIndex(column);
        for (int r=0; r < data.getRowCount(); r++) {
            // The tag node is the value source and this column node is the browse parent. Each
            // cell's path is therefore built from this node's path.
            children.add(new ArrayValueTreeNode(parent, this, r, c));
        }

        return children;
    }

    public String getName() {
        return column;
    }

    @Override
    public String toString() {
        return column;
    }

    public String getTooltipText() {
        return "";
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return NO_TYPES;
    }

    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    /**
     * Returns the owning tag node, not a browse parent passed to the superclass.
     */
    public BrowseTreeNode getParent() {
        return parent;
    }

}
