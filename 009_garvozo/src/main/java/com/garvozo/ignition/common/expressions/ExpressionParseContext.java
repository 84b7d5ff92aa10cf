package com.garvozo.ignition.common.expressions;

/**
 * Supplies the context the parser needs while building an expression tree:
 * bound expressions for tag paths and the available functions.
 */
public interface ExpressionParseContext {

    /**
     * Returns an expression bound to the given tag path; failures surface as unchecked exceptions.
     */
    public Expression createBoundExpression(String tagPath) throws RuntimeException;

    public FunctionFactory getFunctionFactory();
	
}
