/*
 * Reads one property from a property source as an expression value and, when the source is
 * observable, pushes change notices up the tree. startup subscribes after the children have
 * started, and shutdown unsubscribes before they stop. Each change calls childInteractionUpdated
 * on the listener installed by connect.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.config.ObservablePropertySource;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import javax.annotation.Nonnull;

public class BoundPropertyExpression extends AbstractExpression implements ObservablePropertySource.PropertyInteractionListener {
    PropertyValueSource source;
    Property<?> target;

    public BoundPropertyExpression(PropertyValueSource source, Property<?> target) {
        this.source = source;
        this.target = target;
    }

    @Nonnull
    @Override
    public QualifiedValue execute() throws ExpressionException {
        // Fallback order: the source's value, then the property's default, then a placeholder made
        // from the name. For example, a property named speed with neither a value nor a default
        // yields the string "{speed}".
        Object ref = source == null ? null : source.get(target);

        if (ref == null && target.getDefaultValue() != null) {
            ref = target.getDefaultValue();
        }

        if (ref == null) {
            ref = "{" + target.getName() + "}";
        }

        return BasicQualifiedValue.fromObject(ref);
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getOpName() {
        return "boundProperty";
    }

    @Override
    public void startup() {
        super.startup();

        if (source instanceof ObservablePropertySource) {
            ((ObservablePropertySource) source).subscribe(target, this);
        }
    }

    @Override
    public void shutdown() {
        if (source instanceof ObservablePropertySource) {
            ((ObservablePropertySource) source).unsubscribe(target, this);
        }

        super.shutdown();
    }

    @Override
    public void propertyChanged(Property<?> prop) {
        // Null before connect and after disconnect, so a change that arrives then is dropped.
        if (updateListener != null) {
            updateListener.childInteractionUpdated();
        }
    }
}
