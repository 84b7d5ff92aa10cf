package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import org.jspecify.annotations.NonNull;

/**
 * Resolves a property from a source and, when the source can be observed, re-runs when that
 * property changes.
 */
public class BoundPropertyExpression extends AbstractExpression implements ObservablePropertySource.PropertyInteractionListener {

    PropertyValueSource source;
    Property<?> target;

    public BoundPropertyExpression(PropertyValueSource source, Property<?> target){
        this.source = source;
        this.target = target;
    }

    public @NonNull QualifiedValue execute() throws ExpressionException {
        Object ref = source == null ? null : source.get(target);
        // The target is dereferenced even when source is null, so the target must never be null.
        if (ref == null && target.getDefaultValue() != null) {
            // If still no value fall back to the default value
            ref = target.getDefaultValue();
        }
        // Example: a property named speed that is missing from the source evaluates to the text
        // "{speed}".
        if (ref == null && source != null && !source.contains(target)) {
            // fall back on leaving property intact on null value if the property did not exist in source at all
            // NOTE: this does not handle cases where the source has mappings for child properties of the current target.
            ref = "{" + target.getName() + "}";
        }

        return BasicQualifiedValue.fromObject(ref);
    }


    public Class<?> getType() {
        return Object.class;
    }


    public String getOpName() {
        return "boundProperty";
    }

    /**
     * Subscribing after super.startup and unsubscribing before super.shutdown keeps the listener
     * active only while the expression is running.
     */
    @Override
    public void startup() {
        super.startup();
         if (source instanceof ObservablePropertySource)
            ((ObservablePropertySource)source).subscribe(target, this);
    }

    @Override
    public void shutdown() {
        if (source instanceof ObservablePropertySource)
            ((ObservablePropertySource)source).unsubscribe(target, this );
        super.shutdown();
    }

    @Override
    public void propertyChanged(Property<?> prop) {
        if (updateListener != null) updateListener.childInteractionUpdated();
    }
}
