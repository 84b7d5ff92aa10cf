package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Arrays;
import java.util.List;

/**
 * Opens the tag editor to create a tag or edit existing tags.
 */
public interface TagEditor {
    boolean isShowing();

    void createTag(TagConfiguration tagConfiguration);

    /**
     * Convenience for a single path; it goes through editTags like a batch of one.
     */
    default void editTag(TagPath tagPath) {
        editTags(Arrays.asList(tagPath));
    }

    void editTags(List<TagPath> tagPaths);
}
