/*
 * Wraps each bound expression the delegate parse context creates, so that its value comes out as
 * text localized for the stored locale; function lookup goes straight to the delegate.
 * LocaleStringExpression forwards lifecycle and structure calls to the wrapped expression and
 * converts only in execute, keeping quality and timestamp.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.model.BaseContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.util.Locale;

/**
 * An expression parse context that wraps an existing context and turns
 * the values of its bound expressions into strings localized for the
 * given locale.
 *
 */
public class LocaleAwareMessageParseContext implements ExpressionParseContext {

  ExpressionParseContext delegate;
  Locale locale;

  public LocaleAwareMessageParseContext(ExpressionParseContext delegate, Locale locale) {
    this.delegate = delegate;
    this.locale = locale;
  }

  public Expression createBoundExpression(String path) throws RuntimeException {
    Expression e = delegate.createBoundExpression(path);
    // A null from the delegate is passed through unwrapped, so callers still see that the path did
    // not resolve.
    if (e != null)
      return new LocaleStringExpression(e);
    return e;
  }

  public FunctionFactory getFunctionFactory() {
    return delegate.getFunctionFactory();
  }

  /**
   * Inner class so that execute can read the enclosing context's locale.
   */
  protected class LocaleStringExpression implements Expression {
    Expression core;

    public LocaleStringExpression(Expression core) {
      this.core = core;
    }

    public QualifiedValue execute() throws ExpressionException {
      QualifiedValue raw = core.execute();
      // A null result stays null; otherwise only the value changes, converted to a string by
      // TypeUtilities.toStringLocalized for the locale, while quality and timestamp are copied
      // over.
      return raw == null ? null :
          new BasicQualifiedValue(TypeUtilities.toStringLocalized(raw.getValue(), locale),
              raw.getQuality(), raw.getTimestamp());
    }

    public Class getType() {
      // Always String, matching what execute produces whatever the core's type.
      return String.class;
    }

    public String getOpName() {
      return core.getOpName();
    }

    public Expression[] getChildren() {
      return core.getChildren();
    }

    /**
     * Connect, disconnect, startup and shutdown all go to the core, so the wrapper adds no
     * lifecycle of its own.
     */
    public void connect(BaseContext context, InteractionListener updateListener) {
      core.connect(context, updateListener);
    }

    public void disconnect() {
      core.disconnect();
    }

    public void startup() {
      core.startup();
    }

    public void shutdown() {
      core.shutdown();
    }
  }
}
