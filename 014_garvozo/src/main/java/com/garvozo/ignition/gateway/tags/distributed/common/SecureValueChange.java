/*
 * Wraps a path-and-value ValueChange together with an integer security hash, and is serializable
 * so it can travel inside a SecureSubscriptionUpdate.
 */
package com.garvozo.ignition.gateway.tags.distributed.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;

public class SecureValueChange implements Serializable {
    private final ValueChange valueChange;
    /**
     * TagValueQueue pairs this hash with the path as its merge key, so changes to one path under
     * two hashes are both kept, while a later change under the same pair replaces the earlier one.
     */
    private final int securityHash;

    public SecureValueChange(ValueChange valueChange, int securityHash) {
        this.valueChange = valueChange;
        this.securityHash = securityHash;
    }

    public SecureValueChange(TagPath path, QualifiedValue value, int securityHash) {
        this.valueChange = new ValueChange(path, value);
        this.securityHash = securityHash;
    }

    public ValueChange getValueChange() {
        return valueChange;
    }

    public QualifiedValue getValue() {
        return valueChange.getValue();
    }

    public TagPath getPath() {
        return valueChange.getPath();
    }

    public int getSecurityHash() {
        return securityHash;
    }

    @Override
    public String toString() {
        return String.format("SecureValueChange{path=%s, value=%s, securityHash=%s}", getPath(), getValue(), getSecurityHash());
    }
}
