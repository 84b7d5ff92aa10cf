/*
 * Builds a property model in which a property with a BoundValue gets its value from a parsed
 * expression rather than from the stored value. On startup each binding string is parsed,
 * evaluated once and kept as a BoundProperty. When its expression reports an update, the value is
 * re-evaluated and a change is dispatched only if it differs. Expressions look up parameters
 * through localParameters. That source computes well-known parameters from the owner node and
 * hands every other parameter to the parent source given to setParameters. Reads check
 * system-defined parameters first, then a binding, then the stored value.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.BoundValue;
import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.RuntimeParameter;
import com.garvozo.ignition.common.expressions.ArithmeticExpression;
import com.garvozo.ignition.common.expressions.BoundPropertyExpression;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FormattedExpression;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.Parser;
import com.garvozo.ignition.common.expressions.parsing.SimpleExpressionParser;
import com.garvozo.ignition.common.expressions.parsing.StringParser;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.config.properties.Parameter;
import com.garvozo.ignition.common.tags.config.properties.ParameterValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownParameters;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.util.NodeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag property model that evaluates bound property values as expressions and exposes the system-defined
 * parameters of its owning node.
 */
public class ExecutableTagPropertyModel extends TagPropertyModel {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.nodes.boundprops");

    /**
     * One parser built in the static block and shared by every BoundProperty of every model.
     */
    private static final Parser PARSER;

    static {
        StringParser stringParser = StringParser.newStandardParser_NonLocalized();
        stringParser.setEscapeStrategy(StringParser.EscapeStrategy.INNER_REFERENCES);
        PARSER = stringParser;
    }

    /**
     * Null until the first binding starts and set back to null on shutdown; getBinding treats null
     * as having no bindings.
     */
    private Map<Property<?>, BoundProperty> boundProps;
    /**
     * Reverse index from each referenced parameter to the bound properties whose expressions use
     * it; a key is dropped once its list becomes empty.
     */
    Map<Property<?>, List<BoundProperty>> boundDependencies;

    private TagNode owner;
    /**
     * Returned by getParameters and kept for the model's whole life; setParameters changes only
     * its parent.
     */
    protected LocalParameterObservablePropertySource localParameters = new LocalParameterObservablePropertySource();

    public ExecutableTagPropertyModel(TagNode owner) {
        this.owner = owner;
    }

    @Override
    public ObservablePropertySource getParameters() {
        return localParameters;
    }

    @Override
    public void setParameters(ObservablePropertySource bindingSource) {
        // A null source is allowed; non-system lookups then give null, the default, or the
        // caller's fallback.
        localParameters.setParentSource(bindingSource);
    }

    /**
     * Returns the source that bound expressions resolve their parameter references against.
     *
     * @param forceParentParameters true if the reference points at the bound property itself
     * @return the parameter source for bindings
     */
    protected ObservablePropertySource getParametersForBinding(boolean forceParentParameters) {
        // The flag is ignored here, so a self-reference and any other reference both resolve
        // against localParameters.
        return localParameters;
    }

    public NodeId getId() {
        // Null owner gives a null id, which only shows up in log messages.
        return owner == null ? null : owner.getId();
    }

    protected boolean isSystemDefined(Property<?> prop) {
        // A user-defined entry shadows the computed one. For example, if TagName is defined here
        // or in an ExecutableTagPropertyModel parent, this returns false and the stored value is
        // used.
        return WellKnownParameters.SET.contains(prop) && !containsUserDefined(prop);
    }

    protected boolean containsUserDefined(Property<?> prop) {
        // Calls super.contains to skip this class's override, which would count system parameters
        // and loop back here.
        return super.contains(prop) || localParameters.containsUserDefined(prop);
    }

    /**
     * @param prop
     * @return true for a system-defined parameter or a property contained by this model.
     */
    @Override
    public boolean contains(Property<?> prop) {
        return isSystemDefined(prop) || super.contains(prop);
    }

