/*
 * Resolves tag properties whose values come from bound expressions over parameters, and serves
 * built-in parameters computed from the owner's place in the tag tree. On startup, each property
 * with a bound value gets a BoundProperty whose parsed expression records the parameters it
 * references; boundDependencies indexes those references. When a referenced parameter changes, the
 * expression calls back, the value is re-evaluated and cached, and a change is dispatched only if
 * the value differs. localParameters layers the built-in parameters over the parent source given
 * to setParameters, and user-defined parameters of the same name take precedence. Changes to
 * boundProps happen inside synchronized(this) blocks.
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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * This property model automatically maintains bound properties once the model has been started up.
 */
public class ExecutableTagPropertyModel extends TagPropertyModel {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.nodes.boundprops");

    private static final Parser PARSER;

    static {
        // One parser is shared by every model; BoundProperty.startup passes it a fresh context for
        // each binding, so per-binding state lives in that context.
        StringParser stringParser = StringParser.newStandardParser_NonLocalized();
        stringParser.setEscapeStrategy(StringParser.EscapeStrategy.INNER_REFERENCES);
        stringParser.preventToStringSingleExpression(true);
        PARSER = stringParser;
    }

    /** Map of referenced parameter to the bound properties whose expressions depend on it. */
    Map<Property<?>, List<BoundProperty>> boundDependencies;
    /**
     * Maps each property to its running binding; it stays null until the first startupBinding and
     * is set back to null by shutdown, so readers check for null.
     */
    private Map<Property<?>, BoundProperty> boundProps;
    /**
     * May be null, in which case getId returns null and every system-defined value resolves to
     * null.
     */
    private TagNode owner;

    protected ExecutableTagPropertyModel.LocalParameterObservablePropertySource localParameters = new ExecutableTagPropertyModel.LocalParameterObservablePropertySource();

    public ExecutableTagPropertyModel(TagNode owner) {
        this.owner = owner;
    }

    @Override
    public ObservablePropertySource getParameters() {
        return localParameters;
    }

    @Override
    public void setParameters(ObservablePropertySource bindingSource) {
        // The local source is kept and only its parent is replaced, so system-defined parameters
        // stay layered over whatever source is bound.
        localParameters.setParentSource(bindingSource);
    }

    /**
     * Subclasses may return another source; circularReference is true when the referenced
     * parameter shares the target property's name, ignoring case.
     */
    protected ObservablePropertySource getParametersForBinding(boolean circularReference) {
        return localParameters;
    }

    public NodeId getId() {
        return owner == null ? null : owner.getId();
    }

    protected boolean isSystemDefined(Property<?> p) {
        // A user-defined parameter wins over a built-in one, so a TagName parameter defined in
        // this model or a parent model is no longer treated as system-defined.
        return WellKnownParameters.SET.contains(p) && !containsUserDefined(p);
    }

    protected boolean containsUserDefined(Property<?> p) {
        return super.contains(p) || localParameters.containsUserDefined(p);
    }

    @Override
    public boolean contains(Property<?> p) {
        return isSystemDefined(p) || super.contains(p);
    }

    /**
     * Each branch derives a string from the owner's position; unmatched properties give null. A
     * Parameter gets the string wrapped in a String-typed ParameterValue, and anything else gets
     * the bare string through an unchecked cast.
     */
    protected <T> T getSystemDefinedProperty(Property<T> p) {
        String value = null;
        if (owner != null) {
            if (WellKnownParameters.TagName.equals(p)) {
                value = owner.getName();
            } else if (WellKnownParameters.InstanceName.equals(p)) {
                TagNode n = NodeUtil.findClosestUdtNode(owner);
                value = n == null ? null : n.getName();
            } else if (WellKnownParameters.PathToParentFolder.equals(p)) {
                value = owner.getPath().getParentPath().toStringPartial();
            } else if (WellKnownParameters.PathToTag.equals(p)) {
                // The tag path is rebuilt as the parent path plus the owner's name.
                value = owner.getPath().getParentPath().getChildPath(owner.getName()).toStringPartial();
            } else if (WellKnownParameters.ParentInstanceName.equals(p)) {
                TagNode closestUdt = NodeUtil.findClosestUdtNode(owner);
                // When the owner is itself the closest UDT node, the parent instance is looked up
                // from the owner's owner, and it is empty if none is found.
                if (closestUdt == owner) {
                    TagNode parentInstance = NodeUtil.findClosestUdtNode(closestUdt.getOwner());
                    value = parentInstance == null ? "" : parentInstance.getName();
                } else {
                    value = closestUdt != null ? closestUdt.getName() : "";
                }
            } else if (WellKnownParameters.RootInstanceName.equals(p)) {
                AbstractTopLevelUdtTag root = NodeUtil.findClosestTopLevelUdt(owner);
                // The value is empty both when no top-level UDT is found and when the owner is
                // that root.
                value = root != null && root != owner ? root.getName() : "";
            }
        }

        if (p instanceof Parameter) {
            return (T) new ParameterValue(DataTypeClass.String, value);
        }
        return (T) value;
    }

