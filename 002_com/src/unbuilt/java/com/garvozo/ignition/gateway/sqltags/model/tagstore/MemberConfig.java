/*
 * Pairs a member's TagDefinition with a String path, the parent folder UID, instead of a TagPath.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.TagDefinition;

public class MemberConfig extends GeneralTagConfig<TagDefinition, String> {
    public MemberConfig(String parentFolderUID, TagDefinition def) {
        super(parentFolderUID, def);
    }
}
