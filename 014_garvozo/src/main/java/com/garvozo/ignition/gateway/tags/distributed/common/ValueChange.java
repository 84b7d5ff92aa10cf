/*
 * Serves as the unit of merging in TagValueQueue, where a newer change to the same path replaces
 * an older one, and is wrapped by SecureValueChange.
 */
package com.garvozo.ignition.gateway.tags.distributed.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

/**
 * POJO helper for storing tag values by path.
 */
public class ValueChange implements Serializable {
    private static final long serialVersionUID = 4406190859858260428L;
    QualifiedValue value;
    TagPath path;

    public ValueChange(TagPath path, QualifiedValue value) {
        this.path = path;
        this.value = value;
    }

    public QualifiedValue getValue() {
        return value;
    }

    public TagPath getPath() {
        return path;
    }

    @Override
    public String toString() {
        // Renders as path=value; a path printing as a/b with value 5 gives a/b=5.
        return String.format("%s=%s", getPath(), value);
    }
}