    /**
     * Every branch yields a String or null. A null owner or a parameter with no branch leaves the
     * value null, and a Parameter still gets it wrapped, so T must be String or ParameterValue.
     */
    protected <T> T getSystemDefinedProperty(Property<T> prop) {
        String value = null;
        if (owner != null) {
            if (WellKnownParameters.TagName.equals(prop)) {
                value = owner.getName();
            } else if (WellKnownParameters.InstanceName.equals(prop)) {
                // Takes the nearest UDT node found from the owner, so a tag inside a UDT reports
                // that instance's name.
                TagNode n = NodeUtil.findClosestUdtNode(owner);
                value = n == null ? null : n.getName();
            } else if (WellKnownParameters.PathToParentFolder.equals(prop)) {
                value = owner.getPath().getParentPath().toStringPartial();
            } else if (WellKnownParameters.PathToTag.equals(prop)) {
                // Builds the tag's own path by appending the owner's name to its parent path;
                // PathToParentFolder above stops at the parent.
                value = owner.getPath().getParentPath().getChildPath(owner.getName()).toStringPartial();
            }
        }
        if (prop instanceof Parameter) {
            // Parameters carry their value wrapped in a ParameterValue.
            return (T) new ParameterValue(DataTypeClass.String, value);
        }

        return (T) value;
    }

    @Override
    protected <T> T getImpl(Property<T> prop, T orElse, boolean orDefault) {
        // System-defined parameters come first, so neither a binding nor a stored value can
        // override them.
        if (isSystemDefined(prop))
            return getSystemDefinedProperty(prop);

        // Properties typed as ParameterValue skip bindings even when one is configured and always
        // read the stored value.
        if (isBindingConfigured(prop) && !ParameterValue.class.equals(prop.getType())) {
            // A configured binding supplies the value, except for properties holding a ParameterValue.

            try {
                // Gives null when the binding has no value yet or its value is null; that null is
                // returned as is, without the stored value or orElse.
                return boundProps.get(prop)
                    .getRaw(prop);
            } catch (ClassCastException cce) {
                // The binding result doesn't fit the property's type; fall back to the stored value.
                logger.debugf("Invalid binding on property '%s'. Lookup resulted in invalid cast exception.",
                    prop.getName()
                );

            }
        }

        Object val = super.getImpl(prop, orElse, orDefault);
        // Only the RuntimeParameter case is unwrapped; other properties get the ParameterValue
        // object itself.
        if (val instanceof ParameterValue && prop instanceof RuntimeParameter) {
            // Runtime parameters are read as the unwrapped value.
            val = ((ParameterValue) val).getValue();
        }

        return (T) val;
    }

    protected boolean isBindingConfigured(Property<?> p) {
        return getBinding(p) != null;
    }

    /**
     * @param p the property to look up
     * @return the active binding for the property, or null if there is none.
     */
    public BoundProperty getBinding(Property<?> p) {
        return (boundProps == null) ? null : boundProps.get(p);
    }

    protected void dispatchBoundPropertyChanges(Collection<Property<?>> props) {
        logger.debugf("[%s] Dispatching bound property changes: %s",
            getId(),
            props
        );

        // Passes straight to the base dispatch, so listeners can't tell binding changes from
        // stored changes.
        dispatchPropertiesChanged(props);
    }

    @Override
    public void startup() {
        logger.debugf("[%s] Starting complex property model...", getId());
        // Every binding is started, and has sent its first change, before the base startup runs.
        initializeBindings();
        super.startup();
    }

    @Override
    public void shutdown() {
        logger.debugf("[%s] Shutting down complex property model...", getId());

        // The base shutdown runs first; bindings are then stopped under the lock. Nulling
        // boundProps makes later reads fall back to stored values.
        super.shutdown();

        synchronized (this) {
            if (boundProps != null) {
                for (Map.Entry<Property<?>, BoundProperty> e : boundProps.entrySet()) {
                    shutdownBinding(e.getKey(), e.getValue());
                }
            }

            boundProps = null;
        }
    }

    protected void initializeBindings() {
        // Only properties that have a BoundValue get a binding; all others stay plain stored
        // values.
        for (Property<?> p : getProperties()) {
            BoundValue bv = getBoundValue(p);
            if (bv != null) {
                startupBinding(p, bv);
            }
        }
    }

    /**
     * Whatever binding exists is removed and stopped before the current BoundValue is checked, so
     * a property whose binding was cleared ends up with no entry.
     */
    protected void manageProperty(Property<?> p) {
        synchronized (this) {
            BoundProperty existing = boundProps == null ? null : boundProps.remove(p);
            shutdownBinding(p, existing);

            BoundValue bv = getBoundValue(p);
            if (bv != null) {
                startupBinding(p, bv);
            }
        }

    }

