package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;

/**
 * Presents a tag as the property set the classic tag editor edits.
 */
public final class TagPropertySetWrapper {

    /**
     * Holds only static methods and is never instantiated.
     */
    private TagPropertySetWrapper() {
    }

    /**
     * The tag's properties as a property set: the tag itself when it already is one, otherwise a
     * definition copied from the tag (its attributes, without its children).
     */
    public static PropertySet createPropertySet(Tag tag) {
        if (tag instanceof PropertySet) {
            // The tag itself is returned, not a copy, so edits change it directly.
            return (PropertySet) tag;
        }
        return new TagDefinition(tag, false);
    }
}
