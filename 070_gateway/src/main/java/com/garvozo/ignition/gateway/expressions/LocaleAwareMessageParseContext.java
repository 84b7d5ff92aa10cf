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

import org.jspecify.annotations.NonNull;

/**
 * A wrapper {@link ExpressionParseContext} that wraps every bound expression of its delegate
 * so that its value is converted to a String using a {@link Locale}.
 */
public class LocaleAwareMessageParseContext implements ExpressionParseContext {

	ExpressionParseContext delegate;
	Locale locale;
	
	/**
	 * Create a new LocaleAwareMessageExpression parse context with a delegate and a default
	 * locale.
	 * 
	 * @param delegate a nested {@link ExpressionParseContext}
	 * @param locale The default locale for String conversion
	 */
	public LocaleAwareMessageParseContext(ExpressionParseContext delegate, Locale locale) {
		super();
		this.delegate = delegate;
		this.locale = locale;
	}
	
	@Override
	public Expression createBoundExpression(String path) throws RuntimeException {
		Expression e = delegate.createBoundExpression(path); 
		// A null result passes through unwrapped, so callers still see that the delegate could not
		// bind the path.
		if (e != null) {
			return new LocaleStringExpression(e);
		} else {
			return e;
		}
	}

	@Override
	public FunctionFactory getFunctionFactory() {
		return delegate.getFunctionFactory();
	}
	
	protected class LocaleStringExpression implements Expression {

		Expression core;
		
		public LocaleStringExpression(Expression core) {
			super();
			this.core = core;
		}

		@Override
		public @NonNull QualifiedValue execute() throws ExpressionException {
			// Only the value is converted; quality and timestamp are carried over from the wrapped
			// expression unchanged.
			QualifiedValue raw = core.execute();
			return new BasicQualifiedValue(
					TypeUtilities.toStringLocalized(raw.getValue(), locale),
					raw.getQuality(), raw.getTimestamp());
		}

		/**
		 * Always String, whatever the wrapped expression reports, because execute converts every
		 * value to text.
		 */
		public Class<?> getType() {
			return String.class;
		}

		@Override
		public String getOpName() {
			return core.getOpName();
		}

		/**
		 * Children, lifecycle and listener calls go straight to the wrapped expression, so
		 * wrapping does not change when or how it updates.
		 */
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