    @Override
    protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
        // Each changed property is re-bound one by one, each under the model's lock.
        for (Property<?> p : changedProperties) {
            manageProperty(p);
        }

        // notify system-parameter subscribers in case the tag path has changed
        localParameters.notifySystem(changedProperties);
    }

    protected void startupBinding(Property<?> p, BoundValue boundVal) {

        logger.tracef("[%s] Starting bound value for property '%s', value = %s",
            getId(),
            p,
            boundVal
        );

        synchronized (this) {

            if (boundProps == null) {
                boundProps = new HashMap<>();
            }

            BoundProperty existing = boundProps.get(p);
            if (existing != null) {
                logger.debugf("[%s] Bound prop '%s' already exists", getId(), p);
                // The old entry is stopped here but not removed; the put below overwrites it.
                shutdownBinding(p, existing);
            }

            final BoundProperty bp = new BoundProperty(p);
            // A parse failure leaves expr null and lastVal set to the error value. Evaluate then
            // compares lastVal with itself and returns false.
            bp.startup(boundVal);
            bp.evaluate();
            // The property is stored only after its first evaluation, so getBinding never returns
            // an unevaluated binding from this path.
            boundProps.put(p, bp);

            // Null when the expression referenced no parameters; such bindings get no
            // reverse-index entries.
            if (bp.getDependencies() != null) {
                if (boundDependencies == null) {
                    boundDependencies = new HashMap<>();
                }

                for (Property<?> dep : bp.getDependencies()) {
                    // A parameter used twice in one expression is listed twice, so the property is
                    // added twice here and removed twice in shutdownBinding.
                    boundDependencies.computeIfAbsent(dep, k -> new ArrayList<>())
                        .add(bp);
                }
            }

            // Sent even when the first value is null or an error, so listeners always hear of a
            // new binding.
            dispatchBoundPropertyChanges(Collections.singleton(p));
        }
    }

    protected void shutdownBinding(Property<?> p, BoundProperty boundProp) {
        // Null is accepted so callers can pass the result of a map lookup directly.
        if (boundProp == null) {
            return;
        }
        logger.tracef("[%s] Stopping bound value for property '%s', boundProp = %s",
            getId(),
            p,
            boundProp
        );
        boundProp.shutdown();

        // Walks the same dependencies array used at startup, so each add above has a matching
        // remove.
        if (boundProp.getDependencies() != null) {
            for (Property<?> dep : boundProp.getDependencies()) {
                List<BoundProperty> depList = boundDependencies.get(dep);
                depList.remove(boundProp);
                if (depList.isEmpty()) {
                    boundDependencies.remove(dep);
                }
            }
        }
    }

    /**
     * Evaluates the expression bound to a single property and tracks the parameters it depends on.
     */
    protected class BoundProperty implements InteractionListener {

        /**
         * Null after a parse failure or after shutdown; execute then returns lastVal.
         */
        private Expression expr;
        private QualifiedValue lastVal;
        private Property<?> thisProp;
        /**
         * Filled from the parse context during startup; null when nothing was referenced.
         */
        private RuntimeParameter[] dependencies;


        public BoundProperty(Property<?> property) {
            thisProp = property;
        }

        public void startup(BoundValue binding) {
            PropModelParseContext context = new PropModelParseContext(thisProp);

            try {
                // The context records each parameter reference while the parser builds the
                // expression tree.
                expr = PARSER.parse(binding.getBinding(), context);

                this.dependencies = context.getDependencies();

                // Registers this object as the listener, so expression updates arrive in
                // childInteractionUpdated.
                expr.connect(null, this);
                expr.startup();
            } catch (Exception e) {
                logger.debug(String.format("Error parsing bound property '%s'", thisProp), e);
                lastVal = QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
                expr = null;
            }
        }

        public void shutdown() {
            if (expr != null) {
                expr.disconnect();
                expr.shutdown();
                // Clearing expr makes a second shutdown a no-op.
                expr = null;
            }
        }

        public Property<?> getProperty() {
            return thisProp;
        }

        public Property<?>[] getDependencies() {
            return dependencies;
        }

        /**
         * @param property the property whose type the last value is coerced to
         * @param <T>
         * @return the last evaluated value coerced to the property's type, or null if there is none
         */
        public <T> T getRaw(Property<T> property) {
            if (lastVal == null || lastVal.getValue() == null)
                return null;

            // Coerce to the property's type using a fixed locale.
            return (T) TypeUtilities.coerceForLocale(lastVal.getValue(),
                property.getType(),
                Locale.ENGLISH
            );
        }

        protected QualifiedValue execute() throws Exception {
            // With no expression the cached value comes back, so evaluate sees no change.
            return (expr == null) ? lastVal : expr.execute();
        }

        /**
         * @return true if the value is different.
         */
        public boolean evaluate() {
            try {
                QualifiedValue newVal = execute();
                // Equal values give false without touching lastVal, which stops repeat dispatches.
                if (TypeUtilities.equals(lastVal, newVal)) {
                    return false;
                }
                logger.tracef("[%s] Bound property '%s' value change-> '%s'",
                    getId(),
                    thisProp,
                    newVal
                );
                lastVal = newVal;
                return true;
            } catch (Exception e) {
                logger.debug(String.format("Error evaluating bound expression for '%s'", thisProp), e);
                return false;
            }
        }

        @Override
        public void childInteractionUpdated() {
            // Only a real value change is dispatched, and only for this binding's own property.
            if (evaluate()) {
                dispatchBoundPropertyChanges(Collections.singleton(thisProp));
            }
        }


        /**
         * Parse context that records every {@link RuntimeParameter} referenced by an expression as a dependency of
         * the bound property.
         */
        private class BoundPropParseContext implements ExpressionParseContext {

            /**
             * Kept in parse order with duplicates; every call to createBoundExpression adds one
             * entry.
             */
            final List<RuntimeParameter> references = new ArrayList<>();
            final Property<?> targetProp;

            private BoundPropParseContext(Property<?> targetProp) {
                this.targetProp = targetProp;
            }

            public RuntimeParameter[] getDependencies() {
                // Gives null rather than an empty array; both startupBinding and shutdownBinding
                // check for null.
                return references.isEmpty() ? null : references.toArray(new RuntimeParameter[0]);
            }

            /**
             * Adds the referenced {@link RuntimeParameter} to this context's dependency list. Use the
             * {@link #getDependencies()} method to get the list.
             *
             * @param path
             * @return an expression that will resolve the state of the parameter path
             */
            @Override
            public Expression createBoundExpression(String path) {
                // Each call records a reference, including a parameter that appears more than
                // once.
                RuntimeParameter p = RuntimeParameter.get(path);
                references.add(p);

                ObservablePropertySource bindSource;
                // system-defined parameters resolve through this model's local source
                if (isSystemDefined(p)) {
                    bindSource = localParameters;
                } else {
                    // a reference to the target property itself is resolved with forced parent parameters
                    boolean circularBinding = p.getName()
                        .equalsIgnoreCase(targetProp.getName());
                    bindSource = getParametersForBinding(circularBinding);
                }

                // The expression reads the parameter from whichever source was chosen, not from
                // the model directly.
                return new BoundPropertyExpression(bindSource, p);
            }

            @Override
            public FunctionFactory getFunctionFactory() {
                return null;
            }
        }

        /**
         * Splits an optional trailing format off each reference, parses arithmetic inside it, and
         * sends the plain paths to the inner context so they are recorded as dependencies.
         */
        protected class PropModelParseContext implements ExpressionParseContext {

            private final BoundPropParseContext context;

            public PropModelParseContext(Property<?> targetProperty) {
                this.context = new BoundPropParseContext(targetProperty);
            }

            @Override
            public Expression createBoundExpression(String path) {
                String format = "";
                String inside = path;

                // Splits at the last '|'. "speed|#0.00" gives path "speed" and format "#0.00", and
                // "a|b|c" gives path "a|b". A '|' at index 0 or at the end leaves the text whole.
                int opPos = inside.lastIndexOf('|');
                if (opPos > 0 && opPos < (inside.length() - 1)) {
                    format = inside.substring(opPos + 1);
                    inside = inside.substring(0, opPos);
                }
                final String pathToUse = inside;

                // a format forces numeric string affinity, otherwise integer
                boolean hasFormat = !StringUtils.isBlank(format);

                Expression o;
                // Inner paths of an arithmetic expression go through the same context, so they are
                // also counted as dependencies.
                if (SimpleExpressionParser.containsMathematicalExpression(pathToUse)) {
                    // a math expression with operators, literals and paths to resolve
                    SimpleExpressionParser parser =
                        new SimpleExpressionParser((hasFormat)
                            ? ArithmeticExpression.StringTypeAffinity.FORCE_NUMERIC
                            : ArithmeticExpression.StringTypeAffinity.FORCE_INTEGER);
                    o = parser.parse(pathToUse, context);
                } else {
                    o = context.createBoundExpression(pathToUse);
                }

                if (!StringUtils.isBlank(format)) {
                    // The formatted wrapper is added last, so it applies to the result of the
                    // arithmetic, not to each operand.
                    o = new FormattedExpression(o, format);
                }

                return o;
            }

            public RuntimeParameter[] getDependencies() {
                return context.getDependencies();
            }

            @Override
            public FunctionFactory getFunctionFactory() {
                // Lets bound expressions call the standard shared function set.
                return DefaultFunctionFactory.getSharedInstance();
            }

        }
    }

    protected class LocalParameterObservablePropertySource implements ObservablePropertySource {

        /**
         * Holds only subscriptions to system-defined parameters and ALL_PROP; notifySystem sends
         * its updates.
         */
        private final ObservablePropertyChangeSupport systemParamSource = new ObservablePropertyChangeSupport();

        @Nullable
        private ObservablePropertySource parentParameters;

        LocalParameterObservablePropertySource() {
        }

        void setParentSource(@Nullable ObservablePropertySource parentParameters) {
            this.parentParameters = parentParameters;
        }

        @Override
        public void subscribe(Property<?> prop, PropertyInteractionListener listener) {
            // ALL_PROP goes to both targets. A system parameter goes only to the local support,
            // and any other parameter only to the parent. With no parent, only the local support
            // receives anything.
            boolean sysDefined = isSystemDefined(prop);
            boolean allProps = ALL_PROP.equals(prop);

            if (allProps || sysDefined) {
                systemParamSource.subscribe(prop, listener);
            }

            if (parentParameters != null && (allProps || !sysDefined)) {
                parentParameters.subscribe(prop, listener);
            }
        }

        @Override
        public void unsubscribe(Property<?> prop, PropertyInteractionListener listener) {
            boolean sysDefined = isSystemDefined(prop);
            boolean allProps = ALL_PROP.equals(prop);

            if (allProps || isSystemDefined(prop)) {
                systemParamSource.unsubscribe(prop, listener);
            }

            if (parentParameters != null && (allProps || !sysDefined)) {
                parentParameters.unsubscribe(prop, listener);
            }
        }

        @Override
        public Collection<Property<?>> getProperties() {
            // System-defined parameters are never listed, and with no parent the list is empty.
            return parentParameters == null ? Collections.emptySet() : parentParameters.getProperties();
        }

        @Nullable
        @Override
        public <T> T get(Property<T> prop) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            } else {
                return parentParameters == null ? null : parentParameters.get(prop);
            }
        }

        @Override
        public boolean contains(Property<?> prop) {
            return isSystemDefined(prop) || parentContains(prop);
        }

        private boolean parentContains(Property<?> prop) {
            return parentParameters != null && parentParameters.contains(prop);
        }

        public boolean containsUserDefined(Property<?> prop) {
            // Recurses only when the parent is an ExecutableTagPropertyModel; any other parent
            // gives false.
            return (parentParameters instanceof ExecutableTagPropertyModel) && (
                (ExecutableTagPropertyModel) parentParameters).containsUserDefined(prop);

        }

        @Nullable
        @Override
        public <T> T getOrDefault(Property<T> prop) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            } else {
                // With no parent, non-system parameters fall back to the property's own default.
                return parentParameters == null ? prop.getDefaultValue() : parentParameters.getOrDefault(prop);
            }
        }

        @Nullable
        @Override
        public <T> T getOrElse(Property<T> prop, T value) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            } else {
                return parentParameters == null ? value : parentParameters.getOrElse(prop, value);
            }
        }

        public void notifySystem(Collection<Property<?>> properties) {
            // A null collection is ignored, and properties other than Path send nothing.
            if (properties != null) {
                properties.forEach(p -> {
                    // a path change affects every system-defined parameter
                    if (WellKnownTagProps.Path.equals(p)) {
                        // Only subscribers held by the local support hear this; parent subscribers
                        // are not notified.
                        WellKnownParameters.SET.stream().map(Parameter::get).forEach(systemParamSource::notify);
                    }
                });
            }
        }
    }
}
