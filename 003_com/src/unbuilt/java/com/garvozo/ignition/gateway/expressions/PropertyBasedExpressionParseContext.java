package com.garvozo.ignition.gateway.expressions;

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
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import javax.annotation.Nonnull;

/**
 * An ExpressionParseContext backed by a PropertyResolver, which resolves names to properties,
 * and a PropertyValueSource, which supplies the values of those properties.
 */
public class PropertyBasedExpressionParseContext extends AbstractMultiLevelExpressionParseContext {

    final PropertyResolver resolver;
    final PropertyValueSource source;
    FunctionFactory ff;

    /**
     * An ExpressionParseContext backed by a PropertyResolver and PropertyValueSource, using a
     * PropertyBasedFunctionFactory as its function factory.
     *
     * @param parent             optional parse context to arrange a hierarchy for expressions
     * @param propResolver       resolver to get symbols to properties
     * @param source             source that property values are read from
     * @param allowSubscriptions passed on to the PropertyBasedFunctionFactory
     */
    public PropertyBasedExpressionParseContext(ExpressionParseContext parent,
                                               PropertyResolver propResolver,
                                               PropertyValueSource source,
                                               boolean allowSubscriptions) {
        this(parent, propResolver, source, null, allowSubscriptions);
    }


    /**
     * An ExpressionParseContext backed by a PropertyResolver, PropertyValueSource, and perhaps a FunctionFactory.
     * Otherwise the same semantics as the non-FunctionFactory variant.
     * @param parent optional parse context to arrange a hierarchy for expressions
     * @param propResolver resolver to get symbols to properties
     * @param source source that property values are read from
     * @param factory function factory used to create functions in expressions; if null, a
     *                PropertyBasedFunctionFactory is used.
     * @param allowSubscriptions passed on to the PropertyBasedFunctionFactory when no factory is given
     */
    public PropertyBasedExpressionParseContext(ExpressionParseContext parent,
                                               PropertyResolver propResolver,
                                               PropertyValueSource source,
                                               FunctionFactory factory,
                                               boolean allowSubscriptions) {
        super(parent);
        this.resolver = propResolver;
        this.source = source;
        // getBaseFunctionFactory runs here after super(parent), so the parent is already set when
        // the default factory is built.
        ff = factory != null
              ? factory
              : (FunctionFactory) new PropertyBasedFunctionFactory(source, resolver, getBaseFunctionFactory(), allowSubscriptions);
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
        // A null from the resolver means this level does not know the name; the base class may
        // then try the parent.
        Property<?> prop = resolver.resolve(path);
        if (prop == null)
            return null;
        else {
            return new PropertyReferenceExpression(prop);
        }
    }

    protected class PropertyReferenceExpression extends AbstractExpression {

        protected Property<?> prop;

        public PropertyReferenceExpression(Property<?> prop) {
            this.prop = prop;
        }

        @Nonnull
        @Override
        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue ret = null;
            // A qualified source keeps the property's own quality and timestamp; any other source
            // yields a plain value with default quality.
            if (source instanceof QualifiedValuePropertySource) {
                ret = ((QualifiedValuePropertySource) source).getQualifiedValue(prop);
            } else {
                ret = new BasicQualifiedValue(source.getOrDefault(prop));
            }
            return ret;
        }

        public Class<?> getType() {
            // Prefers the runtime class of the current value, falling back to the declared
            // property type when the value is null.
            Object o = source.getOrDefault(prop);
            return o != null ? o.getClass() : prop.getType();
        }

        @Override
        public String getOpName() {
            return "PropertyReference<" + prop.getName() + ">";
        }
    }

}
