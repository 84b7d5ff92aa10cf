package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.expressions.functions.AbstractFunction;
import com.garvozo.ignition.common.expressions.functions.TagFunction;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * Function factory for property-based functions. Parsed functions can access properties
 * that are defined in a {@link PropertyResolver} and the {@link PropertyValueSource} passed in to the constructor.
 * A PropertyBasedFunctionFactory includes the two functions isPropertyDefined and getProperty listed below, and the
 * tag function including property access.
 *
 * @see TagFunction
 */
public class PropertyBasedFunctionFactory<T extends PropertyValueSource> extends AbstractFunctionFactory {
    /**
     * Null when the one-argument constructor is used; the property functions then fail with a
     * NullPointerException when executed.
     */
    private T source;
    private PropertyResolver propResolver;

    /**
     * Constructor
     *
     * @param parent the parent {@link FunctionFactory}
     */
    public PropertyBasedFunctionFactory(FunctionFactory parent) {
        // Leaves source and resolver null, so isPropertyDefined and getProperty can be registered
        // but not run successfully.
        this(null, null, parent);
    }

    /**
     * @param propValueSource the object that property values are fetched from. In some cases this may be null.
     * @param propResolver    a {@link PropertyResolver} that lets expressions understand what they have available
     *                        to them.
     * @param parent          the parent {@link FunctionFactory}
     */
    public PropertyBasedFunctionFactory(T propValueSource, PropertyResolver propResolver, FunctionFactory parent) {
        super(parent);

        this.source = propValueSource;
        this.propResolver = propResolver;

        // The tag function is registered uncategorized and with a different final flag than the
        // two property functions below.
        addFunction("tag", "", new TagFunction(true), false);
        addFunction("isPropertyDefined", "Properties", new IsDefinedFunction(), true);
        addFunction("getProperty", "Properties", new GetPropertyFunction(), true);
    }

    protected T getSource() {
        return source;
    }

    protected PropertyResolver getPropertyResolver() {
        return propResolver;
    }

    /**
     * A function that checks if a property is defined.
     *
     * @usage <code>isPropertyDefined(&lt;propertyName&gt;)</code>
     */
    protected class IsDefinedFunction extends AbstractFunction {
        @Override
        protected String getFunctionDisplayName() {
            return "isPropertyDefined";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue nameArg = args[0].execute();
            String prop = TypeUtilities.toString(nameArg.getValue());

            // Presence is tested with a property typed as Object, so the check goes only by name,
            // not by the property's declared type.
            return new BasicQualifiedValue(source.contains(new BasicProperty<Object>(prop, Object.class)));
        }

        @Override
        public Class<?> getType() {
            return Boolean.class;
        }

        @Override
        public String getArgDocString() {
            return "propertyName";
        }
    }


    /**
     * A function that fetches a property value.
     *
     * @usage <code>getProperty(&lt;propertyName&gt;)</code>
     */
    protected class GetPropertyFunction extends AbstractFunction {
        @Override
        protected String getFunctionDisplayName() {
            return "getProperty";
        }

        @Override
        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Override
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue nameArg = args[0].execute();
            String propName = TypeUtilities.toString(nameArg.getValue());

            // Unlike isPropertyDefined, the name must be known to the resolver; an unresolvable
            // name is an error rather than a default value.
            Property<?> prop = propResolver.resolve(propName);
            if (prop == null)
                throw new ExpressionException(String.format("Unknown property \"%s\"", propName));

            // The cast to Object makes the constructor holding the value alone be chosen, so no
            // quality is passed here.
            return new BasicQualifiedValue((Object) source.getOrDefault(prop));
        }

        @Override
        public Class<?> getType() {
            return Object.class;
        }

        @Override
        public String getArgDocString() {
            return "propertyName";
        }
    }
}
