package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.sqltags.model.TagInfo;

import java.util.Objects;

/**
 * A browse result that carries the full {@link TagInfo} of the tag found: path, current value,
 * types and characteristics.
 */
public class TagInfoResult extends BasicResult {

    private static final long serialVersionUID = 1L;

    private final TagInfo tagInfo;

    public TagInfoResult(TagInfo tagInfo) {
        // A null tag type counts as having no children; tagInfo itself must be non-null, because
        // its path is read before anything else.
        super(tagInfo.getPath(),
            tagInfo.getTagType() != null && tagInfo.getTagType().getCoreType().hasSubTags());
        this.tagInfo = tagInfo;
    }

    public TagInfo getTagInfo() {
        return tagInfo;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only to another TagInfoResult; a TagResult for the same path never matches, since
        // neither class extends the other.
        return o instanceof TagInfoResult that && super.equals(that) && Objects.equals(tagInfo, that.tagInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), tagInfo);
    }
}
