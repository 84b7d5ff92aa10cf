/*
 * Provider tree node that lists the same children as an editable provider node, except that the
 * types folder is removed from the browsed list.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.List;

public class DataTypeFilteredProviderNode extends EditableProviderNode {

    public DataTypeFilteredProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(context, props, parent);
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        // The list from the parent browse is changed in place, so it must support remove.
        List<BrowseTreeNode> children = super.executeChildrenBrowse();
        findTypesFolder(children)
            .ifPresent(children::remove);
        return children;
    }
}
