package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;

/**
 * Utilities for up and down grading between normal property sets and those used for UDTs which require
 * defining the data type.
 */
public class ParameterUtilities {

    /**
     * Ensures a PropertySet has been upgraded to one suitable for UDTs. Does this by looking for bound
     * properties, for at least one property that is not a Parameter, or for a PropertyValue that is
     * not wrapping a ParameterValue. If it finds at least one, it runs {@link #upgrade(BoundPropertySet)},
     * if they are all ok, then it returns the provided PropertySet.
     *
     * @param ps the PropertySet to check and convert if necessary
     * @return the PropertySet
     */
    public static BoundPropertySet ensureUpgraded(BoundPropertySet ps) {
        // Any bound property, non-Parameter key or unwrapped value triggers a full upgrade;
        // otherwise the same instance is returned without copying.
        if (
            !ps.getBoundProperties().isEmpty()
            || ps.getProperties().stream().anyMatch(p -> !(p instanceof Parameter))
            || ps.getValues().stream().anyMatch(pv-> !(pv.getValue() instanceof ParameterValue))
        ) {
            return upgrade(ps);
        }
        return ps;
    }

    /**
     * Converts Parameters to enhanced Parameters, which provide explicit data type information,
     * and wraps values in ParameterValues, if necessary.
     *
     * @param ps the PropertySet to upgrade
     * @return a new PropertySet with all Parameters using the enhanced Parameter class and all
     * values wrapped in ParameterValues.
     */
    public static BoundPropertySet upgrade(BoundPropertySet ps) {
        BoundPropertySet ret = new BasicBoundPropertySet();
        for (Property<?> p : ps.getProperties()) {
            // Integer is the fallback when neither the property type nor the value reveals a data
            // type.
            DataTypeClass type = DataTypeClass.Integer;
            Parameter newP;
            if (!(p instanceof Parameter)) {
                newP = Parameter.get(p.getName());
                DataType dt = DataType.getTypeForClass(p.getType());
                if (dt != null) {
                    type = dt.getTypeClass();
                }
            } else {
                newP = (Parameter) p;
            }

            Object v = ps.get(p);
            if (v instanceof ParameterValue) {
                type = ((ParameterValue)v).getDatatype();
                v = ((ParameterValue)v).getValue();
            } else if (v != null) {
                // A non-null value's own class overrides the property's declared type.
                // getTypeForClass may return null for unmapped classes, which keep the type chosen.
                DataType vdt = DataType.getTypeForClass(v.getClass());
                if (vdt != null) {
                    type = vdt.getTypeClass();
                }
            } else {
                // With no plain value, the binding itself is stored inside the ParameterValue,
                // keeping the type already chosen.
                v = ps.getBoundValue(p);
            }
            ret.set(newP, new ParameterValue(type, v));
        }

        return ret;
    }

    /**
     * Converts Parameters and ParameterValues to ordinary ones.
     *
     * @param ps the PropertySet to downgrade
     * @return a downgraded copy
     */
    public static BoundPropertySet downgrade(BoundPropertySet ps) {
        BoundPropertySet ret = new BasicBoundPropertySet();
        for (Property<?> p : ps.getProperties()) {
            Object v = ps.get(p);
            Property<?> newProp;
            if (v instanceof ParameterValue) {
                newProp = new BasicProperty<>(p.getName(), ((ParameterValue)v).getDatatype().getJavaType());
                v = ((ParameterValue)v).getValue();
            }
            else if (v != null) {
                newProp = new BasicProperty<>(p.getName(), v.getClass());
            } else {
                // An unset value gets an Object-typed property, and any binding found is restored
                // as a binding below, not as a value.
                newProp = new BasicProperty<>(p.getName(), Object.class);
                v = ps.getBoundValue(p);
            }

            if (v instanceof BoundValue) {
                ret.setBoundValue(newProp, (BoundValue)v);
            } else {
                ret.set(new PropertyValue(newProp, v));
            }
        }

        return ret;
    }
}
