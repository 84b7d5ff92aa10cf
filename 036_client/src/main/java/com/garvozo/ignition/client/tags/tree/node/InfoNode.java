/*
 * Exposes a node's browse info and derives its tag object type, reporting Unknown when no info
 * exists.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

public interface InfoNode {
    NodeBrowseInfo getInfo();

    default TagObjectType getTagType(){
        return getInfo() == null ? TagObjectType.Unknown : getInfo().getObjectType();
    }
}
