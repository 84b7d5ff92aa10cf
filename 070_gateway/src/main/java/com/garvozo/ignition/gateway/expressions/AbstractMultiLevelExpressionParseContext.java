package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;

/**
 * A base class for context that handle bound references. This class handles passing
 * down to a base context if needed - all subclasses need to do is check if they have
 * a match, and return null if not.
 */
public abstract class AbstractMultiLevelExpressionParseContext implements ExpressionParseContext {

    /**
     * Null means there is no fallback; unresolved references then fail in createBoundExpression.
     */
    ExpressionParseContext base;

    public AbstractMultiLevelExpressionParseContext(ExpressionParseContext base) {
        this.base = base;
    }


    @Override
    public FunctionFactory getFunctionFactory() {
        return getBaseFunctionFactory();
    }

    protected FunctionFactory getBaseFunctionFactory(){
        return base==null ? null : base.getFunctionFactory();
    }

    /**
     * This context is tried first and the base context second. A reference that neither level
     * resolves throws instead of returning null.
     */
    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        Expression ret = tryCreateBoundExpression(path);
        if( ret == null  ){
            if( base == null )
                throw new RuntimeException(String.format("The reference '%s' could not be located.", path));
            ret = base.createBoundExpression(path);
        }
        return ret;
    }

    /**
     * The context implementation. If the context matches the pattern for this implementation,
     * return an {@link com.garvozo.ignition.common.expressions.Expression} that will
     * be used to evaluate the reference.<br/>
     * If this context does not match, return null.
     *
     * @param path The path being evaluated.
     * @return an Expression instance, or null if the context does not support this path.
     */
    protected abstract Expression tryCreateBoundExpression(String path);

}
