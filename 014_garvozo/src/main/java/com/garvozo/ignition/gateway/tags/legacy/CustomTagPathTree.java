/*
 * Tag path tree that lists the direct children of a path paired with their converted definitions,
 * including children that hold no leaf value. getChildrenNullsAllowed finds the node, then pairs
 * each child's leaf value with a child path built from the parent path and the child's key.
 */
package com.garvozo.ignition.gateway.tags.legacy;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagPathTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomTagPathTree<T> extends TagPathTree<T> {
    public List<TagConfigHolder> getChildrenNullsAllowed(TagPath path) {
        List<TagConfigHolder> holders = new ArrayList<>();
        PathTree.TreeNode parent = findNode(path,false);
        // When no node is found for the path, the result is an empty list rather than null.
        if (parent != null ) {
            Map<String, PathTree.TreeNode> nodes = parent.getChildNodes();
            for (Map.Entry<String, PathTree.TreeNode> entry : nodes.entrySet()) {
                // A child with no leaf value gives a holder with a null tagConfig. A leaf of any
                // other type throws ClassCastException.
                ConvertedTagConfigDefinition tagDef = (ConvertedTagConfigDefinition) entry.getValue().getLeafValue();
                TagPath tagPath = path.getChildPath(entry.getKey());
                TagConfigHolder holder = new TagConfigHolder(tagDef, tagPath);
                holders.add(holder);
            }
        }
        return holders;
    }


    public static class TagConfigHolder {
        public final ConvertedTagConfigDefinition tagConfig;
        public final TagPath tagPath;

        public TagConfigHolder(ConvertedTagConfigDefinition tagConfig, TagPath tagPath) {
            this.tagConfig = tagConfig;
            this.tagPath = tagPath;
        }
    }
}
