/*
 * Walks tag nodes. buildUdtStructureTree flattens a top-level UDT into a TagStructureTree keyed by
 * paths relative to the UDT, descending through folder children and skipping broken inherited
 * nodes. The three finders climb the owner chain starting at the given node and return the first
 * node that passes their test: a top-level UDT, a provider root or top-level UDT, or a UDT
 * instance or type node. Each returns null when the chain runs out.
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

import org.jspecify.annotations.Nullable;

/**
 * Utilities for working with Nodes
 */
public class NodeUtil {
    /**
     * Builds a tree structure from a given top level structure node to all the children nodes of the structure.
     *
     * @param rootNode the root node for the structure
     * @return a tree structure of the child tags of the root node
     */
    public static TagStructureTree buildUdtStructureTree(AbstractTopLevelUdtTag rootNode) {
        if (rootNode == null) {
            return null;
        }

        TagStructureTree tree = new TagStructureTree(rootNode.getPath());

        // add the no-path structure parent to the tree
        TagPath parentPath = new BasicTagPath(rootNode.getName());
        // The tree is labeled with the UDT's full path, but its keys start from a path holding
        // only the UDT's name, so every key is relative to the UDT.
        NodeBrowseInfo browseInfo = new NodeBrowseInfo(rootNode.getPath(), rootNode.getBrowseInfo());

        tree.put(parentPath, browseInfo);
        buildChildren(tree, parentPath, rootNode.getChildren());

        return tree;
    }

    private static void buildChildren(TagStructureTree tree, TagPath parentPath, Collection<TagNode> children) {
        if(children == null || children.isEmpty()) {
            return;
        }

        for(TagNode c : children) {
            // Check if the child is a broken reference
            if((c.isInheritedNode() && !c.isValid())) {
                // Inherited nodes that are not valid are left out together with anything under
                // them.
                continue;
            }

            TagPath childPath = parentPath.getChildPath(c.getName());
            NodeBrowseInfo browseInfo = new NodeBrowseInfo(c.getPath(), c.getBrowseInfo());

            tree.put(childPath, browseInfo);

            //recursively build the tree for folder children
            if(c.hasChildren() && c instanceof FolderNode) {
                // Only FolderNode children are recursed into; any other node with children gets an
                // entry for itself alone.
                buildChildren(tree, childPath, ((FolderNode) c).getChildren());
            }
        }
    }

    @Nullable
    public static AbstractTopLevelUdtTag findClosestTopLevelUdt(TagNode node) {
        TagNode current = node;
        while(current != null) {
            if(current instanceof AbstractTopLevelUdtTag) {
                return (AbstractTopLevelUdtTag) current;
            }
            current = current.getOwner();

        }
        // Reached only once current is null, so this returns null.
        return (AbstractTopLevelUdtTag) current;
    }

    /**
     * Returns the given node itself when it already matches, and null when no node up the chain is
     * a provider root or top-level UDT.
     */
    public static StructureNode getTopLevelOwner(StructureNode owner) {
        StructureNode currentNode = owner;

        while (currentNode != null) {
            if (currentNode instanceof ProviderRootNodeImpl) {
                break;
            }

            if (currentNode instanceof AbstractTopLevelUdtTag) {
                break;
            }
            currentNode = currentNode.getOwner();
        }

        return currentNode;
    }

    public static @Nullable TagNode findClosestUdtNode(TagNode node) {
        TagNode current = node;
        while(current != null) {
            // This tests the core type rather than the class, so any UDT instance or type node,
            // nested or not, stops the climb.
            if(current.getCoreType() == TagObjectType.UdtInstance || current.getCoreType() == TagObjectType.UdtType) {
                return current;
            }
            current = current.getOwner();
        }
        return current;
    }
}
