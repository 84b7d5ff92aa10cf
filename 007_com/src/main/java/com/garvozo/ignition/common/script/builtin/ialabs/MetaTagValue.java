/*
 * Serializable pairing of a TagProp with a QualifiedValue, used as the value carried by
 * MetaTagOverride; both fields are public, so they can change after construction.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import java.io.Serializable;

public class MetaTagValue implements Serializable {

    public TagProp prop;
    public QualifiedValue value;

    public MetaTagValue(TagProp prop, QualifiedValue value) {
        this.prop = prop;
        this.value = value;
    }

    public TagProp getProp() {
        return prop;
    }

    public QualifiedValue getValue() {
        return value;
    }
}
