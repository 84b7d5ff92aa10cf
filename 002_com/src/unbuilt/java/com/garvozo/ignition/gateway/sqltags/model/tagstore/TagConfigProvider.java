package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.util.List;

/**
 * Read-only lookups of tag configuration, keyed by the store's own EntityId values.
 */
public interface TagConfigProvider {
    
    /**
     * Gets the tag definition for the given id.
     */
    public Tag getDefinition(EntityId tagStoreId);

    /**
     * Looks up several tag definitions in one call.
     */
    List<TagDefinition> getDefinitions(List<EntityId> entityIds);

    /**
     * Looks up a single property of a tag.
     */
    TagValue getProperty(EntityId tagStoreId, TagProp prop);
}
