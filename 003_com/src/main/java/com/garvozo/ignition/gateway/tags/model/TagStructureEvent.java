/*
 * Describes a change to the tag tree as added, removed and moved tags, with each move pairing a
 * tag path with node browse info.
 */
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface TagStructureEvent {

    public List<NodeBrowseInfo> getAddedTags();

    /**
     * @deprecated use {@code getRemovedTagsInfo()} instead
     */
    @Deprecated
    public List<TagPath> getRemovedTags();
    
    public List<NodeBrowseInfo> getRemovedTagsInfo();
    
    public List<Pair<TagPath, NodeBrowseInfo>> getMovedTags();
}
