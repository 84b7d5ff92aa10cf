package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

/**
 * A parser turns expression text into an executable Expression, delegating each embedded path to
 * the binder.
 */
public interface Parser {	
	/**
	 * Parses a string expression, using the specified binder to create the bound expressions
	 * for the paths found in it.
	 * 
	 * @return The parsed expression
	 * @throws Exception If the expression cannot be parsed or bound.
	 */
	Expression parse(String expr, ExpressionParseContext binder) throws Exception;
}
