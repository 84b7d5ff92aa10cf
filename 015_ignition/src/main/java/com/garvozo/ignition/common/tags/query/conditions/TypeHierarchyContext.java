package com.garvozo.ignition.common.tags.query.conditions;

import com.garvozo.ignition.common.tags.model.InheritanceRelationship;

/**
 * Provides a support for resolving type information from a real tag model provider.
 */
public interface TypeHierarchyContext {

    /**
     * Gets inheritance information regarding a tag type.
     * @param typeId  The tag type to get inheritance info for
     * @return An InheritanceRelationship describing essential aspects of the tag type's inheritance.
     */
    InheritanceRelationship getInheritanceRelationship(String typeId);

}
