/*
 * Sets up parsing of alarm expressions. The parent context is extended with the given property
 * resolver and alarm event, and the supplied function factory is wrapped in an
 * AlarmBasedFunctionFactory bound to that same event and resolver. The nested resolver maps ids to
 * well-known alarm properties.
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
        super(parent,
              propResolver,
              source,
              new AlarmBasedFunctionFactory(source, propResolver, factory), false);
    }

    public static class AlarmExpressionPropResolver implements PropertyResolver {

        /**
         * When true, ids that are not well-known alarm properties resolve to null rather than to a
         * fallback.
         */
        private boolean strict;

        public AlarmExpressionPropResolver(boolean strict) {
            this.strict = strict;
        }

        @Override
        public Property<?> resolve(String id) {
            // Ids starting with '[' resolve to null here, while a null id is passed on to the
            // directory lookup.
            if (id != null && id.startsWith("[")) {
                return null;
            }
            Property<?> p = WellKnownAlarmPropertyDirectory.get(id);
            if (p == null && strict) {
                return null;
            }
            // Non-strict fallback: an unknown id such as Foo becomes a BasicProperty named Foo of
            // type Object.
            return p != null ? p : (Property) new BasicProperty(id, Object.class);
        }
    }
}
