/*
 * Serializable message that pairs a tag path with that tag's definition, which SQLTagsPollResponse
 * carries in lists. A null definition marks a path with no tag found, which isTagNotFound reports.
 */
package com.garvozo.ignition.common.sqltags.messages;

import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.io.Serializable;

/*
 * Represents a change in a tag definition. A null definition means the tag was not found.
 */
public class TagChange implements Serializable {

    TagPath path;
    TagDefinition tag;

    public TagChange(TagPath path, TagDefinition tag) {
        this.path = path;
        this.tag = tag;
    }

    public TagPath getPath() {
        return path;
    }

    public TagDefinition getTag() {
        return tag;
    }

    public boolean isTagNotFound() {
        return tag == null;
    }

    @Override
    public String toString() {
        // With no tag, both data type and value print as "n/a"; String.valueOf turns a null
        // current value into the text "null".
        String datatype = tag == null ? "n/a" : tag.getDataType().toString();
        String value = tag == null ? "n/a" : String.valueOf(tag.getCurrentValue());
        return String.format("TagChange(path=\"%s\", dataType=\"%s\", value=\"%s\")", path, datatype, value);
    }
}
