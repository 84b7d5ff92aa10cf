package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

/**
 * An editor of tags: opens existing tags for editing (optionally starting from a set of changes),
 * adds new ones, and follows the selection of a tag browser.
 */
public interface TagEditor {

    /**
     * Edits the tags at the given paths as they stand.
     */
    void editTags(List<TagPath> paths);

    /**
     * Edits the tags with the given changes already applied.
     */
    void editTags(List<TagPath> paths, TagDiff edit);

    void editTags(List<TagPath> paths, List<Tag> tags);

    /**
     * Edits the given tags with a starting set of changes already applied.
     */
    void editTags(List<TagPath> paths, List<Tag> tags, TagDiff startingEdit);

    /**
     * Starts a new tag of the given type in the folder.
     */
    void addTag(TagPath parentFolder, TagType type);

    /**
     * Starts a new tag in the folder from a prepared definition.
     */
    void addTag(TagPath parentFolder, TagDefinition tagDef);

    /**
     * The tags selected in a browser changed; an editor that is showing follows the selection.
     */
    void tagsSelected(List<TagPath> paths, List<Tag> tags);

    /**
     * Follows a selection in which only the paths are known.
     */
    void tagsSelected(List<TagPath> paths);
}
