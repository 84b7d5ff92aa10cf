package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;

import org.jspecify.annotations.Nullable;

/**
 * Represents a collection of policy settings for a secured entity within a specific zone.
 *
 */
public class SecuredEntityPolicy extends BasicPropertySet {

    private static final long serialVersionUID = 1L;

    /**
     * Stores the priority of this policy within the zone that it applies to:
     */
    private int priority = 0;

    public SecuredEntityPolicy() {}

    public SecuredEntityPolicy(SecuredEntity.AccessLevel level) {
        set(SecuredEntity.ACCESS_LEVEL, level);
    }

    /**
     * Properties merged after the access level can override it if they include it.
     */
    public SecuredEntityPolicy(SecuredEntity.AccessLevel level, PropertySet properties) {
        this(level);
        merge(properties);
    }

    /**
     * Null if the access level was never set, e.g. after the no-argument constructor.
     */
    public SecuredEntity.@Nullable AccessLevel getAccessLevel() {
        return getOrDefault(SecuredEntity.ACCESS_LEVEL);
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "SecuredEntityPolicy{" +
                "priority=" + priority +
                ", properties=" + super.toString() +
                '}';
    }

}
