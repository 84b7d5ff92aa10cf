/*
 * Adapts ELParser to the Parser interface by wrapping the string in a StringReader, handing the
 * binder to the parser, and casting the parse result's value to Expression.
 */
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;

import java.io.StringReader;

public class ELParserHarness implements Parser {
	@Override
	public Expression parse(String expr, ExpressionParseContext binder) throws Exception {
		return (Expression) new ELParser(new StringReader(expr), binder).parse().value;
	}

}