    @Override
    protected <T> T getImpl(Property<T> p, T orElse, boolean useDefault) {
        // The lookup order is system-defined value first, then a running binding (not used for
        // ParameterValue-typed properties), then the stored or default value.
        if (isSystemDefined(p)) {
            return getSystemDefinedProperty(p);
        } else if (isBindingConfigured(p) && !ParameterValue.class.equals(p.getType())) {
            try {
                return boundProps.get(p).getRaw(p);
            } catch (ClassCastException cce) {
                // A failed binding lookup is only logged, and resolution falls through to the
                // stored value.
                logger.debugf("Invalid binding on property '%s'. Lookup resulted in invalid cast exception.", p.getName());
            }
        }
        Object val = super.getImpl(p, orElse, useDefault);
        // RuntimeParameter lookups get the plain value unwrapped from a ParameterValue.
        if (val instanceof ParameterValue && p instanceof RuntimeParameter) {
            val = ((ParameterValue) val).getValue();
        }

        return (T) val;
    }

    protected boolean isBindingConfigured(Property<?> p) {
        // A RuntimeParameter counts as bound even when the base model doesn't mark it so, but a
        // running BoundProperty must exist either way.
        return (super.isBound(p) || p instanceof RuntimeParameter)  && getBinding(p) != null;
    }

    public BoundProperty getBinding(Property<?> property) {
        return boundProps == null ? null : boundProps.get(property);
    }

    protected void dispatchBoundPropertyChanges(Collection<Property<?>> properties) {
        logger.debugf("[%s] Dispatching bound property changes: %s", getId(), properties);
        dispatchPropertiesChanged(properties);
    }

    @Override
    public void startup() {
        logger.debugf("[%s] Starting complex property model...", getId());
        initializeBindings();
        // Bindings are started and evaluated before base startup runs.
        super.startup();
    }

    @Override
    public void shutdown() {
        logger.debugf("[%s] Shutting down complex property model...", getId());
        // Base shutdown runs first; then each binding is stopped under the lock, which also
        // removes its dependency entries, and the map is dropped.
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
        // Only properties that have a bound value get a BoundProperty.
        for (Property<?> p : getProperties()) {
            BoundValue bv = getBoundValue(p);
            if (bv != null) {
                startupBinding(p, bv);
            }
        }
    }

    protected void manageProperty(Property<?> property) {
        synchronized (this) {
            // The old binding is removed before shutdown so its dependency entries go too. It is
            // restarted only if the property still has a bound value, so a removed binding leaves
            // no entry.
            BoundProperty existing = boundProps == null ? null : boundProps.remove(property);
            shutdownBinding(property, existing);

            BoundValue bv = getBoundValue(property);
            if (bv != null) {
                startupBinding(property, bv);
            }
        }
    }

    @Override
    protected void handlePropertyChangesInternal(Collection<Property<?>> changedProperties) {
        for (Property<?> p : changedProperties) {
            manageProperty(p);
        }
        // Bindings are rebuilt before system parameter listeners are told; notifySystem only acts
        // on a Path change.
        this.localParameters.notifySystem(changedProperties);
    }

