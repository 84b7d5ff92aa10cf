package com.garvozo.ignition.common.tags.config.types;

/**
 * Minimal description of a tag type: its type id and the core object type it is based on.
 */
public class TagTypeDefinition {
    private TagObjectType coreType;
    private String typeId;

    public TagTypeDefinition(String typeId, TagObjectType coreType) {
        this.typeId = typeId;
        this.coreType = coreType;
    }

    public String getTypeId() {
        return typeId;
    }

    public TagObjectType getCoreType() {
        return coreType;
    }
}
