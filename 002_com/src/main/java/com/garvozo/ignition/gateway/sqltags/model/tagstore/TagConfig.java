/*
 * Pairs a fully qualified TagPath with the TagDefinition found at that path.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagPath;

public class TagConfig extends GeneralTagConfig<TagDefinition, TagPath> {

    public TagConfig(TagPath path, TagDefinition def) {
        super(path, def);
    }
}
