/*
 * Supplies an optional tag path, possibly null, plus a flag about restricting to the same source.
 */
package com.garvozo.ignition.designer.tags.editing;

import com.garvozo.ignition.common.tags.model.TagPath;

import javax.annotation.Nullable;

public interface RelativePathProvider {
    @Nullable
    TagPath getTagPath();
    boolean restrictToSameSource();
}
