/*
 * Describes one setting of a notification profile and adds two things to the base configuration
 * property: whether the user may enter an expression as its value, and which variables that
 * expression can use. The setters return this, so both can be chained onto a constructor call.
 */
package com.garvozo.ignition.alarming.common.notification;

import com.garvozo.ignition.common.config.BasicConfigurationProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Collection;

public class BasicNotificationProfileProperty<T>
    extends BasicConfigurationProperty<T>
    implements NotificationProfileProperty<T> {

    /**
     * Java leaves this false until setExpressionSource is called, so a property built without that
     * call accepts no expression.
     */
    protected boolean expressionSource;
    /**
     * Stays null until setExpressionVariables is called. The collection reference passed in is
     * stored as is, without a copy.
     */
    protected Collection<Property< ? >> variables;

    public BasicNotificationProfileProperty() {
    }

    public BasicNotificationProfileProperty(String name, String displayNameKey, String categoryKey, Class<T> clazz, T defaultValue) {
        super(name, displayNameKey, categoryKey, clazz, defaultValue);
    }

    public BasicNotificationProfileProperty(String name, String displayNameKey, String categoryKey, Class<T> clazz) {
        super(name, displayNameKey, categoryKey, clazz);
    }

    public BasicNotificationProfileProperty<T> setExpressionSource(boolean expressionSource) {
        this.expressionSource = expressionSource;
        return this;
    }

    @Override
    public boolean isExpressionSource() {
        return this.expressionSource;
    }

    public BasicNotificationProfileProperty<T> setExpressionVariables(Collection<Property< ? >> variables) {
        this.variables = variables;
        return this;
    }

    @Override
    public Collection<Property< ? >> getExpressionVariables() {
        return this.variables;
    }
}
