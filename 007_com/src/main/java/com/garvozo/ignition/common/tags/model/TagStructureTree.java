package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A tree of tag paths with metadata.
 */
public class TagStructureTree extends PathTree<TagPath, NodeBrowseInfo> {

    private TagPath rootPath;

    public TagStructureTree(TagPath rootPath) {
        super();
        this.rootPath = rootPath;
    }

    public TagPath getRootPath() {
        return rootPath;
    }

    /**
     * Wraps the root in a new TagNode on every call, so repeated calls give distinct wrappers over
     * the same node.
     */
    public TagNode getRootTagNode() {
        return new TagNode(getRoot());
    }

    /**
     * Puts a path into the tree. Changes the structure of the tree if needed.
     *
     * @param relativeTreePath take the full path, drop an absolute root folder to get this path
     * @param fullPath         absolute path from root
     * @param displayType      'Tag' or 'Memory Tag'
     * @param attributes       node attributes
     * @return true if path can be put into tree, else false
     */
    public boolean put(TagPath relativeTreePath, TagPath fullPath, TagObjectType displayType, Set<NodeAttribute> attributes) {

        NodeDescription nodeDescription = NodeDescription.newBuilder()
            .name(fullPath.getItemName())
            .fullPath(fullPath)
            .attributes(attributes.toArray(new NodeAttribute[0]))
            .objectType(displayType)
            .build();

        return put(relativeTreePath, new NodeBrowseInfo(fullPath, nodeDescription));
    }

    public class TagNode {
        PathTree<TagPath, NodeBrowseInfo>.TreeNode node;

        public TagNode(PathTree<TagPath, NodeBrowseInfo>.TreeNode node) {
            this.node = node;
        }

        public List<TagNode> getChildren() {
            // Children are sorted by full path each call, using TagPath ordering, so order is
            // source, then depth, then case-insensitive components.
            return node.getChildNodes().values().stream().map(childNode -> new TagNode(childNode)).sorted(Comparator.comparing(a -> a.getInfo().getFullPath())).collect(Collectors.toList());
        }

        public NodeBrowseInfo getInfo() {
            return node.getLeafValue();
        }
    }

}
