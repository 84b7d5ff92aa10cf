package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TagPathTree<T> extends PathTree<TagPath, T>
{
    @Override
    protected TreeNode instantiateNode(TreeNode parent, TagPath path, int pos)
    {
        TreeNode ret = new TreeNode(parent);
        // Only nodes above the last path element get a folder value; the final element's value is
        // supplied by put.
        if (path != null && pos < path.getPathLength() - 1)
        {
            // subPath(path, 0, pos + 1) keeps the first pos + 1 elements, e.g. pos 0 on "a/b/c"
            // gives the folder path "a".
            ret.setLeafValue(createFolderLeafValue(BasicTagPath.subPath(path, 0, pos + 1)));
        }
        return ret;
    }

    public boolean insertValue(TagPath path, T value)
    {
        return put(path, value);
    }

    public T getRootValue()
    {
        return getRoot().getLeafValue();
    }

    /**
     * Used internally to create value objects for the intermediate nodes of the tree. May be overridden
     * by subclasses to provide an appropriate default implementation.
     *
     * In the TagPathTree implementation, this returns null and has no effect. Sub-classes should
     * override this method to provide an appropriate default implementation.
     *
     * @param path the path of the folder node to be created
     * @return a new value of type T to be associated with the folder.
     */
    protected T createFolderLeafValue(TagPath path)
    {
        return null;
    }

    public Set<Map.Entry<TagPath, T>> entrySet()
    {
        Set<Map.Entry<TagPath, T>> ret = new HashSet<>();
        // The empty path finds the root, so the walk covers the whole tree.
        TagPath curPath = new BasicTagPath("");
        enumerateEntries(curPath, findNode(curPath, false), ret);
        return ret;
    }

    protected void enumerateEntries(TagPath path, TreeNode node, Set<Map.Entry<TagPath, T>> values)
    {
        if (node != null)
        {
            // Nodes with a null value are skipped, so in this base class, where folders get null,
            // only explicitly inserted values are returned.
            if (node.getLeafValue() != null)
            {
                values.add(new SimpleEntry(path, node.getLeafValue()));
            }

            for (Map.Entry<String, TreeNode> child : node.getChildNodes().entrySet())
            {
                // Child paths are rebuilt from the child node names, so keys reflect the tree
                // structure rather than any stored path object.
                enumerateEntries(path.getChildPath(child.getKey()), child.getValue(), values);
            }
        }
    }

    protected class SimpleEntry implements Map.Entry<TagPath, T>
    {
        TagPath path;
        T val;

        public SimpleEntry(TagPath path, T val)
        {
            this.path = path;
            this.val = val;
        }

        @Override
        public TagPath getKey()
        {
            return path;
        }

        @Override
        public T getValue()
        {
            return val;
        }

        @Override
        public T setValue(T val)
        {
            this.val = val;
            // Returns the new value, not the previous one as Map.Entry normally does.
            return val;
        }
    }
}
