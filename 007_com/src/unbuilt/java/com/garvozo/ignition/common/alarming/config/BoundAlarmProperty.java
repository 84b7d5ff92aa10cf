/*
 * Pairs a binding kind with its source text and compiles it into an Expression through
 * ELParserHarness. Equality requires the same kind and matching text, and the nested enum maps
 * kinds to and from their ordinal numbers.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class BoundAlarmProperty implements Serializable {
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
        return bindType.compile(context, value);
    }
    
    @Override
    public String toString() {
        return getStringRepresentation();
    }

    @Override
    public boolean equals(Object obj) {
    	if ( obj == null || !(obj instanceof BoundAlarmProperty)) {
    		return false;
    	}
    	
    	BoundAlarmProperty other = (BoundAlarmProperty) obj;
    	// Kinds must be the identical constant; the text is compared with
    	// TypeUtilities.equalsIgnoreCase.
    	return this.bindType == other.bindType && TypeUtilities.equalsIgnoreCase(this.value, other.value);
    }
    
    public enum BindType {
        Tag, Expression, UDTParameter;

        public Expression compile(ExpressionParseContext context, String value) throws Exception {
            String expr = value;

            // A tag path gains a "[~]" prefix unless it is blank or already starts with "[", then
            // is wrapped in braces: "Motor/Speed" becomes "{[~]Motor/Speed}", while
            // "[default]Motor/Speed" becomes "{[default]Motor/Speed}"; other kinds are parsed
            // unchanged.
            if(this == Tag) {
                String tagPath = value;
                if(!StringUtils.isBlank(tagPath) && !tagPath.startsWith("[")) {
                    tagPath = "[~]" + tagPath;
                }
                expr = String.format("{%s}", tagPath);
            } else if(this == UDTParameter) {
            }

            ELParserHarness parser = new ELParserHarness();
            // Any exception from parsing passes on to the caller unchanged.
            return parser.parse(expr, context);
        }
        
        public int intValue() {
            // The number is the enum ordinal, so reordering the constants changes what previously
            // stored numbers mean.
            return ordinal();
        }
        
        public static BindType fromIntValue(int val) {
            // Out-of-range numbers give null, e.g. 1 yields Expression while 3 or -1 yield null.
            if(val >= 0 && val < values().length) {
                return values()[val];
            }
            return null;
        }
    }
}
