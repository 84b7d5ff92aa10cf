/*
 * Holds a parameter's data type, which is Integer unless set, together with a raw value. When the
 * value is read it is coerced to the type's Java class, unless it is a BoundValue.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.io.Serializable;
import java.util.Objects;

public class ParameterValue implements Serializable {
    DataTypeClass datatype = DataTypeClass.Integer;
    Object value;

    public ParameterValue() {
    }

    public ParameterValue(DataTypeClass dataType, Object value) {
        this.datatype = dataType;
        this.value = value;
    }

    public void setDatatype(DataTypeClass datatype) {
        this.datatype = datatype;
    }

    public DataTypeClass getDatatype() {
        return datatype;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        // Bound values come back as stored. Other values pass through TypeUtilities.coerceNullSafe
        // on every call, and the field itself keeps its raw form.
        return isBound() ? value : TypeUtilities.coerceNullSafe(value, datatype.getJavaType());
    }

    public boolean isBound() {
        return value instanceof BoundValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ParameterValue that = (ParameterValue) o;
        // Equality and hashCode both use the coerced value from getValue. Two instances with
        // different raw values therefore count as equal when their coerced results match.
        return datatype == that.datatype &&
            Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(datatype, getValue());
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("datatype=").append(datatype);
        // Prints the raw field, not the coerced value.
        sb.append(", value=").append(value);
        sb.append('}');
        return sb.toString();
    }
}
