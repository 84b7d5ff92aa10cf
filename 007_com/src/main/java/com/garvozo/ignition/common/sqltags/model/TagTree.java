/*
 * Stores Tag values in a tree keyed by tag path, on top of the generic path tree. Folders created
 * during insertion get FolderTag leaf values. A lookup returns the tag at a path's node, or null
 * when the node is absent.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TagTree extends TagPathTree<Tag> implements TagCollection
{
    @Override
    public Tag getTag(TagPath path)
    {
        TreeNode node = findNode(path, false);

        if (node == null)
        {
            return null;
        }
        else
        {
            return node.getLeafValue();
        }
    }

    public Collection<TagPath> getChildrenPaths(TagPath path)
    {
        Collection<Tag> children = getChildren(path);
        List<TagPath> ret = new ArrayList<>();
        // A null path is replaced by a path built from null, so child paths can still be derived
        // from it.
        if (path == null)
        {
            path = new BasicTagPath(null);
        }
        for (Tag t : children)
        {
            // Each child path is built from the child tag's own name.
            ret.add(path.getChildPath(t.getName()));
        }
        return ret;
    }

    public void insertTag(TagPath path, Tag value)
    {
        insertValue(path, value);
    }

    @Override
    protected Tag createFolderLeafValue(TagPath path)
    {
        // Replaces the base null, so each intermediate node made by insertion holds a folder tag
        // for its sub-path.
        return new FolderTag(path);
    }
}
