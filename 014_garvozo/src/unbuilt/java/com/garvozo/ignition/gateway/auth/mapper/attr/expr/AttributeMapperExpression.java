/*
 * Parses an expression source once and evaluates it on demand against a given AttributeSource.
 * execute makes the source available to the expression by storing it in a thread-local, which the
 * parse context's supplier reads while the expression runs. Each execute call connects, starts and
 * runs the expression, then shuts it down and disconnects it. The thread-local is cleared after
 * those steps.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.expr;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.auth.web.attr.AttributeSource;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import javax.annotation.Nonnull;

public class AttributeMapperExpression {

    /**
     * One parser is shared by all instances; create locks on it so only one parse runs at a time.
     */
    private static final ELParserHarness PARSER = new ELParserHarness();
    /**
     * Set only for the duration of execute and removed at the end of its finally block, so a
     * thread does not carry a source from one evaluation into the next.
     */
    private static final ThreadLocal<AttributeSource> ATTRIBUTE_SOURCE = new ThreadLocal<>();

    private final GatewayContext gatewayContext;
    private final Expression expression;

    private AttributeMapperExpression(@Nonnull GatewayContext gatewayContext,
                                      @Nonnull Expression expression) {
        this.gatewayContext = gatewayContext;
        this.expression = expression;
    }

    public static AttributeMapperExpression create(@Nonnull GatewayContext gatewayContext,
                                                   @Nonnull String source) throws Exception {
        TagReferenceBinder tagReferenceBinder = TagReferenceBinder.newReadBinder(null,
                gatewayContext.getExpressionFunctionFactory());
        // The attribute source is read from the calling thread at execution time
        ExpressionParseContext parseContext = new AttributeMapperExpressionParseContext(tagReferenceBinder,
                tagReferenceBinder.getFunctionFactory(), ATTRIBUTE_SOURCE::get);
        Expression expression;

        synchronized (PARSER) {
            // Responsible for parsing the expression
            expression = PARSER.parse(source, parseContext);
        }

        return new AttributeMapperExpression(gatewayContext, expression);
    }

    /**
     * Locks the instance because each call runs the full connect, startup, execute, shutdown and
     * disconnect cycle on the one shared Expression; overlapping calls would otherwise interleave
     * those steps.
     */
    public synchronized QualifiedValue execute(@Nonnull AttributeSource attributeSource)
            throws ExpressionException {
        try {
            ATTRIBUTE_SOURCE.set(attributeSource);

            expression.connect(gatewayContext, null);
            expression.startup();
            return expression.execute();
        } finally {
            // Shutdown and disconnect run even when an earlier step throws, and the thread-local
            // is removed after them.
            expression.shutdown();
            expression.disconnect();

            ATTRIBUTE_SOURCE.remove();
        }
    }
}