    /**
     * Starts up a bound property for the given BoundValue and adds it to the initialized bindings for this property
     * model. Also establishes the property dependencies for this bound property.
     *
     * @param p          the property
     * @param boundValue the bound value
     */
    protected void startupBinding(Property<?> p, BoundValue boundValue) {
        logger.tracef("[%s] Starting bound value for property '%s', value = %s", getId(), p, boundValue);
        synchronized (this) {
            if (boundProps == null) {
                boundProps = new HashMap<>();
            }
            BoundProperty existing = boundProps.get(p);
            // An existing binding is shut down first, and put below then overwrites its entry.
            if (existing != null) {
                logger.debugf("[%s] Bound prop '%s' already exists", getId(), p);
                shutdownBinding(p, existing);
            }
            BoundProperty bp = new BoundProperty(p);
            bp.startup(boundValue);
            // Evaluating before registering means lastVal already holds the initial value when
            // readers and listeners see the binding.
            bp.evaluate();
            boundProps.put(p, bp);
            if (bp.getDependencies() != null) {
                if (boundDependencies == null) {
                    boundDependencies = new HashMap<>();
                }

                // Each reference adds one entry, so an expression that uses {A} twice puts this
                // binding in A's list twice, and shutdownBinding removes it twice.
                for (Property<?> dep : bp.getDependencies()) {
                    boundDependencies.computeIfAbsent(dep, k -> new ArrayList<>()).add(bp);
                }

            }
            // A change is dispatched on every startup, even if the value matches the previous
            // binding's value.
            dispatchBoundPropertyChanges(Collections.singleton(p));
        }
    }

    /**
     * Shuts down a bound property and removes the property dependencies for this bound property. Allows bound
     * property expressions to remove listeners from their dependencies
     *
     * @param property  the property
     * @param boundProp the bound property
     */
    protected void shutdownBinding(Property<?> property, BoundProperty boundProp) {
        // Null is accepted so callers can pass a map lookup straight in.
        if (boundProp == null) {
            return;
        }
        logger.tracef("[%s] Stopping bound value for property '%s', boundProp = %s", getId(), property, boundProp);

        boundProp.shutdown();

        if (boundProp.getDependencies() != null) {
            for (Property<?> dep : boundProp.getDependencies()) {
                // This relies on startupBinding having added an entry for each of these same
                // dependencies.
                List<BoundProperty> depList = boundDependencies.get(dep);
                depList.remove(boundProp);
                if (depList.isEmpty()) {
                    boundDependencies.remove(dep);
                }
            }
        }
    }

    /**
     * One running binding: it holds the parsed expression, the last evaluated value and the
     * referenced parameters, and it listens for updates from its expression.
     */
    protected class BoundProperty implements InteractionListener {
        private Expression expr;
        private QualifiedValue lastVal;
        private Property<?> thisProp;
        private RuntimeParameter[] dependencies;

        public BoundProperty(Property<?> property) {
            this.thisProp = property;
        }

        public void startup(BoundValue binding) {
            PropModelParseContext context = new PropModelParseContext(thisProp);
            try {
                expr = ExecutableTagPropertyModel.PARSER.parse(binding.getBinding(), context);
                dependencies = context.getDependencies();
                // This binding is registered as the listener, so dependency changes reach
                // childInteractionUpdated.
                expr.connect(null, this);
                expr.startup();
            } catch (Exception e) {
                logger.debug(String.format("Error parsing bound property '%s'", thisProp), e);
                // After a parse failure the expression is null and lastVal holds an error value,
                // so execute keeps returning it and evaluate reports no change.
                lastVal = QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
                expr = null;
            }
        }

        public void shutdown() {
            if (expr != null) {
                expr.disconnect();
                expr.shutdown();
                expr = null;
            }
        }

        public Property<?> getProperty() {
            return thisProp;
        }

        public Property<?>[] getDependencies() {
            return dependencies;
        }

        public <T> T getRaw(Property<T> property) {
            // Gives null when nothing has been evaluated or the value is null; otherwise the value
            // is coerced to the property's type using the English locale.
            return lastVal == null || lastVal.getValue() == null ? null : (T) TypeUtilities.coerceForLocale(lastVal.getValue(), property.getType(), Locale.ENGLISH);
        }

