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

import javax.annotation.Nullable;

/**
 * A factory for {@link Function}s which is aware of specific properties. The "getProperty('foo')" and
 * "isPropertyDefined('foo')" functions are added, as well as the "tag(path)" function.
 *
 * @param <T> the property value source - used to retrieve property values for the getProperty() function
 */
public class PropertyBasedFunctionFactory<T extends PropertyValueSource>
    extends AbstractFunctionFactory {

    private T source;
    private PropertyResolver propResolver;

    /**
     * With no source or resolver, getProperty and isPropertyDefined fail with a null reference
     * when called; only tag() is usable, and it runs in subscription mode.
     */
    public PropertyBasedFunctionFactory(FunctionFactory parent) {
        this(null, null, parent, true);
    }


    /**
     * Constructor.
     *
     * @param propValueSource the property value source, for function that read a property
     * @param propResolver    the property resolver, for functions which compute a property by name
     * @param parent          the parent factory, which handles fallback of unresolved function names
     * @param allowSubscriptions  true if the tag() function should run in subscription mode by default, false
     *                            if it should read values.
     */
    public PropertyBasedFunctionFactory(T propValueSource, PropertyResolver propResolver, FunctionFactory parent, boolean allowSubscriptions) {
        super(parent);
        this.source = propValueSource;
        this.propResolver = propResolver;

        // The tag function is registered with an empty category and the final flag false, unlike
        // the two property functions registered under "Properties" with true.
        addFunction("tag", "",
            new TagFunction(allowSubscriptions ? TagFunction.EvaluationMode.Subscribed_ReadInitial : TagFunction.EvaluationMode.Read), false);
        addFunction("isPropertyDefined", "Properties", new IsDefinedFunction(), true);
        addFunction("getProperty", "Properties", new GetPropertyFunction(), true);
    }

    protected T getSource() {
        return source;
    }

    protected PropertyResolver getPropertyResolver() {
        return propResolver;
    }

    protected class IsDefinedFunction extends AbstractFunction {

        protected String getFunctionDisplayName() {
            return "isPropertyDefined";
        }

        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            String prop = TypeUtilities.toString(qv.getValue());
            // The property is looked up by name only; the Object type is just a placeholder so
            // contains() can match on the name.
            return new BasicQualifiedValue(source.contains(new BasicProperty<>(prop, Object.class)));
        }

        public Class<?> getType() {
            return Boolean.class;
        }

        public String getArgDocString() {
            return "propertyName";
        }
    }

    protected class GetPropertyFunction extends AbstractFunction {

        protected String getFunctionDisplayName() {
            return "getProperty";
        }

        protected boolean validateNumArgs(int num) {
            return num == 1;
        }

        @Nullable
        public QualifiedValue execute(Expression[] args) throws ExpressionException {
            QualifiedValue qv = args[0].execute();
            String propName = TypeUtilities.toString(qv.getValue());
            // Resolution goes through the resolver rather than the source, so a name the resolver
            // does not know is an error even if the source holds a value under it.
            Property<?> prop = propResolver.resolve(propName);
            if (prop == null) {
                throw new ExpressionException(String.format("Unknown property \"%s\"", propName));
            }

            // getOrDefault lets a known but unset property yield its default instead of failing;
            // the cast picks the Object constructor of BasicQualifiedValue.
            return new BasicQualifiedValue((Object) source.getOrDefault(prop));
        }

        public Class<?> getType() {
            return Object.class;
        }

        public String getArgDocString() {
            return "propertyName";
        }
    }
}
