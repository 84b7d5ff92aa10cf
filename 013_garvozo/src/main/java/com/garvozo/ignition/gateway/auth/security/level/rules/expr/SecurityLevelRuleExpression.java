/*
 * Parses a rule's expression source and runs it against one evaluation context at a time. `create`
 * parses with a context whose bound names read the evaluation context through a thread-local
 * supplier. `execute` fills that thread-local, runs the connect, startup, execute, shutdown and
 * disconnect sequence on the one parsed tree, and then clears the thread-local. The parser is
 * shared by every instance and guarded by its own lock, while each instance locks itself during
 * `execute`.
 */
package com.garvozo.ignition.gateway.auth.security.level.rules.expr;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.auth.security.level.SecurityLevelEvaluationContext;
import com.garvozo.ignition.gateway.auth.security.level.rules.SecurityLevelRuleContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Objects;

class SecurityLevelRuleExpression {

    /**
     * A single parser is shared by all rules, so each parse holds its monitor.
     */
    private static final ELParserHarness PARSER = new ELParserHarness();

    /**
     * Evaluation scoped data.
     */
    private static final ThreadLocal<SecurityLevelEvaluationContext> EVALUATION_CONTEXT = new ThreadLocal<>();


    private final GatewayContext gatewayContext;
    private final Expression expression;


    private SecurityLevelRuleExpression(
        GatewayContext gatewayContext,
        Expression expression
    ) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.expression = Objects.requireNonNull(expression, "expression cannot be null");
    }


    static SecurityLevelRuleExpression create(SecurityLevelRuleContext ruleContext, String source) throws Exception {

        GatewayContext gatewayContext = ruleContext.context().context();

        TagReferenceBinder tagReferenceBinder = TagReferenceBinder.newReadBinder(
            null,
            gatewayContext.getExpressionFunctionFactory()
        );

        ExpressionParseContext parseContext = new SecurityLevelRuleExpressionParseContext(
            tagReferenceBinder,
            tagReferenceBinder.getFunctionFactory(),
            ruleContext,
            EVALUATION_CONTEXT::get
        );
        Expression expression;
        // Parses are serialized on the shared parser, so rules created concurrently do not
        // interleave their parses.
        synchronized (PARSER) {
            expression = PARSER.parse(source, parseContext);
        }

        return new SecurityLevelRuleExpression(gatewayContext, expression);

    }


    /**
     * Synchronized because one `Expression` tree is connected, started, run and torn down on every
     * call; two overlapping calls would disconnect each other's tree mid-run.
     */
    synchronized QualifiedValue execute(SecurityLevelEvaluationContext evaluationContext) throws ExpressionException {
        try {
            // Set before connect and startup so any bound node that reads the context during those
            // steps already sees it.
            EVALUATION_CONTEXT.set(evaluationContext);
            this.expression.connect(this.gatewayContext, null);
            this.expression.startup();
            return this.expression.execute();
        } finally {
            // Teardown and clearing run even when `execute` throws, so the tree is disconnected
            // and a pooled thread never keeps a stale context for its next task.
            this.expression.shutdown();
            this.expression.disconnect();
            EVALUATION_CONTEXT.remove();
        }
    }


}
