/*
 * An executable tag whose reported type is the one given to its constructor.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.sqltags.model.types.TagType;

public class UDTTag extends AbstractExecutableTag {
	
    TagType thisType;

	public UDTTag(TagType type) {
		thisType = type;
	}
        
	@Override
	public TagType getType() {
            return thisType;
	}
	    
}
