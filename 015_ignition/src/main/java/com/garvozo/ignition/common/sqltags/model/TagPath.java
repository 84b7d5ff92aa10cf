/*
 * Defines a path that names one tag. It offers parent and child navigation, the item name, an
 * optional property, source and system parts, and full or partial string forms.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.Serializable;

import org.jspecify.annotations.Nullable;

/**
 * A TagPath is a path which identifies a single tag.
 */
@Deprecated
public interface TagPath extends Serializable, Comparable<TagPath>, Path {
    @Override
    TagPath getParentPath();

    TagPath getChildPath(String name);

    String getItemName();

    @Nullable
    TagProp getProperty();

    String getSource();

    String getSystem();

    String toStringFull();

    String toStringPartial();

    default com.garvozo.ignition.common.tags.model.TagPath upgrade() {
        // Upgrades by reparsing the full string form with the newer path parser.
        return TagPathParser.parseSafe(toStringFull());
    }
}
