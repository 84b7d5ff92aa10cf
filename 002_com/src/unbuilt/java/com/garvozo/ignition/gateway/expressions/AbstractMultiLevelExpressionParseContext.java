package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;

/** An expression parse context that first tries to resolve references itself and
 * falls back to a base parse context when it cannot.
 */
public abstract class AbstractMultiLevelExpressionParseContext implements ExpressionParseContext {

    /**
     * May be null, in which case unresolved references throw and no function factory is available.
     */
    ExpressionParseContext base;
    
    public AbstractMultiLevelExpressionParseContext(ExpressionParseContext base){
        this.base = base;
    }
    
    protected ExpressionParseContext getDelegateParseContext(){
        return base;
    }
    @Override
    public FunctionFactory getFunctionFactory() {
        // Subclasses can override this to add functions while still reaching the base ones.
        return getBaseFunctionFactory();
    }

    protected FunctionFactory getBaseFunctionFactory() {
        return base == null ? null : base.getFunctionFactory();
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        // This level is tried first, so its names shadow the same names in base.
        Expression ret = tryCreateBoundExpression(path);
        if( ret == null ){
            if( base == null )
                throw new RuntimeException(String.format("The reference '%s' could not be located.", path));
            // Base either resolves the path or fails in its own way.
            ret = base.createBoundExpression(path);
        } //if
        return ret;
    }

    /* Return null if the provided path could not be found in this EpContext */
    protected abstract Expression tryCreateBoundExpression(String path);
    
}
