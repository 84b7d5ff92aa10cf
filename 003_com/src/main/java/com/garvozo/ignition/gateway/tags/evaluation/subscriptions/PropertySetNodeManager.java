/*
 * Exposes the properties of a PropertyValueSource as subscribable property nodes, using the
 * subscription bookkeeping of AbstractNodePropertyManager. Values are read from the current source
 * on demand. updateSource swaps the source and pushes every subscribed value again. Each
 * subscriber is wrapped so that it only receives values that changed.
 */
package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Collection;

public class PropertySetNodeManager extends AbstractNodePropertyManager{
    /**
     * When null, browsing lists every property of the source instead of a fixed set.
     */
    Collection<? extends Property<?>> published = null;
    PropertyValueSource source; //may be null
    Property<?> defaultProp;

    LoggerEx logger;

    public PropertySetNodeManager(PropertyValueSource source,
                                  Property<?> defaultProperty,
                                  Collection<? extends Property<?>> publishedProperties,
                                  LoggerEx logger) {
        this(source, defaultProperty);
        published = publishedProperties;
        this.logger = logger;
    }

    public PropertySetNodeManager(PropertyValueSource source,
                                  Property<?> defaultProperty) {
        this.source = source;
        this.defaultProp = defaultProperty;
    }


    public PropertySetNodeManager(PropertyValueSource source) {
        this.source = source;
    }

    @Override
    public LoggerEx getLogger() {
        return logger;
    }

    @Override
    protected Collection<? extends Property<?>> getPublishedProperties() {
        return published == null ? source.getProperties() : published;
    }


    @Override
    protected Property<?> getDefaultSubscriptionProp() {
        return defaultProp;
    }

    /**
     * A null property stands for the default subscription property, and if that is also null the
     * result is null. Without a source, the property's own default value is returned.
     */
    @Override
    protected <T> T getPropertyValue(Property<T> prop) {
        if (prop == null) {
            prop = (Property<T>) getDefaultSubscriptionProp();
        }
        if (prop == null) {
            return null;
        }
        return source == null ? prop.getDefaultValue() : source.getOrDefault(prop);
    }

    public void updateSource(PropertyValueSource source) {
        this.source = source;
        // Re-fires every subscription so subscribers see values from the new source; the
        // change-tracking wrapper drops the ones that did not change.
        fireAllSubscriptions();
    }

    @Override
    public void subscribe(Property<?> prop,
                          NodeSubscription sub) {
        // Wrapping each subscriber here means repeated equal values from fireAllSubscriptions or
        // later fires never reach it.
        super.subscribe(prop, new ChangeTrackingNodeSubscription(sub));
    }
}
