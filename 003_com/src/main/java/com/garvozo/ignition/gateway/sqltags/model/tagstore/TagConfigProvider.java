/*
 * Read access to tag configuration by entity id: one tag's definition, definitions for a list of
 * ids, or a single property value.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.util.List;

public interface TagConfigProvider {

    Tag getDefinition(EntityId tId);

    List<TagDefinition> getDefinitions(List<EntityId> tId);

    QualifiedValue getProperty(EntityId id, TagProp prop);
}
