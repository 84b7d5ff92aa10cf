/*
 * Serves tag configuration from one Tag held in memory: every lookup answers from that same
 * definition, whatever entity id is passed. Property reads convert the tag's qualified attribute
 * into a tag value.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfigProvider;

import java.util.List;

/**
 * Simple provider for using a single tag definition as a configuration source.
 *
 */
public class TagBasedConfigProvider implements TagConfigProvider {
	private Tag tagDef;

	/**
	 * The id argument of the lookups below is never consulted, so one instance stands for exactly
	 * one tag.
	 */
	public TagBasedConfigProvider(Tag tagDef){
		this.tagDef = tagDef;
	}


	@Override
	public Tag getDefinition(EntityId id) {
		return tagDef;
	}

	@Override
	public List<TagDefinition> getDefinitions(List<EntityId> ids) {
		return null;
	}

	@Override
	public TagValue getProperty(EntityId id, TagProp prop) {
		// A missing attribute gives null; otherwise value, quality (mapped through DataQuality)
		// and timestamp are carried into a new BasicTagValue.
		QualifiedValue value = tagDef.getAttribute(prop);
		return value == null ? null : new BasicTagValue(value.getValue(), DataQuality.getQualityFor(value.getQuality()), value.getTimestamp());
	}

}
