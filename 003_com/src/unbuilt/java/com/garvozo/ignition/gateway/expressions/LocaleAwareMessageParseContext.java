/*
 * Wraps another parse context so that each bound reference it yields evaluates to a String
 * formatted for a fixed locale. createBoundExpression lets the delegate resolve the path and wraps
 * only non-null results, passing null through unchanged. Functions are not wrapped, because the
 * function factory comes straight from the delegate. The wrapper forwards connect, disconnect,
 * startup, shutdown, children and op name to the core expression and changes only the value in
 * execute.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Locale;

import javax.annotation.Nonnull;

public class LocaleAwareMessageParseContext implements ExpressionParseContext {

    ExpressionParseContext delegate;
    Locale locale;

    public LocaleAwareMessageParseContext(ExpressionParseContext delegate,
                                          Locale locale) {
        this.delegate = delegate;
        this.locale = locale;
    }

    @Override
    public Expression createBoundExpression(String path) throws RuntimeException {
        // Resolution and any RuntimeException it throws come entirely from the delegate.
        Expression e = delegate.createBoundExpression(path);
        if (e != null) {
            return new LocaleStringExpression(e);
        }
        return e;
    }

    @Override
    public FunctionFactory getFunctionFactory() {
        return delegate.getFunctionFactory();
    }

    protected class LocaleStringExpression implements Expression {

        Expression core;

        public LocaleStringExpression(Expression core) {
            this.core = core;
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue raw = core.execute();
            // Only the value is converted; quality and timestamp are copied from the core result,
            // so a bad-quality reference stays bad after formatting.
            return new BasicQualifiedValue(TypeUtilities.toStringLocalized(raw.getValue(),locale),raw.getQuality(),raw.getTimestamp());
        }

        public Class<?> getType() {
            // Always String, whatever the core's type, to match what execute returns.
            return String.class;
        }

        @Override
        public String getOpName() {
            // The core's op name is reported, so the wrapper does not show up in op names.
            return core.getOpName();
        }

        @Override
        public Expression[] getChildren() {
            return core.getChildren();
        }

        @Override
        public void connect(CommonContext context, InteractionListener updateListener) {
            core.connect(context, updateListener);
        }

        @Override
        public void disconnect() {
            core.disconnect();
        }

        @Override
        public void startup() {
            core.startup();
        }

        @Override
        public void shutdown() {
            core.shutdown();
        }
    }
}
