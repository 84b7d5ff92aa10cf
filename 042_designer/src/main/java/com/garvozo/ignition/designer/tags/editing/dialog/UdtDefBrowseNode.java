package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.tree.node.AbstractBrowseNode;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.ErrorNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * BrowseTreeNode class for the UdtDef tree.
 */
public class UdtDefBrowseNode extends AbstractBrowseNode {

    ClientContext context;
    BrowseTreeNode parent;
    List<BrowseTreeNode> children = new ArrayList<>();

    public UdtDefBrowseNode(NodeBrowseInfo root, ClientContext context, BrowseTreeNode parent) {
        super(root);
        this.context = context;
        this.parent = parent;
    }

    /**
     * Called to execute browsing of children nodes. The current implementation for this class does nothing and returns
     * the field `children`, which is filled by `createChildNode()`.
     */
    protected List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        // Returns the live list, so callers see children added later by createChildNode.
        return children;
    }

    private void addChild(UdtDefBrowseNode child) {
        children.add(child);
    }

    @Override
    public String getName() {
        return getInfo().getName();
    }

    @Override
    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return null;
    }

    @Override
    public EditRights getEditRights() {
        return null;
    }

    @Override
    public BrowseTreeNode getParent() {
        return parent;
    }

    public String getTooltipText() {
        return null;
    }

    /**
     * Creates an entire browse tree section (recursively) by appending a child and all of its descendants to the
     * correct node in the browse tree.
     * @param child the root child node for a path
     * @param childPath the TagPath to the child node which the root of this browse tree will represent
     */
    public void createChildNode(TagStructurePanel.StructureNode child, TagPath childPath){
        // A null child still yields an entry, an ErrorNode, so the tree shows the gap instead of
        // silently dropping it.
        if(child == null){
            children.add(new ErrorNode(this));
            return;
        }
        NodeBrowseInfo childInfo = child.getInfo();
        String name = null;
        TagObjectType tagType = childInfo.getObjectType();
        // When a cached config model exists its name wins over the browse info name, and the path
        // is rebuilt under the same parent so it matches the shown name.
        if(child.getCachedConfigModel() != null){
            name = child.getCachedConfigModel().getName();
            childPath = childPath.getParentPath().getChildPath(name);
        } else{
            name = childInfo.getName();
        }

        NodeDescription descr = null;
        Enumeration childrenEnum = child.children();
        // A folder type is only marked as having children when the structure node actually has
        // some; an empty folder gets no expand handle.
        if(folderTypes.contains(tagType) && childrenEnum.hasMoreElements()){
            descr = NodeDescription.newBuilder().name(name).objectType(tagType).hasChildren(true).build();
        } else{
            descr = NodeDescription.newBuilder().name(name).objectType(tagType).build();
        }
        childInfo = new NodeBrowseInfo(childPath, descr);
        UdtDefBrowseNode newBrowseNode = new UdtDefBrowseNode(childInfo, context, this);
        addChild(newBrowseNode);
        // The list is re-sorted after every insertion, so children stay in TAG_COMP order no
        // matter what order the structure nodes arrive in.
        children.sort(TAG_COMP);

        // The enumeration was already probed by hasMoreElements above but not advanced, so every
        // child is still visited here.
        while(childrenEnum.hasMoreElements()){
            TagStructurePanel.StructureNode structureNode = (TagStructurePanel.StructureNode)childrenEnum.nextElement();
            // Deleted structure nodes and their whole subtree are left out of the browse tree.
            if(!structureNode.isDeleted()){
                // Recursion goes through the new node, so each descendant gets its parent set to
                // the node built for its own parent.
                newBrowseNode.createChildNode(structureNode, childPath.getChildPath(structureNode.getName()));
            }

        }
    }
}
