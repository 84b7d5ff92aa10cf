package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.QualifiedValuePropertySet;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.PropertyBasedFunctionFactory;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * An expression parse context that resolves bound paths to properties, whose values are read from a property value source.
 */
public class PropertyBasedExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    final PropertyResolver resolver;
    final PropertyValueSource source;
    FunctionFactory ff;

    public PropertyBasedExpressionParseContext(ExpressionParseContext parent, PropertyResolver propResolver, PropertyValueSource source) {
        this(parent, propResolver, source, null);
    }

    public PropertyBasedExpressionParseContext(ExpressionParseContext parent, PropertyResolver propResolver, PropertyValueSource source, FunctionFactory factory) {
        super(parent);
        this.resolver = propResolver;
        this.source = source;

        //If a factory is specified, use it. Else, use the default one
        this.ff = factory != null ? factory : new PropertyBasedFunctionFactory(source, resolver, getBaseFunctionFactory());
    }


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
        // Returning null when the path doesn't resolve lets the multi-level base class try another
        // level.
        Property<?> prop = resolver.resolve(path);
        if (prop == null)
            return null;

        return new PropertyReferenceExpression(prop);
    }

    /**
     * The expression to access a property -- if a QualifiedValuePropertySet is being used, it will have quality associated,
     * otherwise it won't. Can only read from the property, and never write to it.
     */
    protected class PropertyReferenceExpression extends AbstractExpression {
        protected Property<?> prop;

        public PropertyReferenceExpression(Property<?> prop) {
            this.prop = prop;
        }

        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue ret = null;
            // Only a QualifiedValuePropertySet supplies real quality and timestamp; other sources
            // are wrapped as a plain value, falling back to the property's default.
            if (source instanceof QualifiedValuePropertySet) {
                ret = ((QualifiedValuePropertySet) source).getQualifiedValue(prop);
            } else {
                ret = new BasicQualifiedValue(source.getOrDefault(prop));
            }
            return ret;
        }

        public Class getType() {
            // Reads the current value on every call, so the reported type can change as the source
            // changes.
            Object o = source.getOrDefault(prop);
            return o != null ? o.getClass() : prop.getType(); // Preference the default value's class, not the property specifier class.
        }

        public String getOpName() {
            return "PropertyReference<" + prop.getName() + ">";
        }
    }

}
