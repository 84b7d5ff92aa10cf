/*
 * Pairs a bind type with the string it binds to, and turns the pair into a parsed expression when
 * compile is called, using a fresh parser each time. Tag bindings are wrapped as a tag reference
 * before parsing, while expression and parameter bindings are parsed as given. Two bindings are
 * equal when their types match and their strings match ignoring case.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * An alarm property value bound to a tag, an expression or a UDT parameter, compiled to an expression on demand.
 */
@SuppressWarnings("serial")
public class BoundAlarmProperty implements Serializable {
    public static enum BindType {
        Tag,
        Expression,
        UDTParameter;

        public Expression compile(ExpressionParseContext context, String value) throws Exception {
            String expr = value;
            if (this == Tag) {
                String tagPath = value;
                // A non-blank path that doesn't start with "[" gets the "[~]" prefix.
                // "Folder/Motor" becomes "{[~]Folder/Motor}", "[default]Motor" becomes
                // "{[default]Motor}", and a blank path is wrapped unchanged.
                if (!StringUtils.isBlank(tagPath) && !tagPath.startsWith("[")) {
                    tagPath = "[~]" + tagPath;
                }
                expr = String.format("{%s}", tagPath);
            } else if (this == UDTParameter) {
                // no translation; the value is parsed as given
            }

            ELParserHarness parser = new ELParserHarness();
            return parser.parse(expr, context);
        }

        public int intValue() {
            // The number is the constant's declaration position, so reordering or inserting
            // constants changes what stored numbers mean.
            return this.ordinal();
        }

        public static BindType fromIntValue(int val) {
            // Out-of-range numbers give null rather than an exception: 1 gives Expression, while 3
            // or -1 gives null.
            if (val < 0 || val >= BindType.values().length) {
                return null;
            }
            return BindType.values()[val];
        }
    }

    BindType bindType;
    String value;

    public BoundAlarmProperty() {
    }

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

    public Expression compile(ExpressionParseContext context) throws Exception {
        // Needs the bind type to be set; parse failures surface as the thrown exception.
        return bindType.compile(context, value);
    }

    @Override
    public String toString() {
        return getStringRepresentation();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoundAlarmProperty)) {
            return false;
        }
        BoundAlarmProperty other = (BoundAlarmProperty) obj;
        return this.bindType == other.bindType
                && TypeUtilities.equalsIgnoreCase(this.value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashed the way equalsIgnoreCase compares, so equal values hash alike.
        return Objects.hash(bindType, TypeUtilities.hashCodeIgnoreCase(value));
    }
}
