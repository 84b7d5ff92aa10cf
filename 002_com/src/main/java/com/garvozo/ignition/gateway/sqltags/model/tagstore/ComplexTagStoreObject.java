/*
 * Wraps a TagConfig with a store id and keeps its member objects in a map keyed by each member's
 * id. The map is created on the first addChild, and a child whose id is already present replaces
 * the earlier one.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents an entity which may have kids.
 */
public class ComplexTagStoreObject extends TagStoreObject<TagConfig> {
    private Map<EntityId, TagStoreObject<MemberConfig>> children;

    public ComplexTagStoreObject(Long id, TagConfig entity) {
        super(id, entity);
    }

    public ComplexTagStoreObject(EntityId id, TagConfig entity) {
        super(id, entity);
    }

    public void addChild(TagStoreObject<MemberConfig> child) {
        if (children == null) {
            children = new HashMap<EntityId, TagStoreObject<MemberConfig>>();
        }
        children.put(child.getId(), child);
    }

    public Collection<TagStoreObject<MemberConfig>> getChildren() {
        Collection<TagStoreObject<MemberConfig>> ret = Collections.emptyList();

        // With no children added this returns an empty list; otherwise it returns the map's values
        // view, which reflects later additions.
        if (children != null)
            ret = children.values();

        return ret;
    }

    public void setObject(TagConfig entity) {
        setEntity(entity);
    }
}
