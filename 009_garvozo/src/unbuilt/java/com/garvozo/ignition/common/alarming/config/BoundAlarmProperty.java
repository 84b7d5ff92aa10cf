package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;

import java.io.Serializable;

/**
 * A data type for storing a property value that is bound to a tag, an expression, or a UDT parameter.
 */
public class BoundAlarmProperty implements Serializable {

    /**
     * Package-private so code in this package can read the fields directly.
     */
    BindType bindType;
    String value;

    public BoundAlarmProperty() {}

    /**
     * Create a property value with the given binding type and value.
     * @param value the value as text representation:
     *      for tag binding: a tag path.
     *      for expression: the expression text.
     * @param type how to interpret the value when evaluating
     */
    public BoundAlarmProperty(String value, BindType type) {
        this.bindType = type;
        this.value = value;
    }

    public BindType getBindType() {
        return bindType;
    }

    public void setBindType(BindType bindType) {
        this.bindType = bindType;
    }

    public String getStringRepresentation() {
        return value;
    }

    public void setStringRepresentation(String value) {
        this.value = value;
    }

    /**
     * Compile the configured string into an Expression that can be evaluated for value.
     */
    public Expression compile(ExpressionParseContext context) throws Exception {
        // Throws a NullPointerException if no bind type has been set; returns null for
        // UDTParameter.
        return bindType.compile(context, value);
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }

    /**
     * Equal when the binding types match and the values match ignoring case.
     */
    @Override
    public boolean equals(Object obj) {
        // Overrides equals without hashCode, so equal instances may hash differently in hash-based
        // collections.
        if (obj != null && obj instanceof BoundAlarmProperty) {
            BoundAlarmProperty other = (BoundAlarmProperty) obj;
            return (this.bindType == other.bindType && TypeUtilities.equalsIgnoreCase(this.value, other.value));
        }
        return false;
    }


    /**
     * Describes how the string value of a {@link BoundAlarmProperty} is to be interpreted and evaluated.
     */
    public enum BindType {
        /**
         * The value is a tag path.
         */
        Tag,
        /**
         * The value is an expression.
         */
        Expression,
        /**
         * The value refers to a UDT parameter; it does not compile to an expression.
         */
        UDTParameter;

        /**
         * Parse the string value of a property using the context, to turn it into an Expression for later
         * evaluation. Returns null for {@link BindType#UDTParameter}.
         */
        public Expression compile(ExpressionParseContext context, String value) throws Exception {
            String expr = value;

            //convert tag -> expression
            if (this == Tag)
                expr = String.format("{%s}", value);
            else if (this == UDTParameter)
                return null;

            ELParserHarness parser = new ELParserHarness();
            Expression parsed = parser.parse(expr, context);
            return parsed;
        }

        /**
         * Uses the ordinal, so reordering or inserting constants changes every stored integer
         * value.
         */
        public int intValue() {
            return ordinal();
        }

        public static BindType fromIntValue(int val) {
            // Out-of-range integers give null rather than an exception, so callers must check the
            // result.
            if (val < 0 || val >= values().length)
                return null;
            return values()[val];
        }

    }
}
