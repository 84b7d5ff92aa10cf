/*
 * Holds one tag property value under a store id, together with its property, its data type class
 * and a bit set of hints. setHint turns the persistent and config-property flags on or off, and
 * hasHint tests them. The copy constructor takes the id, value, property, type class and both
 * flags from any TagPropertyValue.
 */
package com.garvozo.ignition.gateway.sqltags.model.tagstore;

import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;

public class BasicTagPropertyValue extends TagStoreObject<TagValue> implements Serializable, TagPropertyValue {
    private static final long serialVersionUID = 1L;

    /**
     * Each flag is a separate bit, so both can be set at once: a hints value of 3 holds both.
     */
    public static final int HINT_PERSISTENT= 0x0001, HINT_CONFIGPROP= 0x0002;

    DataTypeClass dtc;
    TagProp property;
    int hints;

    public BasicTagPropertyValue(EntityId id, TagValue value, DataTypeClass dType, int... hints) {
        super(id, value);
        this.property= TagProp.Value;
        this.dtc= dType;
        // The array is null only when a caller passes null explicitly; each non-zero hint in it is
        // ORed into hints.
        if(hints != null) {
            for(int hint : hints)
                setHint(hint, true);
        }
    }

    public BasicTagPropertyValue(TagPropertyValue copy) {
        super(copy.getId(), copy.getValue());
        this.property= copy.getProperty();
        this.dtc= copy.getDataTypeClass();
        setHint(HINT_CONFIGPROP, copy.hasHintConfig());
        setHint(HINT_PERSISTENT, copy.hasHintPersistent());
    }

    /**
     * Leaves id, value, property and type class null and hints at zero.
     */
    public BasicTagPropertyValue() {
    }

    public BasicTagPropertyValue(EntityId id, TagValue value, TagProp property) {
        super(id, value);
        this.property = property;
        // The data type class comes from the property itself instead of being passed in.
        this.dtc= property.getTypeClass();
    }

    public DataTypeClass getDataTypeClass() {
        return dtc;
    }

    protected void setDataTypeClass(DataTypeClass value) {
        this.dtc= value;
    }

    public TagProp getProperty() {
        return property;
    }

    protected void setProperty(TagProp value) {
        this.property= value;
    }

    protected int getHints() {
        return hints;
    }

    protected void setHints(int value) {
        this.hints= value;
    }

    public boolean hasHint(int hint) {
        // True only when every bit of the mask is set, so a mask of 3 needs both flags; a mask of
        // 0 always yields true.
        return (hints & hint) == hint;
    }

    public void setHint(int hint, boolean on) {
        // Zero carries no bits, so there is nothing to set or clear.
        if(hint == 0)
            return;
        if(on)
            hints |= hint;
        else
            hints &= (~hint);
    }

    public TagValue getValue() {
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
}
