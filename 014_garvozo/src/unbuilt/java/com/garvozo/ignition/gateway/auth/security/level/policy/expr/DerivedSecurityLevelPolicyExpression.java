package com.garvozo.ignition.gateway.auth.security.level.policy.expr;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.auth.security.level.policy.SecurityLevelPolicyEvaluationContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;
import com.garvozo.ignition.gateway.model.GatewayContext;

import javax.annotation.Nonnull;

/**
 * An expression that can be used to evaluate a {@link SecurityLevelPolicyEvaluationContext} into a {@code bool}.
 */
public class DerivedSecurityLevelPolicyExpression {
    /**
     * The parser is shared by every instance, so parse calls are serialized on it in create.
     */
    private static final ELParserHarness PARSER = new ELParserHarness();

    /**
     * Carries the evaluation context from execute to the bound expressions, which read it through
     * the supplier given to the parse context. It is set only for the duration of one execute call
     * on the calling thread.
     */
    private static final ThreadLocal<SecurityLevelPolicyEvaluationContext> POLICY_EVALUATION_CONTEXT = new ThreadLocal<>();

    private final GatewayContext gatewayContext;
    private final Expression expression;

    private DerivedSecurityLevelPolicyExpression(
                                                 @Nonnull GatewayContext gatewayContext,
                                                 @Nonnull Expression expression) {
        this.gatewayContext = gatewayContext;
        this.expression = expression;
    }

    /**
     * Create a {@link DerivedSecurityLevelPolicyExpression} from the given {@code source}.
     */
    public static DerivedSecurityLevelPolicyExpression create(@Nonnull GatewayContext gatewayContext, @Nonnull String source) throws Exception {
        TagReferenceBinder tagReferenceBinder = TagReferenceBinder.newReadBinder(
            null,
            gatewayContext.getExpressionFunctionFactory()
        );

        // The supplier is read at execution time, not at parse time, so one parsed expression can
        // serve many evaluation contexts.
        ExpressionParseContext parseContext = new DerivedSecurityLevelPolicyExpressionParseContext(
            tagReferenceBinder,
            tagReferenceBinder.getFunctionFactory(),
            POLICY_EVALUATION_CONTEXT::get
        );

        Expression expression;
        // Guards the shared static parser; two threads parsing at once would share its state.
        synchronized (PARSER) {
            expression = PARSER.parse(source, parseContext);
        }

        return new DerivedSecurityLevelPolicyExpression(gatewayContext, expression);
    }

    /**
     * Execute the associated expression with the given {@link SecurityLevelPolicyEvaluationContext}.
     *
     * @param context the security level policy evaluation context.
     * @return the corresponding {@link QualifiedValue} (the result of executing the expression).
     * @throws ExpressionException if executing the expression fails.
     */
    public synchronized QualifiedValue execute(@Nonnull SecurityLevelPolicyEvaluationContext context) throws ExpressionException {
        try {
            // Must be set before startup and execute so that bound expressions see this context
            // rather than the empty ThreadLocal.
            POLICY_EVALUATION_CONTEXT.set(context);

            expression.connect(gatewayContext, null);
            expression.startup();
            return expression.execute();
        } finally {
            // Runs even when execution throws, so the expression is always shut down and
            // disconnected and the ThreadLocal is cleared. This keeps a stale context from leaking
            // into later work on a pooled thread.
            expression.shutdown();
            expression.disconnect();
            POLICY_EVALUATION_CONTEXT.remove();
        }
    }
}
