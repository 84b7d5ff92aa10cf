/*
 * Builds the expression parse context used for alarms. It passes the parent context, property
 * resolver and alarm event to the property-based base class, and wraps the supplied function
 * factory in an AlarmBasedFunctionFactory built from the same event and resolver. The nested
 * resolver looks ids up in the well-known alarm property directory.
 */
package com.garvozo.ignition.gateway.alarming;

import com.garvozo.ignition.common.alarming.AlarmBasedFunctionFactory;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.gateway.expressions.PropertyBasedExpressionParseContext;

public class AlarmExpressionParseContext extends PropertyBasedExpressionParseContext {
    public AlarmExpressionParseContext(ExpressionParseContext parent,
            PropertyResolver propResolver,
            AlarmEvent source,
            FunctionFactory factory) {
        super(parent, propResolver, source, new AlarmBasedFunctionFactory(source, propResolver, factory));
    }

    public static class AlarmExpressionPropResolver implements PropertyResolver {
        private boolean strict;

        public AlarmExpressionPropResolver(boolean strict) {
            this.strict = strict;
        }

        @Override
        public Property<?> resolve(String id) {
            Property<?> p = WellKnownAlarmPropertyDirectory.get(id);
            // A strict resolver returns null for an id the directory does not know. A lenient one
            // returns a new BasicProperty of type Object named by that id, so any id resolves.
            if (p == null && strict) {
                return null;
            } else {
                return p != null ? p : new BasicProperty(id, Object.class);
            }
        }
    }
}
