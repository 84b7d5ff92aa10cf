/*
 * Plain holder that ties a tag path and name to a MetaTagValue and a TagType; the fields are
 * public and mutable, so the getters and direct field access always see the same state.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.sqltags.model.types.TagType;

public class MetaTagOverride {

    public String path;
    public String name;
    public MetaTagValue value;
    public TagType type;

    public MetaTagOverride(String path, String name, MetaTagValue value, TagType type) {
        this.path = path;
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public MetaTagValue getValue() {
        return value;
    }

    public TagType getType() {
        return type;
    }
}
