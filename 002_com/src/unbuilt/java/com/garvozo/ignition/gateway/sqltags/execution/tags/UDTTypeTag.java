/*
 * A UDTTag fixed to UDT_DEF that looks up its definition by type path through a
 * ComplexTypeManager. update must be called before getDefinition or createTagChangeEvent, because
 * both use mgr, which is null until then.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.sqltags.execution.ComplexTypeManager;

public class UDTTypeTag extends UDTTag {
	ComplexTypeManager mgr;
	TagPath type;
	
	public UDTTypeTag() {
		super(TagType.UDT_DEF);
	}
	
	public void update(ComplexTypeManager mgr, TagPath type) {
		this.mgr = mgr;
		this.type = type;
	}
	
	public Tag getDefinition() {
		return mgr.getTypeDefinition(type);
	}
	
	protected TagChangeEvent createTagChangeEvent(TagProp prop) {
		// Each change event carries the definition looked up at the time of the call.
		return new TagChangeEvent(this.getTagPath(),getDefinition(),prop);
	}
	
}
