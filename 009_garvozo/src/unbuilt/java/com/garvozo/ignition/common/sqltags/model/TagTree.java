package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility class to wrap up some of the behavior necessary to get a Tag Tree working.
 */
public class TagTree extends TagPathTree<Tag> implements TagCollection {

    /**
     * Returns null when no node exists at the path; otherwise it returns that node's leaf value,
     * which may also be null.
     */
    public Tag getTag(TagPath path) {
        PathTree<TagPath, Tag>.TreeNode node = findNode(path, false);
        if (node == null) return null;
        else return node.getLeafValue();
    }

    /**
     * @return the children paths of a single parent path- as fully-qualified paths
     */
    public Collection<TagPath> getChildrenPaths(TagPath path) {
        Collection<Tag> children = getChildren(path);

        List<TagPath> ret = new ArrayList<TagPath>();

        // A null path means the root, so children get paths built from an empty base path.
        if (path == null) path = new BasicTagPath(null);

        // Child paths are built from each tag's own name rather than its key in the tree.
        for (Tag t : children) {
            ret.add(path.getChildPath(t.getName()));
        }
        return ret;
    }

    public void insertTag(TagPath path, Tag value) {
        insertValue(path, value);
    }


    /**
     * Folder nodes that are created on the way to an inserted path get a FolderTag so the tree
     * holds no empty leaves.
     */
    @Override
    protected Tag createFolderLeafValue(String name) {
        return new FolderTag(name);
    }

}
