package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;

import java.util.Objects;

/**
 * A browse result for a tag, which also carries the tag's type. Tag types that hold sub tags,
 * such as folders, are reported as having children.
 */
public class TagResult extends BasicResult {

    private static final long serialVersionUID = 1L;

    private final ExtendedTagType tagType;

    public TagResult(QualifiedPath path, ExtendedTagType tagType) {
        // A null tag type is accepted and reported as having no children.
        super(path, tagType != null && tagType.getCoreType().hasSubTags());
        this.tagType = tagType;
    }

    public ExtendedTagType getTagType() {
        return tagType;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another TagResult with equal base fields and an equal tag type; a
        // TagInfoResult for the same path never matches.
        return o instanceof TagResult that && super.equals(that) && Objects.equals(tagType, that.tagType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tagType);
    }

    @Override
    public String toString() {
        return "TagResult[path=" + getPath() + ", tagType=" + tagType + "]";
    }
}
