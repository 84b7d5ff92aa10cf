/*
 * Adds flags to a descriptive property that say whether it can be bound and whether it is
 * advanced.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.DescriptiveProperty;

public interface AlarmProperty<T> extends DescriptiveProperty<T>   {
    public boolean isBindable();
    public boolean isAdvanced();
}
