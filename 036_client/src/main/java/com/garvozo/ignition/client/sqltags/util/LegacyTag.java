/*
 * Turns a path from the newer tag model into the older sqltags path by reparsing its full string
 * form, and builds fresh default definitions for a client tag and a client folder.
 */
package com.garvozo.ignition.client.sqltags.util;

import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;

public class LegacyTag {

    public static TagPath path(com.garvozo.ignition.common.tags.model.TagPath modernPath) {
        // A null path gives null; any other path goes through parseSafe on its full string form.
        return modernPath == null ? null : TagPathParser.parseSafe(modernPath.toStringFull());
    }

    public static TagDefinition createDefaultClientTagDef(String name) {
        // Every call returns a new Int4 client tag with value 0 and a fixed polling rate.
        TagDefinition def = new TagDefinition(name, TagType.Client);
        def.setDataType(DataType.Int4);
        def.setValue(new BasicTagValue(0));
        def.set(TagProp.PollRate, new PollingRate(2, 0));
        return def;
    }

    public static TagDefinition createDefaultClientFolderDef(String name) {
        return new TagDefinition(name, TagType.Folder);
    }

}
