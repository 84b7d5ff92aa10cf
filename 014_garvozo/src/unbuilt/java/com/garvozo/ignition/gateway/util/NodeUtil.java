/*
 * Builds a TagStructureTree for a top-level Udt tag and walks owner links upward to find enclosing
 * Udt or provider-root nodes. The tree is keyed by paths that start from the root's own name. Each
 * entry's NodeBrowseInfo keeps the node's full path.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagStructureTree;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.tags.runtime.ProviderRootNodeImpl;
import com.garvozo.ignition.gateway.tags.runtime.nodes.FolderNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.complex.AbstractTopLevelUdtTag;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Collection;

public class NodeUtil {
    public static TagStructureTree buildUdtStructureTree(AbstractTopLevelUdtTag rootNode) {
        if (rootNode == null) {
            return null;
        } else {
            TagStructureTree tree = new TagStructureTree(rootNode.getPath());
            // Keys start from a one-element path holding only the root's name, and child keys
            // extend it by each child's name, whatever the root's place in the provider.
            TagPath parentPath = new BasicTagPath(rootNode.getName());
            NodeBrowseInfo browseInfo = new NodeBrowseInfo(rootNode.getPath(), rootNode.getBrowseInfo());
            tree.put(parentPath, browseInfo);
            buildChildren(tree, parentPath, rootNode.getChildren());
            return tree;
        }
    }

    private static void buildChildren(TagStructureTree tree, TagPath parentPath, Collection<TagNode> children) {
        if (children != null && !children.isEmpty()) {
            // An invalid inherited member is skipped along with everything beneath it.
            for (TagNode c : children) {
                // skip inherited members that are no longer valid
                if (c.isInheritedNode() && !c.isValid()) {
                    continue;
                }

                TagPath childPath = parentPath.getChildPath(c.getName());
                NodeBrowseInfo browseInfo = new NodeBrowseInfo(c.getPath(), c.getBrowseInfo());
                tree.put(childPath, browseInfo);
                // Only FolderNode children are descended into; other nodes that report children
                // appear as leaves.
                if (c.hasChildren() && c instanceof FolderNode) {
                    buildChildren(tree, childPath, ((FolderNode)c).getChildren());
                }
            }
        }
    }

    public static AbstractTopLevelUdtTag findClosestTopLevelUdt(TagNode node) {
        TagNode current;
        // Follows getOwner upward until it reaches an AbstractTopLevelUdtTag, returning null when
        // the chain ends first. The cast requires every owner on the way to be a TagNode.
        for(current = node; current != null && !(current instanceof AbstractTopLevelUdtTag); current = (TagNode)current.getOwner()) {
        }

        return (AbstractTopLevelUdtTag)current;
    }

    public static StructureNode getTopLevelOwner(StructureNode owner) {
        // Stops at the first owner that is a provider root or top-level Udt tag, including the
        // given owner itself, and returns null if the chain runs out.
        while(owner != null && !(owner instanceof ProviderRootNodeImpl) && !(owner instanceof AbstractTopLevelUdtTag)) {
            owner = owner.getOwner();
        }

        return owner;
    }

    public static TagNode findClosestUdtNode(TagNode node) {
        TagNode current;
        // Matches by core type rather than class, so the nearest UdtInstance or UdtType node is
        // returned, possibly node itself, or null.
        for(current = node; current != null && current.getCoreType() != TagObjectType.UdtInstance && current.getCoreType() != TagObjectType.UdtType; current = (TagNode)current.getOwner()) {
        }

        return current;
    }
}
