/*
 * Tag configuration definition that also carries the tag path it was converted from and a
 * hierarchy rank. Each constructor passes its node arguments to a different parent constructor and
 * then stores the path. The rank is set separately through the setter.
 */
package com.garvozo.ignition.gateway.tags.legacy;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.tags.config.TagConfigDefinition;

public class ConvertedTagConfigDefinition extends TagConfigDefinition {

    TagPath tagPath;
    /**
     * Stays -1 until setHierarchyRank is called; no constructor sets it.
     */
    int hierarchyRank = -1;

    public ConvertedTagConfigDefinition(NodeId id, TagPath tagPath) {
        super(id);
        this.tagPath = tagPath;
    }

    public ConvertedTagConfigDefinition(NodeId id, NodeId folder, BoundPropertySet config, TagPath tagPath) {
        super(id, folder, config, 0);
        this.tagPath = tagPath;
    }

    public ConvertedTagConfigDefinition(NodeId id, BoundPropertySet config, TagPath tagPath) {
        super(id, config);
        this.tagPath = tagPath;
    }

    public void setHierarchyRank(int hierarchyRank) {
        this.hierarchyRank = hierarchyRank;
    }

    public int getHierarchyRank() {
        return hierarchyRank;
    }

    @Override
    public String toString() {
        // Shows only the path and config, not the id or the rank.
        return "ConvertedTagConfigDefinition{" +
                "tagPath=" + tagPath +
                ", config=" + getConfig() +
                '}';
    }
}
