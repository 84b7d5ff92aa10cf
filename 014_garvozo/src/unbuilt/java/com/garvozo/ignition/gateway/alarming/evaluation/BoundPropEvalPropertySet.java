package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyTypeException;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.functions.ExpressionUpdateListener;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * A read-only property set whose values come from bound expressions. Setting or removing a
 * property throws, and merge does nothing.
 */
public class BoundPropEvalPropertySet implements QualifiedValuePropertySource, PropertySet {
    /**
     * Derived from NOT_FOUND, so it stands for a missing property without returning the shared
     * constant itself.
     */
    private static final QualifiedValue NOT_FOUND = QualifiedValue.NOT_FOUND.derive();
    Map<Property<?>, BoundValue<?>> values;
    boolean errorFlag = false;

    public BoundPropEvalPropertySet() {
        this.values = new HashMap<>();
    }

    public BoundPropEvalPropertySet(Map<Property<?>, Expression> values) {
        this();

        for (Map.Entry<Property<?>, Expression> e : values.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    public void add(Property<?> prop, Expression value) {
        values.put(prop, new BoundValue(value));
    }

    /**
     * Evaluate all expressions now, caching the results.
     */
    protected void evalAll() {
        for (BoundValue<?> p : values.values()) {
            p.evaluate();
        }
    }

    /**
     * Detailed stack traces appear only at debug level; otherwise the message is logged at most
     * once a minute to keep repeated failures from flooding the log.
     */
    protected void warn(Exception e) {
        this.errorFlag = true;
        LoggerEx logger = AlarmLoggers.AlarmExecBoundProperties;

        if (logger.isDebugEnabled()) {
            logger.warn(e.getMessage(), e);
        } else {
            LogUtil.logOncePerMinute(logger, Level.WARN, e.toString());
        }
    }

    /**
     * Clears the evaluation error flag, indicating that no errors have occurred in evaluation of the
     * internal expressions.
     */
    public void clearEvalErrorFlag() {
        this.errorFlag = false;
    }

    /**
     * Checks the state of the evaluation error flag, and returns true if any of the expressions contained within have
     * experienced an exception during execution.
     *
     * @return true if an evaluation error has occurred since the flag was last cleared
     */
    public boolean getEvalErrorFlag() {
        return errorFlag;
    }

    /**
     * Connects and starts up all of the expressions which are bound to each property.
     * Note that this will not evaluate the properties - use {@link #evalAll()} first
     * if you wish to evaluate these values.
     *
     * @param context
     * @param listener, the expression update listener to report changes to
     * @param monitoredProperties, an optional set specifying which property changes the provided listener should be notified of
     */
    public void startup(CommonContext context, InteractionListener listener,
                        Set<Property<?>> monitoredProperties) throws Exception {
        // A listener that is not an ExpressionUpdateListener gets no delegate, so expressions for
        // properties outside monitoredProperties are connected with null.
        InteractionListener delegate = null;

        if (listener instanceof ExpressionUpdateListener) {
            delegate = new ExpressionUpdateListenerNoOpDelegate((ExpressionUpdateListener) listener);
        }

        for (Map.Entry<Property<?>, BoundValue<?>> bp : values.entrySet()) {
            // A null monitoredProperties means every property reports changes to the listener
            // itself.
            bp.getValue().expression.connect(context, ((monitoredProperties == null) ||
                                                       monitoredProperties.contains(bp.getKey())) ?
                                                      listener : delegate);
            bp.getValue().expression.startup();
        }
    }

    public void shutdown() {
        for (BoundValue<?> bp : values.values()) {
            // Each expression is shut down inside its own try, so one failure does not stop the
            // rest, and errors are dropped.
            try {
                if (bp.expression != null) {
                    bp.expression.shutdown();
                    bp.expression.disconnect();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return getValues().iterator();
    }

    /**
     * This gets the last evaluated value for a given property. It will not
     * evaluate any new expressions.
     */
    public <T> T getCached(Property<T> prop) {
        return get(prop, false);
    }

    /**
     * Evaluates any bound expressions, and returns the results.
     */
    @Override
    public <T> T get(Property<T> prop) {
        return get(prop, true);
    }

    /**
     * Get the value of a property, evaluating if allowExec is true.
     * If allowExec is false, this will return the last evaluated value.
     * This method will return null if any property-type coercion exceptions occur.
     */
    protected <T> T get(Property<T> prop, boolean allowExec) {
        // An unknown property returns null; a failed coercion also returns null and sets the error
        // flag.
        BoundValue<T> p = (BoundValue<T>) values.get(prop);
        try {
            return p == null ? null : (T) PropertyUtils.coerce(prop, allowExec ? p.evalAndGet() : p.getValue());
        } catch (Exception e) {
            warn(e);
        }

        return null;
    }

    @Override
    public <T> T getOrDefault(Property<T> prop) {
        BoundValue<T> p = (BoundValue<T>) values.get(prop);

        try {
            return p == null ? prop.getDefaultValue() : (T) PropertyUtils.coerce(prop, p.evalAndGet());
        } catch (Exception e) {
            warn(e);
        }

        return prop.getDefaultValue();
    }

    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        BoundValue<T> p = (BoundValue<T>) values.get(property);

        try {
            return p == null ? value : (T) PropertyUtils.coerce(property, p.evalAndGet());
        } catch (Exception e) {
            warn(e);
        }

        return value;
    }

    @Override
    public <T> QualifiedValue getQualifiedValue(Property<T> prop) {
        BoundValue<?> p = values.get(prop);
        return p == null ? NOT_FOUND : p.getQualifiedValue();
    }

    @Override
    public <T> void set(Property<T> prop, T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(PropertyValue propValue) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(Property<?> prop) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(Property<?> prop) {
        return values.containsKey(prop);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    /**
     * Get the values of the contained properties, evaluating the expression as necessary.
     */
    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<>();

        // Properties whose value cannot be coerced are left out of the list rather than failing
        // the whole call.
        for (Map.Entry<Property<?>, BoundValue<?>> e : values.entrySet()) {
            try {
                ret.add(new PropertyValue(e.getKey(), PropertyUtils.coerce(e.getKey(), e.getValue().evalAndGet())));
            } catch (PropertyTypeException pte) {
                warn(pte);
            }
        }

        return ret;
    }

    public boolean isExtended(Property<?> prop) {
        return false;
    }

    public boolean isInherited(Property<?> prop) {
        return false;
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        // No-op.
    }

    protected class BoundValue<V> {

        Expression expression;
        QualifiedValue lastVal;
        boolean inExec = false;

        public BoundValue(Expression expr) {
            this.expression = expr;
        }

        /**
         * The inExec flag makes reentrant or concurrent evaluation return at once, keeping the
         * previous lastVal. This stops an expression from recursing through its own property.
         */
        public void evaluate() {
            synchronized (this) {
                if (inExec) {
                    return;
                }

                inExec = true;
            }

            try {
                QualifiedValue prev = lastVal;
                lastVal = this.expression.execute();
                AlarmLoggers.AlarmExecBoundProperties.tracef("Expression executed: %s LastVal=%s, CurVal=%s", this.expression, prev, lastVal);
            } catch (Exception e) {
                errorFlag = true;
                // On failure the value becomes null with expression-error quality, so readers see
                // bad quality instead of the old value.
                lastVal = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);
                if (AlarmLoggers.AlarmExecBoundProperties.isDebugEnabled()) {
                    AlarmLoggers.AlarmExecBoundProperties.error("Error executing bound property.", e);
                }
            } finally {
                synchronized (this) {
                    inExec = false;
                }
            }
        }

        public V getValue() {
            return lastVal == null ? null : (V) lastVal.getValue();
        }

        public QualityCode getQuality() {
            // Before the first evaluation the quality is reported as Bad_Stale.
            return lastVal == null ? QualityCode.Bad_Stale : lastVal.getQuality();
        }

        public QualifiedValue getQualifiedValue() {
            return lastVal;
        }

        public V evalAndGet() {
            evaluate();
            return getValue();
        }
    }

    /**
     * Wraps an ExpressionUpdateListener, causing childInteractionUpdated to be a no-op.
     */
    protected static class ExpressionUpdateListenerNoOpDelegate implements ExpressionUpdateListener {
        ExpressionUpdateListener delegate;

        public ExpressionUpdateListenerNoOpDelegate(ExpressionUpdateListener listener) {
            this.delegate = listener;
        }

        @Override
        public TagPath getExpressionTagPath() {
            return delegate.getExpressionTagPath();
        }

        /**
         * Suppresses child updates, so properties outside the monitored set do not notify the
         * wrapped listener.
         */
        public void childInteractionUpdated() {
            // No-op
        }
    }
}
