/*
 * Holds alarm properties whose values come from bound expressions and serves them through
 * read-only property-set interfaces. Each property maps to a BoundValue that executes its
 * expression and caches the last QualifiedValue. get, getOrDefault, getOrElse and getValues
 * re-execute the expression on each read, while getCached and getQualifiedValue reuse the cached
 * result once one exists. startup connects and starts each expression and shutdown stops and
 * disconnects them, each under a per-thread SecurityContext naming the property. Any evaluation or
 * coercion failure sets a shared error flag that callers read and clear.
 */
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
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.reference.TagSystemTagReferenceLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public class BoundPropEvalPropertySet implements QualifiedValuePropertySource, PropertySet {
    /**
     * Returned by getQualifiedValue for a property with no binding, built with derive() from
     * QualifiedValue.NOT_FOUND.
     */
    private static final QualifiedValue NOT_FOUND = QualifiedValue.NOT_FOUND.derive();

    /**
     * getSecurityContext passes a clone of this builder, never the builder itself, when it builds
     * each per-property location.
     */
    private final TagReferenceLocation.Builder location;
    /**
     * Property to binding; add uses put, so a later binding for the same property replaces the
     * earlier one.
     */
    Map<Property<?>, BoundValue<?>> values;
    /**
     * Set by warn and by a failed execution inside BoundValue; it stays true until
     * clearEvalErrorFlag, so callers see any failure since the last clear.
     */
    boolean errorFlag = false;


    public BoundPropEvalPropertySet(TagReferenceLocation.Builder location) {
        this.location = location;
        values = new HashMap<>();
    }

    /**
     * Binds each entry through add; the source map is read only here, so later changes to it do
     * not reach this set.
     */
    public BoundPropEvalPropertySet(TagReferenceLocation.Builder location, Map<Property<?>, Expression> values) {
        this(location);
        for (Map.Entry<Property<?>, Expression> e : values.entrySet()) {
            add(e.getKey(), e.getValue());
        }
    }

    /**
     * Only wraps the expression; it is connected and started by startup, so a binding added after
     * startup has run stays unconnected unless startup runs again.
     */
    public void add(Property<?> prop, Expression value) {
        values.put(prop, new BoundValue<>(value));
    }

    /**
     * Each expression runs under a context naming its own property; the finally removes the
     * thread-local even if an evaluation throws, so the context cannot carry over to later work on
     * this thread.
     */
    protected void evalAll() {
        try {
            for (Map.Entry<Property<?>, BoundValue<?>> entry : values.entrySet()) {
                SecurityContext.THREAD_LOCAL.set(getSecurityContext(entry.getKey().getName()));
                entry.getValue().evaluate();
            }
        } finally {
            SecurityContext.THREAD_LOCAL.remove();
        }
    }

    /**
     * Always sets the error flag, then logs the full stack at warn when debug is enabled, and
     * otherwise only e.toString() through LogUtil.logOncePerMinute.
     */
    protected void warn(Exception e) {
        errorFlag = true;
        LoggerEx l = AlarmLoggers.AlarmExecBoundProperties;
        if (l.isDebugEnabled())
            l.warn(e.getMessage(), e);
        else
            LogUtil.logOncePerMinute(l, Level.WARN, e.toString());
    }

    public void clearEvalErrorFlag() {
        errorFlag = false;
    }

    public boolean getEvalErrorFlag() {
        return errorFlag;
    }


    public void startup(CommonContext context, InteractionListener listener, Set<Property<?>> monitoredProperties) throws Exception {
        /*
         * Properties that aren't monitored are connected through a no-op delegate,
         * so their updates don't fire the listener's callback.
         */
        ExpressionUpdateListener noOpDelegate = null;
        // Only an ExpressionUpdateListener can be wrapped; for any other listener noOpDelegate
        // stays null.
        if (listener instanceof ExpressionUpdateListener) {
            noOpDelegate = new ExpressionUpdateListenerNoOpDelegate((ExpressionUpdateListener) listener);
        }

        for (Map.Entry<Property<?>, BoundValue<?>> bp : values.entrySet()) {
            try {
                SecurityContext.THREAD_LOCAL.set(getSecurityContext(bp.getKey().getName()));
                // A null monitoredProperties means every property gets the real listener;
                // otherwise unlisted properties get noOpDelegate, which may be null as noted
                // above.
                bp.getValue().e.connect(context, monitoredProperties == null || monitoredProperties.contains(bp.getKey()) ? listener : noOpDelegate);
                bp.getValue().e.startup();
            } finally {
                SecurityContext.THREAD_LOCAL.remove();
            }
        }
    }

    private SecurityContext getSecurityContext(String propertyName) {
        return SecurityContext.systemContext().addTagReferencePath(
                TagSystemTagReferenceLocation.alarm(location.clone(), propertyName));
    }

    /**
     * Calls shutdown and then disconnect, the reverse of startup's connect-then-start order;
     * exceptions are swallowed per binding so one failing expression does not stop the rest from
     * shutting down.
     */
    public void shutdown() {
        for (BoundValue<?> bp : values.values()) {
            try {
                if (bp.e != null) {
                    bp.e.shutdown();
                    bp.e.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        // Builds a fresh list through getValues, so every iteration re-executes all expressions.
        return getValues().iterator();
    }

    /**
     * Reads the cached value and evaluates only if this binding has never been evaluated.
     */
    public <T> T getCached(Property<T> prop) {
        return get(prop, false);
    }

    @Override
    public <T> T get(Property<T> prop) {
        return get(prop, true);
    }

    /**
     * Shared by get and getCached. An unbound property gives null, and a coercion failure is
     * logged through warn and also gives null, so a null result does not tell the two cases apart.
     */
    @SuppressWarnings("UnusedReturnValue")
    protected <T> T get(Property<T> prop, boolean allowExec) {
        @SuppressWarnings("unchecked") BoundValue<T> p = (BoundValue<T>) values.get(prop);
        try {
            return p == null ? null : PropertyUtils.coerce(prop, allowExec ? p.evalAndGet() : p.getValue());
        } catch (Exception e) {
            warn(e);
            return null;
        }
    }

    /**
     * Falls back to the property default in three cases: no binding, a null after coercion, or an
     * exception from coercion.
     */
    @Override
    public <T> T getOrDefault(Property<T> prop) {
        @SuppressWarnings("unchecked") BoundValue<T> p = (BoundValue<T>) values.get(prop);
        try {
            if (p == null) {
                return prop.getDefaultValue();
            } else {
                T value = PropertyUtils.coerce(prop, p.evalAndGet());
                return value == null ? prop.getDefaultValue() : value;
            }
        } catch (Exception e) {
            warn(e);
            return prop.getDefaultValue();
        }
    }

    /**
     * Unlike getOrDefault, a null coerced value is returned as is; the fallback applies only to a
     * missing binding or an exception.
     */
    @Override
    public <T> T getOrElse(Property<T> property, T value) {
        @SuppressWarnings("unchecked") BoundValue<T> p = (BoundValue<T>) values.get(property);
        try {
            return p == null ? value : PropertyUtils.coerce(property, p.evalAndGet());
        } catch (Exception e) {
            warn(e);
            return value;
        }
    }

    @Override
    public <T> QualifiedValue getQualifiedValue(Property<T> prop) {
        BoundValue<?> p = values.get(prop);
        // Keeps the quality along with the value; a failed execution appears as a null value with
        // Error_ExpressionEval quality.
        return p == null ? NOT_FOUND : p.getQualifiedValue();
    }

    /**
     * All PropertySet mutators throw, so bindings change only through add.
     */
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
     * Re-executes every expression; a property that fails coercion is logged and left out, so the
     * list can be shorter than getCount.
     */
    @Override
    public List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<>();
        for (Map.Entry<Property<?>, BoundValue<?>> e : values.entrySet()) {
            try {
                @SuppressWarnings("unchecked") Property<Object> prop = (Property<Object>) e.getKey();
                ret.add(new PropertyValue(e.getKey(), PropertyUtils.coerce(prop, e.getValue().evalAndGet())));
            } catch (PropertyTypeException pte) {
                warn(pte);
            }
        }
        return ret;
    }

    @Override
    public boolean isExtended(Property<?> prop) {
        return false;
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        return false;
    }

    @Override
    public void merge(PropertySet other, boolean localOnly) {
        // do nothing
    }


    /**
     * One expression plus its last result. evaluated records whether lastVal has been filled since
     * creation or resetEvaluated, and inExec stops a binding from running its expression twice at
     * the same time.
     */
    protected class BoundValue<V> {
        Expression e;
        QualifiedValue lastVal;
        /**
         * Read and written only under this instance's monitor; a call that arrives while a run is
         * in progress returns at once and leaves the previous lastVal in place.
         */
        boolean inExec = false;

        @SuppressWarnings("unused")
        // public constructor
        public BoundValue(Expression expr) {
            this.e = expr;
        }


        private boolean evaluated = false;

        public void evaluate() {

            // The lock covers only the check-and-set of inExec; execute itself runs outside the
            // lock.
            synchronized (this) {
                if (inExec)
                    return;

                inExec = true;
            }
            try {
                QualifiedValue prev = lastVal;

                try {
                    lastVal = e.execute();
                    AlarmLoggers.AlarmExecBoundProperties.tracef("Expression executed: %s LastVal=%s, CurVal=%s", e, prev, lastVal);
                } catch (Exception e) {
                    // A failure sets the outer error flag and replaces lastVal with a null value
                    // of error quality, so the previous result is not served; the stack is logged
                    // only when debug is enabled.
                    errorFlag = true;
                    lastVal = new BasicQualifiedValue(null, QualityCode.Error_ExpressionEval);

                    if (AlarmLoggers.AlarmExecBoundProperties.isDebugEnabled()) {
                        AlarmLoggers.AlarmExecBoundProperties.error("Error executing bound property.", e);
                    }
                }
            } finally {
                synchronized (this) {
                    // evaluated is set even after a failed run, so getQualifiedValue does not
                    // retry a failed expression until resetEvaluated or a direct evaluate.
                    evaluated = true;
                    inExec = false;
                }
            }


        }


        public V getValue() {
            QualifiedValue lastValue = getQualifiedValue();
            //noinspection unchecked
            return lastValue == null ? null : (V) lastValue.getValue();
        }

        public void resetEvaluated() {
            evaluated = false;
        }

        public QualityCode getQuality() {
            QualifiedValue lastValue = getQualifiedValue();
            // Bad_Stale is returned when lastVal is still null, for example when evaluate returned
            // early under inExec before any result was stored.
            return lastValue == null ? QualityCode.Bad_Stale : lastValue.getQuality();
        }

        public QualifiedValue getQualifiedValue() {
            // Executes on first access or after resetEvaluated; later calls return the cached
            // result.
            if (!evaluated) {
                evaluate();
            }
            return lastVal;
        }

        public V evalAndGet() {
            // Always asks for a fresh run; if another run is in progress, the prior value is
            // returned instead.
            evaluate();
            return getValue();
        }
    }

    /**
     * Forwards getExpressionTagPath to the wrapped listener but turns childInteractionUpdated into
     * a no-op.
     */
    protected static class ExpressionUpdateListenerNoOpDelegate implements ExpressionUpdateListener {
        ExpressionUpdateListener delegate;

        public ExpressionUpdateListenerNoOpDelegate(ExpressionUpdateListener listener) {
            delegate = listener;
        }

        @Override
        public TagPath getExpressionTagPath() {
            return delegate.getExpressionTagPath();
        }

        @Override
        public void childInteractionUpdated() {

        }
    }
}
