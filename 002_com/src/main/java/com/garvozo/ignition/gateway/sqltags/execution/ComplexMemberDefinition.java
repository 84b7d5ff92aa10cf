package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

/**
 * Complex tag definition. Includes the Entity Id, the Tag Path to the definition, and the definition.
 */
public class ComplexMemberDefinition {
    private EntityId eid;
    private TagPath path;
    private Tag def;

    public ComplexMemberDefinition(EntityId eid, TagPath path, Tag def) {
        this.eid = eid;
        this.path = path;
        this.def = def;
    }

    public EntityId getEid() {
        return eid;
    }

    public TagPath getPath() {
        return path;
    }

    public Tag getDef() {
        return def;
    }

    public String toString() {
        return String.format("%s [%s:%s]", path, eid, def);
    }
}