        protected QualifiedValue execute() throws Exception {
            return expr == null ? lastVal : expr.execute();
        }

        public boolean evaluate() {
            try {
                QualifiedValue newVal = execute();
                // Values equal by TypeUtilities.equals report no change, so no dispatch follows.
                if (TypeUtilities.equals(lastVal, newVal)) {
                    return false;
                }
                logger.tracef("[%s] Bound property '%s' value change-> '%s'", getId(), thisProp, newVal);
                lastVal = newVal;
                return true;
            } catch (Exception e) {
                logger.debug(String.format("Error evaluating bound expression for '%s'", thisProp), e);
                return false;
            }
        }

        @Override
        public void childInteractionUpdated() {
            // The expression calls this when a dependency changes, and a change is dispatched only
            // if the value moved.
            if (evaluate()) {
                dispatchBoundPropertyChanges(Collections.singleton(thisProp));
            }
        }

        /**
         * Turns each bound path into a parameter expression and records every referenced parameter
         * in order, repeats included.
         */
        private class BoundPropParseContext implements ExpressionParseContext {
            final List<RuntimeParameter> references = new ArrayList<>();
            final Property<?> targetProp;

            private BoundPropParseContext(Property<?> targetProp) {
                this.targetProp = targetProp;
            }

            public RuntimeParameter[] getDependencies() {
                // It returns null instead of an empty array when nothing was referenced, and the
                // callers check for null.
                return references.isEmpty() ? null : references.toArray(new RuntimeParameter[0]);
            }

            public Expression createBoundExpression(String path) {
                RuntimeParameter p = RuntimeParameter.get(path);
                references.add(p);
                ObservablePropertySource bindSource;
                // Built-in parameters always bind to the local source. Others go through
                // getParametersForBinding, flagged as circular when, for example, property "Speed"
                // references "{speed}".
                if (isSystemDefined(p)) {
                    bindSource = localParameters;
                } else {
                    boolean circularBinding = p.getName().equalsIgnoreCase(targetProp.getName());
                    bindSource = getParametersForBinding(circularBinding);
                }
                return new BoundPropertyExpression(bindSource, p);
            }

            public FunctionFactory getFunctionFactory() {
                // No functions are offered here; PropModelParseContext supplies the shared default
                // factory.
                return null;
            }
        }

        /**
         * Wraps BoundPropParseContext and adds handling for a "|format" suffix and for arithmetic
         * inside a bound reference.
         */
        protected class PropModelParseContext implements ExpressionParseContext {
            private final ExecutableTagPropertyModel.BoundProperty.BoundPropParseContext context;

            public PropModelParseContext(Property<?> targetProperty) {
                this.context = new ExecutableTagPropertyModel.BoundProperty.BoundPropParseContext(targetProperty);
            }

            @Override
            public Expression createBoundExpression(String binding) {
                String format = "";
                String inside = binding;
                // The binding is split at the last '|' only when that bar is neither first nor
                // last. So "Motor|0.00" gives path "Motor" and format "0.00", while "Motor|" and
                // "|x" stay whole with no format.
                int opPos = inside.lastIndexOf('|');
                if (opPos > 0 && opPos < (inside.length() - 1)) {
                    format = inside.substring(opPos + 1);
                    inside = inside.substring(0, opPos);
                }

                String pathToUse = inside;
                Object o;

                boolean hasFormat = !StringUtils.isBlank(format);
                // Arithmetic in the path is parsed with the wrapped context, so every bound name
                // inside it still becomes a dependency. Numbers are forced to numeric when a
                // format is present and to integer otherwise.
                if (SimpleExpressionParser.containsMathematicalExpression(pathToUse)) {
                    SimpleExpressionParser
                            parser =
                            new SimpleExpressionParser(
                                    hasFormat ?
                                            ArithmeticExpression.StringTypeAffinity.FORCE_NUMERIC :
                                            ArithmeticExpression.StringTypeAffinity.FORCE_INTEGER);
                    o = parser.parse(pathToUse, context);
                } else {
                    o = context.createBoundExpression(pathToUse);
                }

                // A format wraps whatever expression was built, either arithmetic or a plain
                // reference.
                if (!StringUtils.isBlank(format)) {
                    o = new FormattedExpression((Expression) o, format);
                }
                return (Expression) o;
            }

