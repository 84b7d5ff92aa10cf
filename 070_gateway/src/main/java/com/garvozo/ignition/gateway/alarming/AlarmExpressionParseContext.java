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

/**
 * This parse context wraps a given PropertyResolver and FunctionFactory with special resolution behavior specific to alarm
 * expressions, allowing to resolve special alarm properties (value, source, event, etc).
 */
public class AlarmExpressionParseContext extends PropertyBasedExpressionParseContext {

    /**
     * The function factory is wrapped so alarm-aware functions see this alarm event and resolver,
     * falling back to the given factory. The last constructor argument is passed as false.
     */
    public AlarmExpressionParseContext(ExpressionParseContext parent, PropertyResolver propResolver, AlarmEvent source, FunctionFactory factory) {
        super(
                parent,
                propResolver,
                source,
                new AlarmBasedFunctionFactory(source, propResolver, factory),
                false);
    }

    /**
     * Property resolver for alarm expressions. This handles special resolution of alarm values, to provide an easier syntax to use when
     * referencing the current alarm's value and such. Ids starting with "[" are never resolved; other unknown ids resolve to a generic
     * property unless the resolver is strict.
     */
    public static class AlarmExpressionPropResolver implements PropertyResolver {

        /**
         * When true, ids not found in the well-known alarm property directory resolve to null
         * instead of a generic property.
         */
        private boolean strict;

        public AlarmExpressionPropResolver(boolean strict) {
            this.strict = strict;
        }

        @Override
        public Property<?> resolve(String id) {
            // Ids starting with "[" are left unresolved here so they can be handled as other
            // references; a null id skips this check.
            if (id != null && id.startsWith("[")) {
                return null;
            }
            Property<?> property = WellKnownAlarmPropertyDirectory.get(id);
            if (property == null && strict) {
                return null;
            }
            // Non-strict fallback: an unknown id becomes a BasicProperty of type Object, so the
            // expression parses and the value type is checked only at evaluation.
            return property != null ? property : new BasicProperty(id, Object.class);
        }
    }
}
