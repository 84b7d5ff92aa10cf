package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.tags.TagDiff;

import java.util.List;

/**
 * This interface can be used by non-admin users or anyone who doesn't need access to administrative functions of the
 * TagManager.
 */
public interface TagManagerBase extends TagSubscriptionManager, TagCollection {
    TagDiagnostics getTagDiagnostics(TagPath path);

    /**
     * Each TagNode carries its own children, so whole subtrees are added under parentPath in one
     * call.
     */
    void addTags(TagPath parentPath, List<TagNode> nodes, CollisionPolicy collisionPolicy) throws Exception;

    void editTags(List<TagPath> path, TagDiff diff) throws Exception;

    void removeTags(List<TagPath> path) throws Exception;

    /**
     * Chosen per addTags call for nodes whose names already exist under the parent path.
     */
    enum CollisionPolicy {
        Abort,
        Overwrite,
        Rename,
        Ignore
    }
}
