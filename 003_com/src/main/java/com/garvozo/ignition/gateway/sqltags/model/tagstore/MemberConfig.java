/*
 * Specializes GeneralTagConfig to a TagDefinition with a String parent folder id, both passed
 * straight through.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.TagDefinition;

public class MemberConfig extends GeneralTagConfig <TagDefinition, String>{
	
	public MemberConfig (String parentFolderUid, TagDefinition def) {
		super(parentFolderUid, def);
	}
	

}
