/*
 * Converts between a bound property set of plain typed properties and one whose properties are
 * Parameter instances holding ParameterValue wrappers of a data type class and a value.
 * ensureUpgraded returns the set unchanged when it is already in parameter form and otherwise
 * delegates to upgrade. downgrade goes the other way, rebuilding BasicProperty entries whose Java
 * types come from the wrapped data type or the value's class.
 */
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

public class ParameterUtilities {

    public static BoundPropertySet ensureUpgraded(BoundPropertySet ps) {
        //No bound properties
        if (ps.getBoundProperties().isEmpty()) {
            //No non-parameter properties
            if (!(ps.getProperties().stream().anyMatch(p -> !(p instanceof Parameter)))) {
                //All property values are parameter values
                if (!(ps.getValues().stream().anyMatch(pv -> !(pv.getValue() instanceof ParameterValue)))) {
                    return ps;
                }
            }
        }
        return upgrade(ps);
    }

    @SuppressWarnings("unchecked")
    public static BoundPropertySet upgrade(BoundPropertySet ps) {
        BoundPropertySet ret = new BasicBoundPropertySet();
        //Convert each property and its value to a parameter
        for (Property p : ps.getProperties()) {
            // Integer is the fallback type class when neither the property's type nor the value
            // maps to a known DataType.
            DataTypeClass type = DataTypeClass.Integer;
            Parameter newP;
            if (!(p instanceof Parameter)) {
                newP = Parameter.get(p.getName());
                //Parameters could be ANY data type
                DataType dt = DataType.getTypeForClass((Class)p.getType());
                if (dt != null) {
                    type = dt.getTypeClass();
                }
            } else {
                newP = (Parameter)p;
            }

            Object v = ps.get(p);
            // A wrapped ParameterValue's own datatype overrides everything, then the raw value's
            // class, then the property's type computed above. A null value falls back to the
            // property's bound value, which is wrapped with whatever type was found so far.
            if(v != null && v instanceof ParameterValue){
                //Unwrap the existing parameter value
                type = ((ParameterValue)v).getDatatype();
                v = ((ParameterValue)v).getValue();
            }
            else if(v != null){
                //Not a param value so use raw value
                DataType vdt = DataType.getTypeForClass(v.getClass());
                if (vdt != null) {
                    type = vdt.getTypeClass();
                }
            }
            else {
                //Check bound value
                v = ps.getBoundValue(p);
            }
            // For example, a Parameter whose value is already a ParameterValue is rewrapped with
            // the same datatype and inner value under the same Parameter.
            ret.set(newP, new ParameterValue(type, v));
        }

        return ret;
    }

    @SuppressWarnings("unchecked")
    public static BoundPropertySet downgrade(BoundPropertySet ps) {
        BoundPropertySet ret = new BasicBoundPropertySet();
        for (Property p : ps.getProperties()) {
            // The new property's type comes from the wrapped datatype's Java type, otherwise from
            // the value's class. When the value is null it is Object, and the bound value is read
            // instead.
            Object v = ps.get(p);
            Property newProp;
            if(v != null && v instanceof ParameterValue){
                newProp = new BasicProperty(p.getName(), ((ParameterValue)v).getDatatype().getJavaType());
                v = ((ParameterValue)v).getValue();
            }
            else if(v != null){
                newProp = new BasicProperty(p.getName(), v.getClass());
            }
            else {
                 newProp = new BasicProperty(p.getName(), Object.class);
                 v = ps.getBoundValue(p);
            }
            // A BoundValue, whether unwrapped from a ParameterValue or read as the bound value, is
            // stored as a binding rather than as a plain value.
            if(v instanceof BoundValue){
                ret.setBoundValue(newProp, (BoundValue)v);
            }
            else {
                ret.set(new PropertyValue(newProp, v));
            }
        }
        return ret;
    }
}
