package com.garvozo.ignition.common.sqltags.model;

import java.util.List;

/**
 * Read-only interface for tag provider query support
 */
public interface TagCollection {
    /**
     * Read-only lookups by path; implementations decide what an unknown path returns.
     */
    List<Tag> browse(TagPath path);
    Tag getTag(TagPath path);
}
