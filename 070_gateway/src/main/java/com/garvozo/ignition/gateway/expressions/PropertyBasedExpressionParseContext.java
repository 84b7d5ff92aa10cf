/*
 * Turns reference paths in expressions into expressions that read values from a
 * PropertyValueSource, using a PropertyResolver to map each path to a Property. The function
 * factory is fixed at construction, either as given or as a PropertyBasedFunctionFactory over the
 * same source and resolver. Each bound expression reads the source again on every execute. If
 * subscriptions are allowed and the source is observable, the expression also subscribes on
 * connect, and each property change prompts its update listener to re-evaluate.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.PropertyBasedFunctionFactory;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.jspecify.annotations.NonNull;

/**
 * An {@link ExpressionParseContext} base class that maps references to 
 * {@link PropertyValueSource} properties through a {@link PropertyResolver}.
 */
public class PropertyBasedExpressionParseContext
		extends AbstractMultiLevelExpressionParseContext {
	
	final PropertyResolver resolver;
	final PropertyValueSource source;
	FunctionFactory ff;
	/**
	 * This one flag is handed to both the built function factory and every
	 * PropertyReferenceExpression, so both follow the same subscription policy.
	 */
	final boolean allowSubscription;
	
	public PropertyBasedExpressionParseContext(ExpressionParseContext parent, PropertyResolver propResolver, PropertyValueSource source, boolean allowSubscriptions) {
		// Passes a null factory so the main constructor builds a PropertyBasedFunctionFactory.
		this(parent, propResolver, source, null, allowSubscriptions);
	}
	
	public PropertyBasedExpressionParseContext(ExpressionParseContext parent, PropertyResolver propResolver, PropertyValueSource source, FunctionFactory factory, boolean allowSubscriptions) {
		super(parent);
		this.resolver = propResolver;
		this.source = source;
		this.allowSubscription = allowSubscriptions;
		
		// Use the supplied factory if given, otherwise build one over the property source
		this.ff = factory != null ? factory :
				new PropertyBasedFunctionFactory(source, resolver, getBaseFunctionFactory(), allowSubscriptions);
	}

	@Override
	public FunctionFactory getFunctionFactory() {
		return ff;
	}

	public PropertyValueSource getSource() {
		return source;
	}

	public PropertyResolver getResolver() {
		return resolver;
	}

	@Override
	protected Expression tryCreateBoundExpression(String path) {
		// If the resolver knows no property for the path, this returns null and no property
		// reference is created here.
		Property<?> prop = resolver.resolve(path);
		if (prop == null) {
			return null;
		}
		return new PropertyReferenceExpression(prop, allowSubscription);
	}
	
	/**
	 * A bound expression that, when executed, returns the value of a {@link Property} bound from
	 * a {@link PropertyValueSource}.  When connected and disconnected, it also manages an 
	 * optional subscription to the bound property. 
	 */
	protected class PropertyReferenceExpression extends AbstractExpression implements ObservablePropertySource.PropertyInteractionListener {
		
		protected Property<?> prop;
		/**
		 * This holds its own copy of the flag, set from the constructor argument; it is not read
		 * from the outer field.
		 */
		private boolean allowSubscription = false;
		
		public PropertyReferenceExpression(Property<?> prop, boolean allowSubscription) {
			super();
			this.prop = prop;
			this.allowSubscription = allowSubscription;
		}

		@Override
		public @NonNull QualifiedValue execute() throws ExpressionException {
			QualifiedValue ret = null; 
			// A QualifiedValuePropertySource supplies its own full qualified value; any other
			// source has its plain value, or the property default, wrapped in a
			// BasicQualifiedValue.
			if (source instanceof QualifiedValuePropertySource) {
				ret = ((QualifiedValuePropertySource)source).getQualifiedValue(prop);
			} else {
				ret = new BasicQualifiedValue(source.getOrDefault(prop));
			}
			
			return ret;
		}

		public Class<?> getType() {
			// This prefers the runtime class of the current value. For example, with a property
			// declared as Number and holding 5, it reports Integer; with a null value it falls
			// back to the declared type.
			Object o = source.getOrDefault(prop);
			return o != null ? o.getClass() : prop.getType();
		}

		@Override
		public String getOpName() {
			return "PropertyReference<"+ prop.getName() +">";
		}

		@Override
		public void connect(CommonContext context, InteractionListener updateListener) {
			super.connect(context, updateListener);
			// Subscribing needs both the flag and an observable source; getSource() is the outer
			// context's source.
			if (allowSubscription && getSource() instanceof ObservablePropertySource) {
				((ObservablePropertySource)getSource()).subscribe(prop, this);
			}
		}

		@Override
		public void disconnect() {
			super.disconnect();
			// This uses the same condition as connect, so an unsubscribe happens only where a
			// subscribe did.
			if (allowSubscription && getSource() instanceof ObservablePropertySource) {
				((ObservablePropertySource)getSource()).unsubscribe(prop, this);
			}
		}
		

		/**
		 * The changed property is not checked, so any notification re-evaluates; it is ignored
		 * when no listener was connected.
		 */
		public void propertyChanged(Property<?> prop) {
			if (updateListener != null) {
				updateListener.childInteractionUpdated();
			}
		}
	}
}
