/*
 * Holds one tag property value under an entity id, with the property it belongs to, its data type
 * class and a bit mask of hints. The base entity is the qualified value, which getValue returns.
 * Constructors either default to the Value property with explicit hints, copy another property
 * value, or take a property and derive its type class.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.Serializable;

public class BasicTagPropertyValue extends TagStoreObject<QualifiedValue> implements Serializable, TagPropertyValue {
    private static final long serialVersionUID = 1L;

    // Hint flags, combined as a bit mask in 'hints'.
    public static final int HINT_PERSISTENT = 0x01;
    /**
     * The flags use distinct bits so they can combine: mask 0x03 means both persistent and config.
     */
    public static final int HINT_CONFIGPROP = 0x02;

    DataTypeClass dtc;
    TagProp property;
    int hints;

    public BasicTagPropertyValue(EntityId id, QualifiedValue value, DataTypeClass dType, int... hints) {
        super(id, value);
        this.property = TagProp.Value;
        this.dtc = dType;

        // A null array leaves hints at 0; otherwise each given flag is OR-ed in.
        if (hints != null) {
            for (int x : hints) {
                setHint(x, true);
            }
        }
    }

    public BasicTagPropertyValue(TagPropertyValue copy) {
        super(copy.getId(), copy.getValue());
        this.property = copy.getProperty();
        this.dtc = copy.getDataTypeClass();

        // Only the two known hints carry over from the copy.
        setHint(HINT_CONFIGPROP, copy.hasHintConfig());
        setHint(HINT_PERSISTENT, copy.hasHintPersistent());
    }

    /**
     * Leaves the id, value, property and type class null, with hints 0.
     */
    public BasicTagPropertyValue() {

    }

    public BasicTagPropertyValue(EntityId id, QualifiedValue value, TagProp property) {
        super(id, value);
        this.property = property;
        // The type class comes from the property itself, and hints stay 0.
        this.dtc = property.getTypeClass();
    }

    @Override
    public DataTypeClass getDataTypeClass() {
        return dtc;
    }

    protected void setDataTypeClass(DataTypeClass value) {
        dtc = value;
    }

    @Override
    public TagProp getProperty() {
        return property;
    }

    protected void setProperty(TagProp value) {
        property = value;
    }

    protected int getHints() {
        return hints;
    }

    protected void setHints(int value) {
        hints = value;
    }

    public boolean hasHint(int hint) {
        // True only when every bit of hint is set: with hints 0x01, hasHint(0x03) is false, and
        // hasHint(0) is always true.
        return (hints & hint) == hint;
    }

    public void setHint(int hint, boolean on) {
        // A zero hint returns early and changes nothing either way.
        if (hint == 0)
            return;
        if (on) {
            hints |= hint;
        } else {
            hints &= ~hint;
        }
    }

    @Override
    public QualifiedValue getValue() {
        return getEntity();
    }

    @Override
    public boolean hasHintConfig() {
        return hasHint(HINT_CONFIGPROP);
    }

    @Override
    public boolean hasHintPersistent() {
        return hasHint(HINT_PERSISTENT);
    }

    @Override
    public String toString() {
        return String.format("BasicTagProvValue[id=%s, hints=%s, val=%s]", 
                getId(), hints, getValue());
    }    
    
}