            public RuntimeParameter[] getDependencies() {
                return context.getDependencies();
            }

            @Override
            public FunctionFactory getFunctionFactory() {
                return DefaultFunctionFactory.getSharedInstance();
            }
        }
    }

    /**
     * Serves system-defined parameters from the enclosing model and everything else from the
     * parent source, splitting subscriptions the same way.
     */
    protected class LocalParameterObservablePropertySource implements ObservablePropertySource {

        /**
         * Holds subscribers to system-defined parameters, which notifySystem alerts when the tag
         * path changes.
         */
        private final ObservablePropertyChangeSupport systemParamSource = new ObservablePropertyChangeSupport();
        private @Nullable ObservablePropertySource parentParameters;

        LocalParameterObservablePropertySource() {
        }

        void setParentSource(@Nullable ObservablePropertySource parent) {
            this.parentParameters = parent;
        }

        @Override
        public void subscribe(Property<?> prop, ObservablePropertySource.PropertyInteractionListener listener) {
            boolean sysDefined = isSystemDefined(prop);
            boolean allProps = ALL_PROP.equals(prop);
            // A subscription to ALL_PROP goes to both sources; a system-defined property
            // subscribes only locally, and other properties only to the parent, when one is set.
            if (allProps || sysDefined) {
                this.systemParamSource.subscribe(prop, listener);
            }

            if (parentParameters != null && (allProps || !sysDefined)) {
                this.parentParameters.subscribe(prop, listener);
            }
        }

        @Override
        public void unsubscribe(Property<?> prop, ObservablePropertySource.PropertyInteractionListener listener) {
            boolean sysDefined = isSystemDefined(prop);
            boolean allProps = ALL_PROP.equals(prop);
            if (allProps || isSystemDefined(prop)) {
                this.systemParamSource.unsubscribe(prop, listener);
            }

            if (parentParameters != null && (allProps || !sysDefined)) {
                this.parentParameters.unsubscribe(prop, listener);
            }
        }

        @Override
        public Collection<Property<?>> getProperties() {
            // Only parent properties are listed, not built-in ones, and the list is empty when
            // there is no parent.
            return parentParameters == null ? Collections.emptySet() : parentParameters.getProperties();
        }

        @Override
        public <T> @Nullable T get(Property<T> prop) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            }

            return parentParameters == null ? null : parentParameters.get(prop);
        }

        @Override
        public boolean contains(Property<?> prop) {
            return isSystemDefined(prop) || parentContains(prop);
        }

        private boolean parentContains(Property<?> prop) {
            return parentParameters != null && parentParameters.contains(prop);
        }

        // used by outer class to let user-defined parameters take precedence over system-defined ones
        public boolean containsUserDefined(Property<?> prop) {
            // This is true only when the parent is itself an ExecutableTagPropertyModel, and the
            // check then continues up that model's own chain.
            return parentParameters instanceof ExecutableTagPropertyModel && ((ExecutableTagPropertyModel)parentParameters).containsUserDefined(prop);
        }

        @Override
        public <T> @Nullable T getOrDefault(Property<T> prop) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            }
            // With no parent, the property's own default value is returned.
            return parentParameters == null ? prop.getDefaultValue() : parentParameters.getOrDefault(prop);
        }

        @Override
        public <T> @Nullable T getOrElse(Property<T> prop, T alt) {
            if (isSystemDefined(prop)) {
                return getSystemDefinedProperty(prop);
            }
            return parentParameters == null ? alt : parentParameters.getOrElse(prop, alt);
        }

        public void notifySystem(Collection<Property<?>> properties) {

            if (properties != null) {
                properties.forEach(p -> {
                    if (WellKnownTagProps.Path.equals(p)) {
                        // A Path change notifies every well-known parameter because names and
                        // paths derive from the tree position; this runs once for each Path entry
                        // in the collection.
                        WellKnownParameters.SET.stream().map(Parameter::get).forEach(systemParamSource::notify);
                    }
                });
            }
        }
    }
}
