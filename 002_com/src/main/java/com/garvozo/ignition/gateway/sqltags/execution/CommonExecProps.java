/*
 * Declares four WellKnownMetaProperty constants, each built from a name and a second value: an
 * entity id of -1, a scan class id of -1, a null tag path and a deleted flag of false.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.metaproperties.WellKnownMetaProperty;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.providers.LongEntityId;

public class CommonExecProps {
    public static final WellKnownMetaProperty<EntityId> ENTITY_ID = new WellKnownMetaProperty<EntityId>(
            "EntityId", new LongEntityId(-1L));
    public static final WellKnownMetaProperty<Integer> SCANCLASS_ID = new WellKnownMetaProperty<Integer>(
            "SCANCLASS_ID", -1);
    /**
     * Unlike the other three, the second value here is null, so code that gets it back must handle
     * a missing path.
     */
    public static final WellKnownMetaProperty<TagPath> TAG_PATH = new WellKnownMetaProperty<TagPath>("TAG_PATH", null);
    public static final WellKnownMetaProperty<Boolean> DELETED = new WellKnownMetaProperty<Boolean>("DELETED", false);
}
