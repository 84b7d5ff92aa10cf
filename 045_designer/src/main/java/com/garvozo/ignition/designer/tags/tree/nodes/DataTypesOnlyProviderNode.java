/*
 * Provider tree node whose browse keeps only the types folder child, which is built as a
 * ShallowTypeFolderNode. That folder turns each UDT type child into a ShallowUdtNode, which is a
 * leaf with an empty browse, so data types can be navigated to but never expanded here.
 */
package com.garvozo.ignition.designer.tags.tree.nodes;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TypesFolderNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Filters all children out of a providernode,
 * but still shows the _types_ folder and its descendents
 */
public class DataTypesOnlyProviderNode extends EditableProviderNode {

    public DataTypesOnlyProviderNode(DesignerContext context, TagProviderProps props, BrowseTreeNode parent) {
        super(context, props, parent);
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        List<BrowseTreeNode> children = super.executeChildrenBrowse();
        Optional<BrowseTreeNode> typesFolder = findTypesFolder(children);
        // Yields a one-element list holding the types folder, or an empty list when the provider
        // has none, so every other top-level child is dropped.
        return typesFolder.map(Collections::singletonList)
            .orElse(Collections.emptyList());
    }

    @Override
    protected BrowseTreeNode createChildNode(NodeBrowseInfo node) {
        // The first path component is compared ignoring case, so a child at _Types_ also gets the
        // shallow folder node; any other child uses the parent's node creation.
        if ("_types_".equalsIgnoreCase(node.getFullPath().getPathComponent(0))) {
            return new ShallowTypeFolderNode(node, this);
        } else {
            return super.createChildNode(node);
        }
    }

    /**
     * TypesFolder that creates leaf ShallowUdtNodes for UDT types
     */
    private static class ShallowTypeFolderNode extends TypesFolderNode {
        public ShallowTypeFolderNode(NodeBrowseInfo info, BrowseTreeNode parent) {
            super(info, parent);
        }

        @Override
        protected BrowseTreeNode createChildNode(NodeBrowseInfo childInfo) {
            // A null childInfo skips the type check and goes straight to the standard creation.
            if (childInfo != null && childInfo.getObjectType() == TagObjectType.UdtType) {
                return new ShallowUdtNode(childInfo, this);
            } else {
                return super.createChildNode(childInfo);
            }
        }
    }

    /**
     * UDTNode that will not show children. For any action on a UDTNode other than navigation,
     * users will need to use the main Tag Browser tree.
     */
    private static class ShallowUdtNode extends TagTreeNode {

        public ShallowUdtNode(NodeBrowseInfo info, BrowseTreeNode parent) {
            super(info, parent);
        }

        @Override
        public boolean isLeaf() {
            // Reporting a leaf here and returning an empty browse below together keep this node
            // from ever showing children.
            return true;
        }

        @Override
        protected List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
            return Collections.emptyList();
        }
    }

}
