package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FormattedExpression;
import com.garvozo.ignition.common.expressions.FunctionFactory;

/**
 * An expression parse context that allows for parsing 'format strings' as well. Wraps an existing context,
 * which is used to parse the 'normal' part, then wraps it.
 *
 */
public class FormattedExpressionParseContext implements ExpressionParseContext {

    ExpressionParseContext delegate;

    public FormattedExpressionParseContext(ExpressionParseContext delegate) {
        this.delegate = delegate;
    }

    public Expression createBoundExpression(String path) throws RuntimeException {
        int pipe = path.lastIndexOf("|");
        String format = null;
        String inside = path;

        // Only the last pipe counts. For "a|b|fmt" the inner path is "a|b" and the format "fmt"; a
        // leading or trailing pipe, as in "|x" or "x|", leaves the whole string as the path.
        if (pipe > 0 && pipe < path.length() - 1) {
            //The pipe only separates a format if it's neither the first nor the last character
            format = inside.substring(pipe + 1);
            inside = inside.substring(0, pipe);
        }

        Object o = delegate.createBoundExpression(inside);

        if (format != null)
            o = new FormattedExpression((Expression) o, format);
        // Without a format the delegate's result is returned unwrapped.
        return (Expression) o;
    }

    public FunctionFactory getFunctionFactory() {
        return delegate.getFunctionFactory();
    }
}
