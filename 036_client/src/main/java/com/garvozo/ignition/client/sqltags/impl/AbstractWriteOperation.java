/*
 * Base for write operations that holds the tag path being written and the value to write, while
 * the write response comes from subclasses through getWriteResponse and is reported by toString.
 */
package com.garvozo.ignition.client.sqltags.impl;

import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.common.tags.model.TagPath;

public abstract class AbstractWriteOperation implements WriteOperation {

    protected TagPath tagPath;
    protected Object value;

    protected AbstractWriteOperation(TagPath tagPath, Object value) {
        this.tagPath = tagPath;
        this.value = value;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {

        // Includes the response, so the text shows the write's current result, e.g. a name
        // followed by (path=..., value=..., response=...).
        return String.format("%s(path=%s, value=%s, response=%s)",
                this.getClass().getSimpleName(),
                getTagPath(),
                getValue(),
                getWriteResponse());
    }

}
