package com.garvozo.ignition.alarming.common.notification;

import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Collection;

/**
 * Adds expression support to a configuration property used by a notification profile.
 */
public interface NotificationProfileProperty<T> extends ConfigurationProperty<T> {

    /**
     * Determines if the property allows an expression as the property source.
     *
     * @return {@code true} if the user can enter an expression for the property value.
     */
    boolean isExpressionSource();

    /**
     * Returns the variables that should be available to the expression, if the property is an
     * {@link #isExpressionSource() expression source}.
     */
    Collection<Property< ? >> getExpressionVariables();
}
