/*
 * Selection contract used by TagReferenceAction, which calls reset, may preselect a path, and then
 * reads getSelectedTagPath after OK; implementations must also be Swing components.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.List;

/**
 * A generic interface implemented by tag selection components.
 */
public interface TagSelectionComponent {
    TagPath getSelectedTagPath();

    List<TagPath> getSelectedTagPaths();

    void setSelectedTagPath(TagPath path);

    void setSelectedTagPaths(List<TagPath> paths);

    boolean hasPath(TagPath path);

    void reset();
}
